/*
 * Loads override tables from CSV classpath resources and turns them into lookup functions that
 * return a fixed IsaRelation for a text/hypothesis pair, or None. Each row whose first cell does
 * not start with "//" becomes a keyed entry, and its score picks SimilarityRelation when positive
 * or NoRelation otherwise. Maps from several files are merged, and the returned closure tries
 * candidate keys, including wildcard ones, in a fixed order. N-gram overrides also key on a POS
 * tag and only match listed algorithms.
 */
package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core._
import java.io._
import au.com.bytecode.opencsv.CSVReader
import collection.JavaConverters._

/**
 * A "*" in algoNames makes the override match any algorithm name.
 */
case class AlgoOverride(algoNames: Set[String], result: IsaRelation)

object Overrides extends Logging {
  val wildcard = "*"

  private def getOverrideTableContents(filename: String): List[Array[String]] = {
    logger.debug(s"Loading overrides from file $filename")
    val bufferedReader = new BufferedReader(new InputStreamReader(
      getClass.getClassLoader.getResourceAsStream(filename)
    ))
    val tableReader = new CSVReader(bufferedReader)
    // The finally block closes the reader even when readAll throws.
    try {
      tableReader.readAll().asScala.toList
    } finally {
      tableReader.close()
    }
  }

  /**
   * "*" passes through untouched so wildcard cells still match the wildcard keys built in the
   * lookups; other text is lemmatized or only lowercased.
   */
  private def standardizeString(s: String, lemmatize: Boolean) = {
    if (s == wildcard) {
      wildcard
    } else {
      if (lemmatize) {
        val tokens = PostaggedTokenUtil.textToTokens(s)
        posTokensToString(tokens, lemmatize)
      } else {
        s.toLowerCase
      }
    }
  }

  private val ngramColumns = Map(
    "text" -> 0,
    "hypothesis" -> 1,
    "POS" -> 2,
    "score" -> 3,
    "algo" -> 4,
    "explanation" -> 5
  )

  def getNGramOverrides(filenames: Seq[String]): (String, String, String,
    String, String) => Option[(IsaRelation)] = {

    def processNGramOverrides (filename: String): Map[(String, String, String), AlgoOverride] = {
      val overrideTableContents = getOverrideTableContents(filename)
      // Each kept row needs at least six cells and a score cell that parses as a Double, or
      // loading throws.
      overrideTableContents.filterNot(_(0).startsWith("//")).map { line =>
        val t = line(ngramColumns("text"))
        val h = line(ngramColumns("hypothesis"))
        val score = line(ngramColumns("score")).trim.toDouble
        // The algo cell is split on single spaces, so "a b" gives Set("a", "b").
        val algos = line(ngramColumns("algo")).split(" ").toSet
        val explanation = "Override: " + line(ngramColumns("explanation"))
        val pos = line(ngramColumns("POS")).trim
        val o = if (score > 0.0) {
          SimilarityRelation(score, explanation)
        } else {
          NoRelation(explanation)
        }
        (standardizeString(t, lemmatize = true), standardizeString(h, lemmatize = true), pos) ->
          AlgoOverride(algos, o)
      }.toMap
    }

    // x and y are compared to keys as given, so callers must pass them already in the standardized
    // form used for the table keys.
    def getOverride(x: String, y: String, xPos: String, yPos: String,
      algoName: String, overrides: Map[(String, String, String), AlgoOverride]) = {
      val pos = WordnetUtil.getMostSpecificPosTag(xPos, yPos)
      // candidate keys, tried in this order; the first valid one wins
      val keys = {
        // Identical strings skip the one-sided wildcard keys, so a "*" row never applies when x
        // equals y.
        if (x == y) {
          Seq((x, y, pos), (x, y, WordnetPostag.Any))
        } else {
          // One-sided wildcard keys come first and use that side's own POS, so for "dog" vs "cat"
          // a ("dog", "*", xPos) row beats an exact ("dog", "cat", pos) row.
          Seq((x, wildcard, xPos), (x, wildcard, WordnetPostag.Any),
            (wildcard, y, yPos), (wildcard, y, WordnetPostag.Any),
            (x, y, pos), (x, y, WordnetPostag.Any))
        }
      }

      // A present key that names other algorithms is rejected, letting a later candidate key match
      // instead.
      def validKey(key: (String, String, String)): Boolean = {
        overrides.contains(key) &&
        (overrides(key).algoNames.contains(wildcard) || overrides(key).algoNames.contains(algoName))
      }
      keys.find(validKey _).map(k => overrides(k).result)
    }

    val overrides = mergeOverrideMaps(filenames.map(processNGramOverrides))
    // Tables are read once here; the returned function takes x, y, xPos, yPos and algoName.
    getOverride(_, _, _, _, _, overrides)
  }

  private val phraseColumns = Map(
    "text" -> 0,
    "hypothesis" -> 1,
    "score" -> 2,
    "explanation" -> 3
  )

  /**
   * lemmatize affects only how table cells are standardized, not the arguments later passed to the
   * returned function.
   */
  def getPhraseOverrides(filenames: Seq[String], lemmatize: Boolean): (String, String) =>
    Option[(IsaRelation)] = {

    def processPhraseOverrides(filename: String): Map[(String, String), IsaRelation] = {
      val overrideTableContents = getOverrideTableContents(filename)
      overrideTableContents.filterNot(_(0).startsWith("//")).map { line =>
        val t = line(phraseColumns("text"))
        val h = line(phraseColumns("hypothesis"))
        val score = line(phraseColumns("score")).trim.toDouble
        val explanation = line(phraseColumns("explanation"))
        val o = if (score > 0.0) {
          SimilarityRelation(score, explanation)
        } else {
          NoRelation(explanation)
        }
        (standardizeString(t, lemmatize), standardizeString(h, lemmatize)) -> o
      }.toMap
    }

    def getOverride(x: String, y: String,
      overrides: Map[(String, String), IsaRelation]): Option[IsaRelation] = {
      // candidate keys, tried in this order; the first present one wins
      val keys = {
        if (x == y) {
          Seq((x, y))
        } else {
          Seq((x, wildcard), (wildcard, y), (x, y))
        }
      }

      // find has already checked the key is present, so applying the map as a function cannot
      // miss.
      keys.find(overrides.contains).map(overrides)
    }

    val overrides = mergeOverrideMaps(filenames.map(processPhraseOverrides))
    getOverride(_, _, overrides)
  }

  private def mergeOverrideMaps[A, B](maps: Seq[Map[A, B]]): Map[A, B] = {
    // Because ++ lets the right side win, a key repeated across files keeps the entry from the
    // later file.
    maps.foldLeft(Map.empty[A, B])(_ ++ _)
  }

  def lemmasToString(lemmas: Seq[Lemmatized[PostaggedToken]]) = {
    lemmas.map(_.lemma).mkString(" ")
  }

  def posTokensToString(postags: Seq[PostaggedToken], lemmatize: Boolean): String = {
    if (lemmatize) {
      val lemmas = Entailer.tokensToLemmas(postags)
      lemmasToString(lemmas)
    } else {
      postags.map(_.string.toLowerCase).mkString(" ")
    }
  }
}
