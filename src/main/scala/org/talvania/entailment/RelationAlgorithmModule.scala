package org.talvania.entailment

import org.talvania.common.cache.JsonQueryCache
import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.entailment.generalization.{
  DisambiguatedSenseAncestryRelation,
  TurkAnnotatedRelation,
  VocabSenseMapFactory
}
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config
import edu.cmu.lti.ws4j.WS4J
import spray.json.DefaultJsonProtocol._

class RelationAlgorithmModule(config: Config, entailer: Entailer)
    extends Logging {
  import org.talvania.entailment.RelationAlgorithmModule.{
    RelationAlgorithmType, normalizeRelations
  }
  import org.talvania.entailment.Entailer.makeStockDesc

  val emptyRelations = Seq.empty[IsaRelation]

  lazy val vocabSenseMap = VocabSenseMapFactory.makeVocabSenseMap(config)

  val disambiguatedAncestry = new DisambiguatedSenseAncestryRelation(config, vocabSenseMap)

  val turkAnnotated = new TurkAnnotatedRelation(config, vocabSenseMap)

  val manualOverride = new ManualOverrideRelation(config)

  def basicRelations(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    // Only single-token n-grams get string and variant relations; longer ones yield nothing here.
    if (x.n == 1 && y.n == 1) StringRelations.relations(x, y, context) ++ variants.relations(x, y, context)
    else Seq()
  }

  val variants = entailer.variants

  val wordnet = entailer.wordnet

  val classifier = new ClassifierRelation(config, wordnet)

  val ppdb = entailer.ppdb

  val otter = entailer.otter

  val word2vec = entailer.word2vec

  val word2vecMedallia = new Word2VecMedalliaRelations(config)

  def lin(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    // Each WS4J measure always yields exactly one relation, even with score 0. makeConform later
    // drops the zero case.
    Seq(SimilarityRelation(WS4J.runLIN(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "lin")))
  }

  def wup(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runWUP(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "wup")))
  }

  def hso(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runHSO(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "hso")))
  }

  def lch(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runLCH(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "lch")))
  }

  def jcn(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runJCN(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "jcn")))
  }

  def lesk(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runLESK(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "lesk")))
  }

  def path(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runPATH(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "path")))
  }

  def res(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
    Seq(SimilarityRelation(WS4J.runRES(x.format4Wordnet, y.format4Wordnet), makeStockDesc(x, y, "res")))
  }

  val masterAlgoDict = Map[String, RelationAlgorithmType](
    "manualOverride" -> manualOverride.relations, "turkAnnotated" -> turkAnnotated.relations,
    "disambiguatedAncestry" -> disambiguatedAncestry.relations,
    "basic" -> basicRelations, "wordnet" -> wordnet.relations, "classifier" -> classifier.relations,
    "ppdb" -> ppdb.relations, "otter" -> otter.relations, "word2vec" -> word2vec.relations,
    "word2vec-medallia" -> word2vecMedallia.relations, "lin" -> lin, "wup" -> wup,
    "hso" -> hso, "lch" -> lch, "jcn" -> jcn, "lesk" -> lesk, "path" -> path, "res" -> res
  )

  /**
   * The mode used when relate receives runtimeCombinationMode = None, its default.
   */
  val defaultCombinationMode = config.get[String]("mode").getOrElse("cascade")
  val defaultThresholdMode = config.get[Boolean]("thresholding").getOrElse(false)
  logger.debug(s"$defaultCombinationMode mode enabled by default")

  val useRedisCache = config.get[Boolean]("useRedisCache").getOrElse(false)
  logger.debug(s"Persistent caching mode is ${if (useRedisCache) "enabled" else "disabled"}")

  val redisClientPrefix = config.get[String]("redisClientPrefix").getOrElse("entailment")
  val redisHostname = config.get[String]("redisHostname")
  val redisPort = config.get[Int]("redisPort")
  val queryCache = if (useRedisCache) {
    // With useRedisCache on, missing redisHostname or redisPort throws here at construction.
    Some(new JsonQueryCache[Seq[IsaRelation]](
      redisHostname.get, redisPort.get, redisClientPrefix
    ))
  } else None

  val relationValueCap = config.get[Double]("relationValueCap").getOrElse(1.0)

  // Default algorithm configuration
  require(config.hasPath("algorithms"), "Must have 'algorithms' defined in config")
  /**
   * Every entry needs name, normType, normConstant, weight and threshold, or construction fails.
   */
  private val defaultConfig = config[Seq[Config]]("algorithms") map (alg => {
    new AlgorithmConfig(
      alg[String]("name"), alg[String]("normType"),
      alg[Double]("normConstant"), alg[Double]("weight"), alg[Double]("threshold")
    )
  })

  private val defaultAlgoList = buildAlgoList(defaultConfig)

  // Helper function for converting the list of algorithm configurations into a list of actual instantiated executable implementations of the configurations (RelationAlgorithm objects)
  private def buildAlgoList(algoConfig: Seq[AlgorithmConfig]): Seq[RelationAlgorithm] = {
    // only build the algorithms where the weight is non-zero
    val algoConfigRelevant = algoConfig.filter(_.weight != 0)
    val algoNames = algoConfigRelevant.map(_.name)
    algoConfigRelevant.map { conf =>
      // Wrappers apply inside-out. The cache holds raw results, so changing normType, normConstant
      // or relationValueCap needs no cache flush. Overrides wrap everything, so an override
      // bypasses the cache, normalization, capping and thresholding. A name missing from
      // masterAlgoDict throws NoSuchElementException, including names from a runtime config.
      val algo = new RelationAlgorithm(masterAlgoDict(conf.name), conf).cache.
        normalize.makeConform.threshold
      if (entailer.enableNGramOverrides) algo.overrides else algo
    }
  }

  /** This is the main meat of the Entailer,
    * where each of the specific algorithms are called and combined in different ways.
    *
    * @param x premise
    * @param y hypothesis
    * @param context sequence of PostaggedTokens making up the context of x and/or y
    * @return see if text x entails y, and give a confidence in the range [0,1]
    */
  def relate(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]],
    runtimeCombinationMode: Option[String] = None,
    runtimeConfig: Option[Seq[AlgorithmConfig]] = None,
    combineFunc: Option[Seq[Seq[IsaRelation]] => Seq[IsaRelation]] = None): Seq[IsaRelation] = {

    val combinationMode = runtimeCombinationMode.getOrElse(defaultCombinationMode)
    // helper function, to obtain all results from the algorithms supplied
    def getRelationResults(algoList: Seq[RelationAlgorithm]): Seq[(AlgorithmConfig, Seq[IsaRelation])] = {
      // Empty results are removed so that combiners can call head safely.
      algoList.map(algo => (algo.algoConfig, algo(x, y, context))).filter {
        case (_, result) => result.nonEmpty
      }
    }

    val algoList = runtimeConfig match {
      case Some(conf) => buildAlgoList(conf)
      case _ => defaultAlgoList
    }

    val combinedResults = combineFunc match {
      // A supplied combineFunc replaces the combination mode entirely and receives only the
      // nonempty results.
      case Some(func) => func(getRelationResults(algoList).map(_._2))
      case _ => {
        // Cascade mode - return the result of the first algorithm, then second, etc., until a nonempty result is found
        if (combinationMode == "cascade") {
          // The iterator is lazy, so no algorithm after the first nonempty result runs. This makes
          // the order of the config list the priority order.
          algoList.toIterator.map(algo => algo(x, y, context)).find(_.nonEmpty).getOrElse(emptyRelations)
        } else if (combinationMode == "linearCombination") {
          val initialResults = getRelationResults(algoList)
          val listOfDescriptions = (for ((conf, result) <- initialResults) yield {
            // head is present because getRelationResults drops empty results. Only each
            // algorithm's first relation contributes.
            s"Algo: ${conf.name} Weight: ${conf.weight} Description: ${result.head.description}"
          }).mkString(", ")

          // With no nonempty results, this still returns one relation with score 0.0, whereas mean
          // and max return an empty Seq.
          val weightedSum = initialResults.foldLeft(0.0)(
            (runningSum, tuple) => runningSum + tuple._1.weight * tuple._2.head.score
          )
          Seq(SimilarityRelation(weightedSum, s"linearCombination: $listOfDescriptions"))
        } else if (combinationMode == "mean") {
          val initialResults = getRelationResults(algoList)
          val listOfDescriptions = (for ((conf, result) <- initialResults) yield {
            s"Algo: ${conf.name} Weight: ${conf.weight} Description: ${result.head.description}"
          }).mkString(", ")
          // This check guards the division below against an empty list.
          if (initialResults.isEmpty) emptyRelations
          else {
            val weightedSum = initialResults.foldLeft(0.0)(
              (runningSum, tuple) => runningSum + tuple._2.head.score
            )
            // Weights are ignored here; only zero-weight algorithms were removed earlier. For
            // example, head scores 0.8 and 0.4 give 0.6.
            Seq(SimilarityRelation(weightedSum / initialResults.length, s"mean: ${listOfDescriptions}"))
          }
        } else if (combinationMode == "max") {
          val initialResults = getRelationResults(algoList)
          if (initialResults.isEmpty) emptyRelations
          else initialResults.map(_._2).maxBy(_.head.score)
        } else {
          // This is thrown only when no combineFunc is supplied.
          throw new java.lang.IllegalArgumentException("Combination mode not recognized")
        }
      }
    }

    // Results are sorted by descending score, so callers can take head as the strongest relation.
    combinedResults.sortBy(-_.score)
  }

  /** This class is used to augment RelationAlgorithmTypes with extra functionality.
    * The significance of this class is two-fold:
    * 1. It provides additional functionality to algorithms, such as caching
    * 2. It maintains knowledge of which RelationAlgorithmType the algorithm being executed is.
    * This is useful when specifying runtime configurations when using the service.
    *
    * @param algo the RelationAlgorithmType to be enhanced
    * @param algoConfig the Algorithm Configuration to be used when enhancing the algorithm
    */
  class RelationAlgorithm(val algo: RelationAlgorithmType,
      val algoConfig: AlgorithmConfig) extends RelationAlgorithmType {

    override def apply(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]): Seq[IsaRelation] = {
      algo(x, y, context)
    }

    /** Cache the algorithm
      * @return the newly cached RelationAlgorithm
      */
    def cache: RelationAlgorithm = {
      val newAlgo =
        if (useRedisCache) {
          // This is defined whenever useRedisCache is true, because queryCache is built from the
          // same flag.
          val relationResultCache = queryCache.get
          (x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) => {
            // The key leaves out context, so one cached result is served for a pair whatever its
            // context.
            val key = s"${algoConfig.name}_${x.combinedText}_${x.postag}_${y.combinedText}_${y.postag}"
            relationResultCache.get(key) match {
              case None => {
                val newResult = algo(x, y, context)
                relationResultCache.put(key, newResult)
                newResult
              }
              case Some(result) => result
            }
          }
        } else {
          algo
        }
      new RelationAlgorithm(newAlgo, algoConfig)
    }

    /** This function allows lookup of override results for ngram pairs.
      * If no override exists for the pair, algo is used to determine the result instead.
      *
      * @return a new RelationAlgorithm incorporating this functionality
      */
    def overrides = {
      val newAlgo: RelationAlgorithmType = (x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) => {
        // A hit is keyed by lemma strings, both postags and the algorithm name, and yields exactly
        // one relation.
        entailer.nGramOverrides(Overrides.lemmasToString(x.tokens), Overrides.lemmasToString(y.tokens), x.postag, y.postag, algoConfig.name) match {
          case Some(isaRelation) => Seq(isaRelation)
          case _ => algo(x, y, context)
        }
      }
      new RelationAlgorithm(newAlgo, algoConfig)
    }

    /** This function returns results only at or above algoConfig.threshold, and throws out all other results.
      * The thresholding only happens when defaultThresholdMode is enabled.
      * @return a new RelationAlgorithm incorporating this functionality
      */
    def threshold = {
      val newAlgo: RelationAlgorithmType =
        if (defaultThresholdMode) {
          (x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) => {
            val oldResults = algo(x, y, context)
            // This runs after normalize and makeConform, so the threshold is in normalized, capped
            // units.
            oldResults.filter(_.score >= algoConfig.threshold)
          }
        } else {
          algo
        }

      new RelationAlgorithm(newAlgo, algoConfig)
    }

    /** This function normalizes results based on algoConfig.normType and algoConfig.normConstant
      * @return a new RelationAlgorithm incorporating this functionality
      */
    def normalize: RelationAlgorithm = {
      val newAlgo = (x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) => {
        val oldResults = algo(x, y, context)
        normalizeRelations(oldResults, algoConfig.normType, algoConfig.normConstant)
      }
      new RelationAlgorithm(newAlgo, algoConfig)
    }

    /** This function ensures that the results are of the proper form.
      * This means it must:
      * - warn about negative scores
      * - not return scores above relationValueCap
      * - not return results with 0.0 scores, except for NoRelation
      * @return a new RelationAlgorithm incorporating this functionality
      */
    def makeConform: RelationAlgorithm = {
      val newAlgo = (x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) => {
        // Zero-score relations are dropped before capping, except NoRelation. Negative scores are
        // kept and only logged.
        algo(x, y, context).filter(result => result match {
          case _: NoRelation => true
          case _ => result.score != 0
        }).map { relation =>
          if (relation.score < 0) {
            logger.warn(s"${algoConfig.name} returned negative score ${relation.score} Description: ${relation.description}")
          }
          // Only the upper bound is enforced. A score of 1.7 with the default cap of 1.0 becomes
          // 1.0.
          relation.duplicate(math.min(relationValueCap, relation.score))
        }
      }

      new RelationAlgorithm(newAlgo, algoConfig)
    }
  }
}

object RelationAlgorithmModule {
  /**
   * This is the shared signature that every entry in masterAlgoDict and every wrapper conforms to.
   */
  type RelationAlgorithmType = (NGram, NGram, Option[Seq[PostaggedToken]]) => Seq[IsaRelation]

  private def normalizeRelations(inputRelations: Seq[IsaRelation],
    mode: String, normConstant: Double): Seq[IsaRelation] = {
    inputRelations.map { relation =>
      // normConstant must be nonzero. For example, standard maps 3 with constant 6 to 0.5. Sigmoid
      // maps 0 to 0.5. Shift with constant 1 maps -1..1 onto 0..1. Truncate clamps negatives to 0.
      val relationScore = if (mode == "standard") {
        relation.score / normConstant
      } else if (mode == "sigmoid") {
        1.0 / (1.0 + math.exp(-relation.score / normConstant))
      } else if (mode == "shift") {
        (relation.score + normConstant) / (normConstant * 2)
      } else if (mode == "truncate") {
        math.max(relation.score / normConstant, 0)
      } else {
        // An empty input returns empty without ever checking the mode, so a bad normType surfaces
        // only when some relation exists.
        throw new java.lang.IllegalArgumentException("Normalization mode not recognized")
      }
      relation.duplicate(relationScore)
    }
  }
}
