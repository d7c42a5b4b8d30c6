/*
 * Checks how relate combines, normalizes and thresholds the scores of several algorithms, how
 * n-gram and phrase override files are matched, and two loaders. Most cases run ppdb on huge ->
 * big, whose raw score is 0.8, so each expected value is traced from 0.8.
 */
package org.talvania.entailment

import org.talvania.entailment.generalization.VocabSenseMapFactory
import org.talvania.entailment.interface._

import org.junit.Assert._
import org.junit.Test

import com.typesafe.config.ConfigFactory

import scala.io.Source

import TestEntailers._

class RelationRulesTest {
  private val (huge, big) = (unigram("huge", "JJ"), unigram("big", "JJ"))
  private def relate(mode: String, algorithms: AlgorithmConfig*) =
    default.relate(huge, big, None, Some(mode), Some(algorithms)).map(_.score)
  private def assertFails(f: => Any): Unit =
    // Only IllegalArgumentException counts as the expected failure; any other exception still
    // fails the test.
    try { f; fail("no exception") } catch { case e: IllegalArgumentException => }

  @Test def combinationModes(): Unit = {
    // ppdb holds huge -> big at 0.8; otter relates nothing here.
    val strong = algorithm("ppdb", weight = 0.5)
    val weak = algorithm("ppdb", normConstant = 2, weight = 0.25)
    val nothing = algorithm("otter")
    // Cascade takes the first algorithm that relates: otter gives nothing, weak gives 0.8 / 2 =
    // 0.4, and strong is never reached.
    assertEquals(Seq(0.4), relate("cascade", nothing, weak, strong))
    // Each score is multiplied by its algorithm's weight and the products summed: 0.4 + 0.1 = 0.5;
    // otter adds nothing.
    assertEquals(0.5 * 0.8 + 0.25 * 0.4, relate("linearCombination", strong, weak, nothing).head, 1e-12)
    // The mean is unweighted and skips otter: (0.8 + 0.4) / 2 = 0.6, not (0.8 + 0.4 + 0) / 3.
    assertEquals(0.6, relate("mean", strong, weak, nothing).head, 1e-12)
    assertEquals(Seq(0.8), relate("max", weak, nothing, strong))
    // Without a mode of its own, relate takes the configured one.
    assertEquals(Seq(0.8),
      withSettings("mode = max").relate(huge, big, None, runtimeConfig = Some(Seq(weak, strong))).map(_.score))
    assertEquals(Seq(), relate("mean", nothing))
    assertFails(relate("median", strong))
  }

  @Test def normalizationModesAndTheValueCap(): Unit = {
    assertEquals(1 / (1 + math.exp(-0.8)), relate("cascade", algorithm("ppdb", "sigmoid")).head, 1e-12)
    assertEquals(0.9, relate("cascade", algorithm("ppdb", "shift")).head, 1e-12)
    // Truncate with constant 2 gives 0.8 / 2 = 0.4.
    assertEquals(0.4, relate("cascade", algorithm("ppdb", "truncate", 2)).head, 1e-12)
    // 0.8 / 0.5 = 1.6 is capped at relationValueCap, 1.0 by default.
    assertEquals(Seq(1.0), relate("cascade", algorithm("ppdb", "standard", 0.5)))
    assertFails(relate("cascade", algorithm("ppdb", "log")))
  }

  @Test def zeroScoresAreDroppedButNoRelationEndsTheCascade(): Unit = {
    // WS4J's lin scores adjectives 0, so the cascade goes on to ppdb.
    assertEquals(Seq(0.8), relate("cascade", algorithm("lin"), algorithm("ppdb")))
    // turkAnnotated answers NoRelation for dog -> cat, which word2vec-medallia would relate.
    val (dog, cat) = (unigram("dog"), unigram("cat"))
    assertTrue(default.relate(dog, cat, None, runtimeConfig = Some(Seq(algorithm("word2vec-medallia")))).nonEmpty)
    assertEquals(Seq(), default.relate(dog, cat, None,
      runtimeConfig = Some(Seq(algorithm("turkAnnotated"), algorithm("word2vec-medallia")))))
  }

  @Test def thresholdingKeepsScoresAtOrAboveTheThreshold(): Unit = {
    val thresholding = withSettings("thresholding = true")
    def scores(entailer: Entailer, threshold: Double) = entailer.relate(huge, big, None,
      runtimeConfig = Some(Seq(algorithm("ppdb", threshold = threshold)))).map(_.score)
    // With thresholding on, 0.8 is dropped at threshold 0.9 but kept at 0.8; the default entailer
    // ignores the threshold.
    assertEquals(Seq(), scores(thresholding, 0.9))
    assertEquals(Seq(0.8), scores(thresholding, 0.8))
    assertEquals(Seq(0.8), scores(default, 0.9))
  }

  @Test def nGramOverridesTryWildcardsFirstAndLaterFilesWin(): Unit = {
    val overrides = Overrides.getNGramOverrides(Seq("nGramOverridesA.csv"))
    // Lookups take text, hypothesis, the tag of each and the algorithm name, and answer the
    // override relation if one matches.
    def score(x: String, y: String, pos: String, algo: String) = overrides(x, y, pos, pos, algo).map(_.score)
    assertEquals(Some(0.3), score("cat", "pet", "NN", "wordnet"))
    assertEquals(Some(0.4), score("cat", "pet", "NN", "ppdb"))
    assertEquals(Some(0.4), score("cow", "pet", "VB", "basic"))
    assertEquals(None, score("cow", "dog", "NN", "wordnet"))
    assertEquals(Some(NoRelation("Override: no relation")), overrides("dog", "dog", "NN", "Any", "ppdb"))
    val merged = Overrides.getNGramOverrides(Seq("nGramOverridesA.csv", "nGramOverridesB.csv"))
    // With two files the later one wins, so cat -> pet for basic reads 0.7.
    assertEquals(Some(0.7), merged("cat", "pet", "NN", "NN", "basic").map(_.score))
    // The service's own table: moon -> sun is no relation for every algorithm.
    val (moon, sun) = (unigram("moon", "Any"), unigram("sun", "Any"))
    val word2vec = Some(Seq(algorithm("word2vec")))
    assertEquals(Seq(), default.relate(moon, sun, None, runtimeConfig = word2vec))
    // Turning enableNGramOverrides off lets word2vec relate moon -> sun again.
    assertTrue(withSettings("enableNGramOverrides = false").relate(moon, sun, None, runtimeConfig = word2vec).nonEmpty)
  }

  @Test def phraseOverridesMatchLemmatizedPhrases(): Unit = {
    val overrides = Overrides.getPhraseOverrides(Seq("phraseOverrides.csv"), lemmatize = true)
    assertEquals(Some(0.6), overrides("the dog bark", "a dog make noise").map(_.score))
    // Lemmatized phrases must match word for word: the determiner alone tells the 0.6 row from the
    // 0.9 one.
    assertEquals(Some(0.9), overrides("a dog bark", "a dog make noise").map(_.score))
    assertEquals(None, overrides("a cat purrs", "a dog make noise"))
  }

  @Test def entailmentTableKeepsTheHighestScore(): Unit = {
    val table = new EntailmentTable
    table.addEntailment("Big Dog", "animal", 0.5)
    table.addEntailment("big_dog", "Animal", 0.3)
    table.addEntailment("cat", "animal", -0.5)
    assertEquals(Some(0.5), table.entailmentScore("big dog", "animal"))
    assertEquals(Some(0.0), table.entailmentScore("cat", "animal"))
    // Terms are lowercased and underscores read as spaces, so both rows share a key and 0.5 beats
    // 0.3; the negative score is stored as 0.0; and the rows, added without a tag, are not found
    // under NN.
    assertEquals(None, table.entailmentScore("NN", "big dog", "animal"))
  }

  @Test def loadedTablesAreKeptApartByInputAndResourcesAreReadFromJars(): Unit = {
    // "Aa" and "BB" have the same hash code.
    val loader = new CachedLoader {}
    // Both inputs hash to the same code, so distinct results show that the cache keys by the input
    // itself.
    assertEquals(Seq("aa", "bb"), Seq("Aa", "BB").map(in => loader.loadCached(in)(_.toLowerCase)))
    // reference.conf lies inside the jars of the configuration library and of spray.
    val resource = ConfigFactory.parseString("type = resource, resourcePath = reference.conf")
    // A resource inside a jar must come back as a path that Source.fromFile can open.
    assertTrue(Source.fromFile(VocabSenseMapFactory.loadLookupResource(resource).get).mkString.nonEmpty)
  }
}
