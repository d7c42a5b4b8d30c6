package org.talvania.entailment

import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.common.immutable.Interval
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.{ PostaggedToken, Lemmatized, Token }
import org.talvania.nlpstack.lemmatize.MorphaStemmer

import com.typesafe.config.{ Config, ConfigFactory }

import java.io.File

import scala.annotation.tailrec
import scala.concurrent.{ Await, Future }
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

class Entailer(
    config: Config,
    val wordnet: WordnetRelations,
    val word2vec: Word2VecRelations,
    val variants: VariantsRelations,
    val ppdb: PPDBRelations,
    val otter: OtterRelations
) extends Logging with Datastores with CachedLoader {

  /**
   * Being lazy, the module is first built on the first relate call, after this Entailer has
   * finished constructing.
   */
  private lazy val algoModule = new RelationAlgorithmModule(config, this)

  val enableNGramOverrides = config.get[Boolean]("enableNGramOverrides").getOrElse(false)
  /**
   * Missing keys are dropped, so either file, both files or neither may be configured.
   */
  val nGramOverridesFiles = Seq(config.get[String]("nGramOverridesFile"),
    config.get[String]("solverNGramOverridesFile")).flatten
  val nGramOverrides = Overrides.getNGramOverrides(nGramOverridesFiles)

  val enablePhraseOverrides = config.get[Boolean]("enablePhraseOverrides").getOrElse(false)
  val lemmatizePhraseOverrides = config.get[Boolean]("lemmatizePhraseOverrides").getOrElse(false)
  val phraseOverrideFiles = Seq(config.get[String]("phraseOverridesFile"),
    config.get[String]("solverPhraseOverridesFile")).flatten
  val phraseOverrides: (String, String) => Option[IsaRelation] =
    Overrides.getPhraseOverrides(phraseOverrideFiles, lemmatizePhraseOverrides)

  private val wordFrequencies: Map[String, Int] =
    loadCached(publicFile("word-frequencies.txt", 1)) { path =>
      loadWordFrequencies(path.toString())
    }

  /** Computes the entailment scores for each pair of phrase alignments between the hypothesis and the text.
    *
    * entail() takes input (text, hypothesis).
    * 1. The premise and hypothesis are converted into NGrams.
    * 2. For each pair of text and hypothesis NGrams, the "tails" of the sequences are extracted,
    * giving a sliding window effect.  At each iteration, attempts to align phrases between the two
    * sequences.  See alignPhrases().  This outputs a set of unique phrases (??).
    * 3. Sort the set of unique alignment phrases.
    * 4. Remove conflicts(??) from the set of alignment phrases.
    * 5. Score the entailment.
    *
    * *Note that this is an asymmetrical algorithm.  If request rate becomes a concern, one can
    * imagine running the algorithm in one direction, and then flipping the alignments to fit
    * the other direction.
    *
    * @param text Premise
    * @param hypothesis Hypothesis
    * @param context An optional context sentence for the Text
    * @param runtimeConfig A custom configuration of the solver to use at runtime.
    * @param combineFunc A combination function of a custom configuration of the solver to use at runtime.
    * @return An Entailment object.
    */
  def entail(text: Seq[PostaggedToken],
    hypothesis: Seq[PostaggedToken],
    context: Option[Seq[PostaggedToken]],
    runtimeCombinationMode: Option[String] = None,
    runtimeConfig: Option[Seq[AlgorithmConfig]] = None,
    combineFunc: Option[Seq[Seq[IsaRelation]] => Seq[IsaRelation]] = None
  ): Entailment =
    // A matching phrase override replaces the whole n-gram alignment. Its relation is still
    // filtered, so an override with a score of 0 or less yields that score with no relations.
    if (enablePhraseOverrides) {
      val textStr = Overrides.posTokensToString(text, lemmatizePhraseOverrides)
      val hypothesisStr = Overrides.posTokensToString(hypothesis, lemmatizePhraseOverrides)
      phraseOverrides(textStr, hypothesisStr) match {
        case Some(isaRelation) =>
          val score = isaRelation.score
          Entailment(score, Seq(IsaResult(
            PostaggedToken("Any", textStr, 0),
            PostaggedToken("Any", hypothesisStr, 0), score, filterIsaRelations(Seq(isaRelation)))))
        case _ => entailNGramPairs(text, hypothesis, context, runtimeCombinationMode, runtimeConfig, combineFunc)
      }
    } else {
      entailNGramPairs(text, hypothesis, context, runtimeCombinationMode, runtimeConfig, combineFunc)
    }

  def entailNGramPairs(
    text: Seq[PostaggedToken],
    hypothesis: Seq[PostaggedToken],
    context: Option[Seq[PostaggedToken]],
    runtimeCombinationMode: Option[String] = None,
    runtimeConfig: Option[Seq[AlgorithmConfig]] = None,
    combineFunc: Option[Seq[Seq[IsaRelation]] => Seq[IsaRelation]] = None
  ): Entailment = {

    val start = System.currentTimeMillis

    val textNGrams = tokensToNGrams(text, n = 3)
    val hypothesisNGrams = tokensToNGrams(hypothesis, n = 3)

    logger.trace(s"Entailer recieved $text and $hypothesis")

    val phrases = for {
      // tails also yields the empty tail; alignPhrases returns None for it. Every pair of start
      // positions is tried, so the heads of each window pair get compared.
      textWindow <- textNGrams.tails
      hypothesisWindow <- hypothesisNGrams.tails
      phrase <- alignPhrases(textWindow, hypothesisWindow, runtimeCombinationMode, runtimeConfig, combineFunc)
    } yield phrase
    val sortedPhrases = phrases.toSeq.sortBy(phrase => -phrase.score)
    // Greedy selection: phrases arrive in descending score, and each one is kept only if it
    // overlaps no already kept phrase on either the text or the hypothesis side. Kept phrases are
    // prepended, so chosen ends up in ascending score order.
    val uniquePhrases = sortedPhrases.foldLeft(Seq.empty[PhraseAlignment]) {
      case (chosen, next) =>
        if (chosen.forall(phrase => !phrase.conflictsWith(next))) {
          next +: chosen
        } else {
          chosen
        }
    }

    val phraseIsas = for {
      // Reversing restores descending score order, because the fold above prepends.
      phrase <- uniquePhrases.reverse
      alignment <- phrase.alignments
    } yield {
      val alignmentScore = alignment.relations.map(_.score).sum
      IsaResult(
        PostaggedToken(alignment.text.postag, alignment.text.combinedLemma, alignment.text.span.start),
        PostaggedToken(alignment.hypothesis.postag, alignment.hypothesis.combinedLemma, alignment.hypothesis.span.start),
        alignmentScore, alignment.relations
      )
    }

    val score = uniquePhrases.map(_.score).sum
    val hWeight = hypothesisNGrams.filter(_.n == 1).map(_.weight).sum
    // The summed phrase scores are divided by the total unigram weight of the hypothesis. A
    // hypothesis that is empty after punctuation removal gives 0 / 0, which is NaN for Double.
    val normalizedScore = score / hWeight

    val entailment = Entailment(normalizedScore, phraseIsas)

    logger.trace(s"entailed '$text' -> '$hypothesis : " +
      s"${entailment.confidence} in ${System.currentTimeMillis - start} millis")

    entailment
  }

  /** Convert sequence of PostaggedTokens into a Seq[NGram]
   *  representing all 1- to n-grams in the sequence, ordered by start position.
    */
  private def tokensToNGrams(tokens: Seq[PostaggedToken], n: Int): Seq[NGram] = {
    val lemmatizedTokens = Entailer.tokensToLemmas(tokens)
    val unigrams = for {
      (token, idx) <- lemmatizedTokens.zipWithIndex
    } yield NGram(Seq(token), frequencyWeight(token.lemma), Interval.singleton(idx))
    val ngrams = for {
      n <- 2 to n
      // When fewer than n unigrams exist, sliding yields one shorter window. The size check keeps
      // single-token windows out of NGram.merge, which requires more than one sub-NGram.
      window <- unigrams.sliding(n, 1)
      if window.size > 1
    } yield NGram.merge(window)
    (unigrams ++ ngrams).sortBy { _.span.start }
  }

  /**
   * While this is true, collectAlignments returns as soon as it holds one alignment, so every
   * PhraseAlignment has exactly one TermAlignment and the span-intersection branches below are
   * never reached.
   */
  private val disablePhraseAlignment: Boolean = true

  /** Attempt to align two sequences of NGrams representing a text and hypothesis.
    *
    * This function iterates through the two sequences of NGrams.  For each pair, it calls relate()
    * which returns a set of IsaRelations.  These relations are not guaranteed to be English words.
    *
    * Not every NGram pair will be successfully aligned.  All failed alignments are discarded.
    * See RelationAlgorithmModule for details on the specific combination mode (e.g., cascade,
    * combine_all) that is used to generate relations.
    *
    * @param text A sequence of NGrams representing a premise
    * @param hypothesis A sequence of NGrams representing a hypothesis
    * @param runtimeConfig A custom configuration of the solver to use at runtime.
    * @return A possible PhraseAlignment.
    */
  def alignPhrases(
    text: Seq[NGram],
    hypothesis: Seq[NGram],
    runtimeCombinationMode: Option[String] = None,
    runtimeConfig: Option[Seq[AlgorithmConfig]] = None,
    combineFunc: Option[Seq[Seq[IsaRelation]] => Seq[IsaRelation]] = None
  ): Option[PhraseAlignment] = {
    @tailrec def collectAlignments(
      text: Seq[NGram],
      hypothesis: Seq[NGram],
      alignments: Seq[TermAlignment]
    ): Seq[TermAlignment] =
      // Empty input on either side ends the scan with whatever has been collected.
      if (text.isEmpty || hypothesis.isEmpty ||
        disablePhraseAlignment && alignments.nonEmpty) {
        alignments
      } else if (alignments.nonEmpty && alignments.last.text.span.intersects(text.head.span)) {
        collectAlignments(text.tail, hypothesis, alignments)
      } else if (alignments.nonEmpty &&
        alignments.last.hypothesis.span.intersects(hypothesis.head.span)) {
        collectAlignments(text, hypothesis.tail, alignments)
      } else {
        val textTerm = text.head
        val hypothesisTerm = hypothesis.head
        val relations = relate(textTerm, hypothesisTerm, None, runtimeCombinationMode,
          runtimeConfig, combineFunc)
        // A failed relation ends the scan. Later heads in this window pair are left to the shorter
        // windows produced by tails.
        if (relations.isEmpty) {
          alignments
        } else {
          val alignment = TermAlignment(
            relations,
            relations.head.score * hypothesisTerm.weight,
            textTerm,
            hypothesisTerm
          )
          collectAlignments(text.tail, hypothesis.tail, alignments :+ alignment)
        }
      }
    val alignments = collectAlignments(text, hypothesis, Seq.empty)
    if (alignments.isEmpty) {
      None
    } else {
      val phrase = PhraseAlignment(alignments)
      // Alignments with no noun, verb, adjective, adverb or Any tag on either side are dropped.
      if (phrase.containsContentWords) { Some(phrase) } else { None }
    }
  }

  private def filterIsaRelations(seq: Seq[IsaRelation]): Seq[IsaRelation] = {
    // NoRelation becomes a SimilarityRelation, and then only relations with a positive score
    // survive.
    seq.map(isa => Entailer.scrapNoRelation(isa))
      .filter(_.score > 0)
  }

  /** Checks each algorithm in the RelationAlgorithmModule for relations between two NGrams.
   *  See RelationAlgorithmModule for more details.
   *
   * @param x The premise word
   * @param y The hypothesis word
   * @param context Optional contexts for the two words
   * @param runtimeConfig A custom configuration of the solver to use at runtime.
   * @return A Seq[IsaRelation]
   */
  def relate(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]],
    runtimeCombinationMode: Option[String] = None,
    runtimeConfig: Option[Seq[AlgorithmConfig]] = None,
    combineFunc: Option[Seq[Seq[IsaRelation]] => Seq[IsaRelation]] = None
  ): Seq[IsaRelation] = {
    val result = algoModule.relate(x, y, context,
      runtimeCombinationMode, runtimeConfig, combineFunc)
    filterIsaRelations(result)
  }

  /** Weight input word by inverse log frequency.  Frequent words, like 'the' or 'a', will
   *  have a weight close to zero.
   */
  def frequencyWeight(token: String): Double = {
    // Example: a word counted once gives 2.3978953 / ln(1 + 10) = 1.0. An unseen word gives
    // 2.3978953 / ln(10) ≈ 1.04. A word counted 990 times gives 2.3978953 / ln(1000) ≈ 0.35.
    val wordWeightK = 10.0
    val normalizationConstant = 2.3978953
    (1.0 / math.log(wordFrequency(token) + wordWeightK)) * normalizationConstant
  }

  /** Reads in a word frequency file.
 *
    * @param path path to the file
    * @return a map from words to word counts
    */
  private def loadWordFrequencies(path: String): Map[String, Int] = {
    val wordFrequenciesFile = new File(path)
    if (wordFrequenciesFile.exists) {
      val input = scala.io.Source.fromFile(wordFrequenciesFile, "UTF-8")
      var counts = Map[String, Int]()
      try {
        for (line <- input.getLines()) {
          line.split("""\s+""") match {
            case Array(count, term) =>
              // Repeated terms have their counts summed. A line that is not exactly "count term"
              // throws, and a non-integer count throws NumberFormatException.
              counts += term -> (count.toInt + counts.getOrElse(term, 0))
            case _ =>
              throw new MatchError("Couldn't parse line " + line + " from " + path)
          }
        }
      } finally input.close()
      counts
    } else {
      throw new IllegalArgumentException(s"word frequency file at $path not found")
    }
  }

  /** Retrieves the frequency of the give word
 *
    * @param term
    * @return The frequency count
    */
  private def wordFrequency(term: String): Int =
    wordFrequencies.getOrElse(term, 0)
}

object Entailer extends Logging {

  private val punctuationExceptHyphenRegex = "(?!-)\\p{Punct}*".r
  private val punctuationRegex = "\\p{Punct}*".r

  // Replaces a NoRelation with a SimilarityRelation of the same score and description.
  def scrapNoRelation(isa: IsaRelation) = isa match {
    case NoRelation(description) => SimilarityRelation(isa.score, description)
    case _ => isa
  }

  /** Generates a desription of the entailment relation for debugging purposes.
 *
    * @param x a premise word
    * @param y a hypothesis word
    * @param algoName The name of the algorithm relating x and y.
    * @return A string describing the algorithm that produced the relation between x and y.
    */
  def makeStockDesc(x: NGram, y: NGram, algoName: String) =
    s"${x.combinedLemma} & ${y.combinedLemma} is a pair according to $algoName"

  /** Convert a sequence of tokens into a sequence of lemmatized tokens,
    * while removing punctuation tokens.
    */
  def tokensToLemmas(tokens: Seq[PostaggedToken]): Seq[Lemmatized[PostaggedToken]] = {
    val tokensWithoutPunct = tokens.
      map { token => PostaggedToken(token.postag, punctuationExceptHyphenRegex.replaceAllIn(token.string, ""), token.offset) }.
      filterNot { token => token.string.isEmpty || punctuationRegex.pattern.matcher(token.string).matches }
    tokensWithoutPunct.map(lemmatize)
  }

  /** Returns a lemmatized token.
    */
  def lemmatize(token: PostaggedToken): Lemmatized[PostaggedToken] = {
    val lemma = token.postag match {
      // Tokens tagged Postag.Any, such as those from LightEntailment, are lemmatized without a
      // tag.
      case Postag.Any => MorphaStemmer.lemmatize(token.string)
      case _ => MorphaStemmer.lemmatize(token.string, token.postag)
    }
    Lemmatized(token, lemma)
  }

  def apply(overrideConfig: Config = ConfigFactory.empty): Entailer = {
    // Keys in overrideConfig take precedence over the EntailmentService block of the bundled
    // defaults.
    val config = overrideConfig.withFallback(
      ConfigFactory.parseResources(this.getClass, "entailment-defaults.conf").
        resolve().getConfig("EntailmentService")
    )

    logger.debug("Initializing Entailer")

    // Initialize the Wordnet lexical resource.
    val wordnetFuture = Future(new WordnetRelations(config))

    // Initialize the other lexical resources.
    val word2vec = new Word2VecRelations(config)
    val variants = new VariantsRelations(config)
    val ppdb = new PPDBRelations(config)
    val otter = new OtterRelations(config)

    // Wait for the Wordnet relations to be created.
    val wordnet = Await.result(wordnetFuture, Duration.Inf)

    new Entailer(config, wordnet, word2vec, variants, ppdb, otter)
  }
}

/** A run of lemmatized tokens with a weight and the span of token indices it covers.
  */
case class NGram(tokens: Seq[Lemmatized[PostaggedToken]], weight: Double, span: Interval) {
  val n = tokens.length

  /**
   * A merged NGram has the Any tag, which acceptPostag treats as a content word.
   */
  def postag = if (n == 1) tokens.head.token.postag else WordnetPostag.Any
  def combinedLemma: String = tokens.map(_.lemma).mkString("_")
  def combinedText: String = tokens.map(_.token.string).mkString("_")
  def format4Wordnet =
    combinedLemma + penn2Wordnet(tokens.head.token)

  def penn2Wordnet(postaggedToken: PostaggedToken) =
    if (postaggedToken.isAdjective) "#a"
    else if (postaggedToken.isNoun) "#n"
    else if (postaggedToken.isVerb) "#v"
    else if (postaggedToken.isAdverb) "#r"
    else ""
}

private object NGram {
  def merge(subNGrams: Seq[NGram]) = {
    require(subNGrams.size > 1)
    val (subTokens, subWeights, subSpans) = (subNGrams.map { g => (g.tokens, g.weight, g.span) }).unzip3
    val weight = subWeights.sum
    val span = Interval.union(subSpans)
    NGram(subTokens.flatten, weight, span)
  }
}

case class TermAlignment(relations: Seq[IsaRelation], score: Double, text: NGram, hypothesis: NGram)

case class PhraseAlignment(alignments: Seq[TermAlignment]) {
  val (scores, tSpans, hSpans) = (alignments.map { a => (a.score, a.text.span, a.hypothesis.span) }).unzip3
  val score = scores.sum
  val textSpan = Interval.union(tSpans)
  val hypothesisSpan = Interval.union(hSpans)

  /**
   * Two phrases conflict if they overlap on either side, even when the other side is disjoint.
   */
  def conflictsWith(that: PhraseAlignment): Boolean =
    this.textSpan.intersects(that.textSpan) ||
      this.hypothesisSpan.intersects(that.hypothesisSpan)

  def containsContentWords: Boolean = alignments.exists { a =>
    acceptPostag(a.text.postag) || acceptPostag(a.hypothesis.postag)
  }

  private def acceptPostag(postag: String): Boolean =
    postag.startsWith("NN") ||
      postag.startsWith("VB") ||
      postag.startsWith("JJ") ||
      postag.startsWith("RB") ||
      postag == Postag.Any
}

class LightEntailment(entailer: Entailer) {
  def entail(text: Seq[String], hypothesis: Seq[String]): Entailment = {
    val textTokens = toPostaggedTokens(text)
    val hypothesisTokens = toPostaggedTokens(hypothesis)
    entailer.entail(textTokens, hypothesisTokens, None)
  }

  def toPostaggedTokens(tokens: Seq[String]): Seq[PostaggedToken] = {
    // Offsets assume single-space separation, e.g. Seq("the", "moon") gives 0, 4, 9. zip drops the
    // trailing offset.
    val offsets = tokens.foldLeft(Seq(0)) { (offsets, token) =>
      offsets ++ Seq(offsets.last + token.length + 1)
    }
    for ((token, offset) <- tokens.zip(offsets)) yield {
      PostaggedToken(Token(token, offset), Postag.Any)
    }
  }
}

object testLightEntailer {
  lazy val rootConfig = ConfigFactory.systemProperties.withFallback(ConfigFactory.load())
  lazy val localConfig = rootConfig.getConfig("entailment")

  lazy val entailer = Entailer(localConfig)
  lazy val entailment = new LightEntailment(entailer)

  // These prints run when the object is first accessed, and they force the lazy config to load.
  println("localConfig: ")
  println(localConfig)

  def main(args: Array[String]): Unit = {
    println("starting main . . . ")
    println("Testing the alignment . . . ")
    println("ent(moon, moon) = " + entailment.entail(Seq("moon"), Seq("moon")))
    println("ent(moon, sun) = " + entailment.entail(Seq("moon"), Seq("sun")))
    println("ent(sun, moon) = " + entailment.entail(Seq("sun"), Seq("moon")))
    println("ent(period, time) = " + entailment.entail(Seq("period"), Seq("time")))
    println("ent(term, time) = " + entailment.entail(Seq("term"), Seq("time")))
  }
}
