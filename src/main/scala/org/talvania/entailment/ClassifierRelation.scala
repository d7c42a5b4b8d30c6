package org.talvania.entailment

import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.common.immutable.Interval
import org.talvania.datastore.{ Datastore, Datastores }
import org.talvania.entailment.interface.{ ClassifierParams, ClassifierResultRelation, FeatureVector }
import org.talvania.entailment.interface.SimilarityRelation
import org.talvania.nlpstack.core.PostaggedToken

import com.medallia.word2vec.Searcher.UnknownWordException
import com.medallia.word2vec.Word2VecModel
import com.typesafe.config.Config
import weka.classifiers.Classifier
import weka.classifiers.functions.Logistic
import weka.classifiers.functions.SMO
import weka.classifiers.functions.supportVector.RBFKernel
import weka.core.Attribute
import weka.core.DenseInstance
import weka.core.Instances
import weka.core.SerializationHelper
import weka.core.Utils

import java.io._
import java.util.ArrayList
import scala.collection.JavaConverters._

/** A ClassifierRelation returns entailment relations between terms based on a trained classifier
  * (a logistic regression or SMO classifier) built over features based on WordNet relations
  * and similarities of word2vec word vectors.
  *
  * @param config a configuration object containing a serialized classifier model
  *               (or the information necessary to train one from labeled data), word2vec word
  *               vector information, and the WordNet score at or below which the WordNet
  *               result is returned without consulting the classifier
  * @param wordnetAlgo a WordNet-based algorithm which scores entailments between two terms
  */
class ClassifierRelation(config: Config, wordnetAlgo: WordnetRelations) extends TermRelations
    with Logging with Datastores {

  private val classifierConfig = config[Config]("classifier")
  private val includeClassifierParamsInOutput = classifierConfig[Boolean]("includeClassifierParamsInOutput")
  private val word2vecConfig = classifierConfig[Config]("word2vec.model")
  private val wordnetMinimumScore = classifierConfig[Double]("wordnetMinimumScore")

  /** Constructs and returns a Weka classifier, either by instantiating the classifier from
    * a serialized classifier model as specified in a configuration file or by constructing
    * and training a new classifier based on labeled data and parameters from a configuration file.
    * @return a Weka classifier
    */
  lazy private val classifier: Classifier = getWekaClassifier

  lazy private val wordnet = WordnetUtil.DefaultInstance

  /** This Word2Vec model is used in getWord2VecFeatures to determine similarities between
    * pairs of words in an entailment candidate.
    */
  lazy private val word2vecSearcher = {
    val modelPath = Datastore("private").filePath(
      word2vecConfig[String]("group"),
      word2vecConfig[String]("name"),
      word2vecConfig[Int]("version")
    )
    val modelFile = new File(modelPath.toString)

    logger.debug("Loading word2vec embedding from bin file")
    val model = Word2VecModel.fromBinFile(modelFile).forSearch()
    logger.debug("Finished loading word2vec embedding")
    model
  }

  /** Takes as input a CSV file and returns the file's data, with each row represented as a map
    * from column headings to row values, one for each column.
    * @param file a CSV file to be read
    * @return an indexed sequence of maps, one per non-header row of the CSV file,
    *         from the column headings to the values for that row
    */
  private def getRowsAsMapFromCsvFile(file: File): IndexedSeq[Map[String, String]] = {
    val bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))
    val csvReader = new au.com.bytecode.opencsv.CSVReader(bufferedReader)
    val data = try csvReader.readAll().asScala.map(x => x.toIndexedSeq).toIndexedSeq finally csvReader.close()
    // The first CSV row is the header, and an empty file throws here. The zip truncates to the
    // shorter of row and header, so extra cells are dropped and missing cells leave their keys
    // absent.
    val header = data.head
    data.tail.map(row => row.zip(header).map { case (r, h) => h -> r }.toMap)
  }

  /** Takes as input two ngrams and returns WordNet based features for the ngrams.
    * The features are the summed weights of the synsets the two ngrams share, and the summed
    * weights of the text's hypernyms that are synsets of the hypothesis, each taken once for
    * the text side and once for the hypothesis side.
    * @param x the text NGram
    * @param y the hypothesis NGram
    * @return the WordNet based feature values by name, and the sequence of feature names
    */
  def getWordNetFeatures(x: NGram, y: NGram): (Map[String, Double], Seq[String]) = {
    val (xPostag, yPostag) = (x.postag, y.postag)
    val (xLemmaStr, yLemmaStr) = (x.combinedLemma, y.combinedLemma)

    val xToken = PostaggedToken(xPostag, xLemmaStr, x.span.start)
    val yToken = PostaggedToken(yPostag, yLemmaStr, y.span.start)

    val xSynsets = wordnet.synsets(xToken)
    val ySynsets = wordnet.synsets(yToken)

    // Every matching pair counts, so a synset shared several times adds its weights several times.
    // With no match, both sums are 0.0.
    val xySynonyms = for (xSynset <- xSynsets; ySynset <- ySynsets;
      if xSynset.synset.id == ySynset.synset.id) yield (xSynset.weight, ySynset.weight)

    val xHypernyms = wordnet.hypernyms(xToken)
    // This finds hypothesis synsets that are hypernyms of the text, matching the
    // text-entails-hypothesis direction.
    val xyHypernyms = for (ySynset <- ySynsets; xHypernym <- xHypernyms;
      if ySynset.synset.id == xHypernym.synset.id) yield (xHypernym.weight, ySynset.weight)

    val numericFeatureValues = Map(
      "hypernymTextWeight" -> xyHypernyms.map(_._1).sum,
      "hypernymHypothesisWeight" -> xyHypernyms.map(_._2).sum,
      "synonymTextWeight" -> xySynonyms.map(_._1).sum,
      "synonymHypothesisWeight" -> xySynonyms.map(_._2).sum
    )
    val numericFeatures = Seq("hypernymTextWeight", "hypernymHypothesisWeight",
      "synonymTextWeight", "synonymHypothesisWeight")
    (numericFeatureValues, numericFeatures)
  }

  /** Takes as input two ngrams and returns word2vec features for the ngrams.
    * The features include the cosine similarity between the word2vec vectors of the two ngrams'
    * combined lemmas, as well as the components of both vectors. If either lemma is unknown to
    * the word2vec model, all features are 0.0.
    * @param x the text NGram
    * @param y the hypothesis NGram
    * @return the word2vec feature values by name, and the sequence of feature names
    */
  def getWord2VecFeatures(x: NGram, y: NGram): (Map[String, Double], Seq[String]) = {
    val word2vecDimension = word2vecConfig[Int]("dimension")
    // For example, a dimension of 300 gives indices 0 to 299. With the similarity, that makes 1 +
    // 300 + 300 = 601 word2vec features. Vectors from the model must have this length, because
    // relations looks up every name.
    val word2vecIndices = 0 to (word2vecDimension - 1)

    val xFeatures = word2vecIndices.map("text_w2v_" + _)
    val yFeatures = word2vecIndices.map("hypothesis_w2v_" + _)
    val features = Seq("w2vSimilarity") ++ xFeatures ++ yFeatures

    try {
      // getRawVector throws UnknownWordException for a lemma not in the model, which the catch
      // below handles.
      val vectorX = word2vecSearcher.getRawVector(x.combinedLemma).asScala.map(_.toDouble).toVector
      val vectorY = word2vecSearcher.getRawVector(y.combinedLemma).asScala.map(_.toDouble).toVector

      val numericFeatureValues = Map("w2vSimilarity" -> Word2VecUtils.cosine(vectorX, vectorY)) ++
        xFeatures.zip(vectorX).toMap ++ yFeatures.zip(vectorY).toMap
      (numericFeatureValues, features)
    } catch {
      // Both features are zeroed even if only one lemma is unknown. The names stay the same, so
      // the feature count still matches the trained model.
      case _: UnknownWordException =>
        (features.map(k => (k, 0.0)).toMap, features)
    }
  }

  case class LabeledDataPoint(
    featureVector: Map[String, Double],
    featureSeq: Seq[String], label: Boolean
  )

  /** Takes as input a CSV file of labeled training data and converts it into a sequence of
    * training instances.
    * @param trainingData a CSV file containing labeled training data
    * @return a sequence of labeled training instances (entailment candidates) with features
    */
  private def loadTrainData(trainingData: File): Seq[LabeledDataPoint] = {
    val dataset = for (row <- getRowsAsMapFromCsvFile(trainingData)) yield {
      val text = row("text")
      val hypothesis = row("hypothesis")
      // Only the exact string "True" is positive; anything else, including "true", is negative.
      val label = row("entails?") == "True"

      val textTokens = PostaggedTokenUtil.textToTokens(text)
      val hypothesisTokens = PostaggedTokenUtil.textToTokens(hypothesis)

      val lemmatizedTextTokens = Entailer.tokensToLemmas(textTokens)
      val lemmatizedHypothesisTokens = Entailer.tokensToLemmas(hypothesisTokens)

      // Placeholder weight and span
      val textNGram = NGram(lemmatizedTextTokens, 0.0, Interval.singleton(0))
      val hypothesisNGram = NGram(lemmatizedHypothesisTokens, 0.0, Interval.singleton(0))

      val (wordnetFeatureVector, wordnetFeatureSeq) = getWordNetFeatures(textNGram, hypothesisNGram)
      val (w2vFeatureVector, w2vFeatureSeq) = getWord2VecFeatures(textNGram, hypothesisNGram)

      LabeledDataPoint(
        Map("intercept" -> 1.0) ++ wordnetFeatureVector ++ w2vFeatureVector,
        Seq("intercept") ++ wordnetFeatureSeq ++ w2vFeatureSeq,
        label
      )
    }
    dataset
  }

  /** Takes as input a sequence of training instances and some parameters, and returns a Weka
    * Instances object to train a classifier.
    * @param dataInstances a sequence of labeled training instances with features
    * @param posWeight the weight assigned to positive examples
    * @param negWeight the weight assigned to negative examples
    * @return a Weka Instances object
    */
  private def makeWekaDataset(
    dataInstances: Seq[LabeledDataPoint],
    posWeight: Double,
    negWeight: Double
  ): Instances = {
    // The attribute layout is taken from the first row only. Every row must have the same feature
    // names, and empty training data throws.
    val featureSet = dataInstances.head.featureSeq

    // The order of these values fixes the class indices. "true" must stay second, because
    // relations reads the probability at index 1.
    val isSolutionAttr = new Attribute("isSolution", Seq("false", "true").toList.asJava)
    val numericAttrs = featureSet.map { f => new Attribute(f) }
    val attrs = new ArrayList[Attribute]((numericAttrs :+ isSolutionAttr).toList.asJava)

    val dataset = new Instances("Dataset", attrs, dataInstances.size)
    val dataSize = featureSet.size + 1
    // The class attribute is always last, after all numeric features.
    dataset.setClassIndex(dataSize - 1)

    dataInstances.map { dataInstance =>
      val entry = new DenseInstance(dataSize)
      numericAttrs.zip(featureSet).foreach { case (a, f) =>
        // This throws if a row lacks a feature named in the first row.
        entry.setValue(a, dataInstance.featureVector(f))
      }
      entry.setValue(isSolutionAttr, if (dataInstance.label) "true" else "false")
      // Each instance carries the weight of its label. For example, a positive weight of 3.0 makes
      // each positive count as three.
      entry.setWeight(if (dataInstance.label) posWeight else negWeight)
      dataset.add(entry)
    }

    dataset
  }

  /** Loads a Weka classifier based on a configuration object.  If the config specifies to manually
    * train a new classifier, it trains a new classifier based on labeled data also specified by
    * the config.  Otherwise, it loads an existing Weka classifier model specified by the config.
    * @return a Weka classifier
    */
  private def getWekaClassifier(): Classifier = {

    val serializedModelConfig = classifierConfig[Config]("serializedModel")
    // Training runs on the first use of the classifier. It also publishes the result under the
    // serialized-model coordinates that the other branch reads.
    if (classifierConfig[Boolean]("trainNewClassifier")) {

      val trainConfig = classifierConfig[Config]("train.settings")

      /* train new classifier */
      logger.info("Loading training data")

      val trainingDataConfig = trainConfig[Config]("trainingData")

      val trainingDataPath = Datastore("private").filePath(
        trainingDataConfig[String]("group"),
        trainingDataConfig[String]("name"),
        trainingDataConfig[Int]("version")
      )
      val trainData = loadTrainData(trainingDataPath.toFile)

      val wekaDatasetTrain = makeWekaDataset(
        trainData,
        trainConfig[Double]("positiveClassWeight"),
        trainConfig[Double]("negativeClassWeight")
      )

      logger.info("Training Weka classifier")
      // Any name other than "Logistic" or "SMO" throws a MatchError.
      val wekaClassifier = trainConfig[String]("classifierToTrain") match {
        case "Logistic" =>
          new Logistic()

        case "SMO" =>
          val obj = new SMO()
          // Without logistic models, SMO yields only 0/1 distributions. With them, it gives the
          // probability used as the score.
          obj.setBuildLogisticModels(true)
          obj.setKernel(new RBFKernel())
          obj
      }
      wekaClassifier.buildClassifier(wekaDatasetTrain)

      // The model is first written to a temporary file because publishing to the datastore takes a
      // file path.
      val modelFile: File = File.createTempFile("wekaClassifier", ".model")
      SerializationHelper.write(new FileOutputStream(modelFile), wekaClassifier)
      logger.info(s"Weka model written to temporary file: ${modelFile.getCanonicalPath}")

      Datastore("private").publishFile(
        modelFile.toPath,
        serializedModelConfig[String]("group"),
        serializedModelConfig[String]("name"),
        serializedModelConfig[Int]("version"),
        false
      )

      logger.info("Trained Weka classifier written to datastore")

      wekaClassifier
    } else {
      logger.info("Loading Weka classifier from datastore")
      val modelPath = Datastore("private").filePath(
        serializedModelConfig[String]("group"),
        serializedModelConfig[String]("name"),
        serializedModelConfig[Int]("version")
      )
      val classifier = SerializationHelper.read(new FileInputStream(
        modelPath.toFile
      )).asInstanceOf[Classifier]
      logger.info("Finished loading Weka classifier")
      classifier
    }
  }

  /** Takes two ngrams as input and returns a weight corresponding to whether the first
    * entails the second according to a trained classifier. If the WordNet algorithm finds
    * nothing, the result is empty; if its total score is at most the configured minimum,
    * its result is returned as is.
    * @param x the first ngram input to the classifier
    * @param y the second ngram input to the classifier
    * @param context an optional sequence of postagged tokens, passed on to the WordNet algorithm
    * @return a score representing whether the first ngram entails the second
    */
  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[interface.IsaRelation] = {

    // The classifier and the word2vec model are lazy. Inputs that WordNet rejects or scores low
    // never trigger loading or training.
    val wordnetAlgoResult = wordnetAlgo.relations(x, y, context)
    if (wordnetAlgoResult.nonEmpty) {
      val wordnetAlgoScore = wordnetAlgoResult.map(_.score).sum
      // Scores are summed over all WordNet relations. For example, 0.3 + 0.4 = 0.7 with a minimum
      // of 0.5 goes to the classifier. A total at or below the minimum is returned unchanged,
      // without loading or calling the classifier.
      if (wordnetAlgoScore <= wordnetMinimumScore) {
        wordnetAlgoResult
      } else {
        // The constant 1.0 intercept mirrors the one added to each training row.
        val interceptFeatureVector = Map("intercept" -> 1.0)
        val interceptFeatureSeq = Seq("intercept")
        val (wordnetFeatureVector, wordnetFeatureSeq) = getWordNetFeatures(x, y)
        val (w2vFeatureVector, w2vFeatureSeq) = getWord2VecFeatures(x, y)

        val featureSeq = interceptFeatureSeq ++ wordnetFeatureSeq ++ w2vFeatureSeq
        val inputFeatures = interceptFeatureVector ++ wordnetFeatureVector ++ w2vFeatureVector
        // Values must follow the same order as the training attributes: intercept, then the
        // WordNet names, then the word2vec names. The classifier reads them by position, not by
        // name.
        val featureVector = featureSeq.map(inputFeatures(_))

        // The instance takes the training layout, with the class value missing, and is given its
        // header, so the classifier reads each attribute by its trained index.
        val entry = new DenseInstance(defaultInstanceWeight, (featureVector :+ Utils.missingValue).toArray)
        entry.setDataset(makeWekaDataset(Seq(LabeledDataPoint(inputFeatures, featureSeq, false)),
          defaultInstanceWeight, defaultInstanceWeight))
        // Locking on the classifier keeps concurrent callers from using it at the same time.
        val score = classifier.synchronized {
          // Calls on the shared classifier are serialized
          classifier.distributionForInstance(entry)(1)
        }
        // A probability of exactly 0.0 yields no relation at all.
        if (score > 0.0) {
          if (includeClassifierParamsInOutput) {
            // This cast only holds for a Logistic classifier. A trained SMO with this option
            // enabled throws ClassCastException.
            val coefficients = classifier.asInstanceOf[Logistic].coefficients.map(x => x(0))
            Seq(ClassifierResultRelation(
              score,
              "classifier prediction",
              ClassifierParams(featureSeq, featureSeq.zip(coefficients).toMap),
              FeatureVector(inputFeatures)
            ))
          } else {
            Seq(SimilarityRelation(score, "classifier prediction"))
          }
        } else {
          Seq.empty
        }
      }
    } else {
      Seq.empty
    }
  }

  /** Weight of the instance built for classification in relations.  Currently 1.0.
    */
  private val defaultInstanceWeight = 1.0

}
