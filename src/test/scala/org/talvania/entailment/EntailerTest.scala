/*
 * Checks the Entailer's building blocks against the bundled test data: lemmatizing, frequency
 * weights, each relation algorithm, score normalization, phrase overrides, context scaling and the
 * demo program's output. All tests share the default entailer from TestEntailers.
 */
package org.talvania.entailment

import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import org.junit.Assert._
import org.junit.Test

import java.io.{ ByteArrayOutputStream, PrintStream }

import TestEntailers._

class EntailerTest {
  @Test def lemmatizesTokensWithoutPunctuation(): Unit = {
    // Tokens tagged "." and ":" are dropped, while the tag "Any" still lets "geese" lemmatize to
    // "goose".
    val lemmas = Entailer.tokensToLemmas(Seq(PostaggedToken("NNS", "Dogs", 0), PostaggedToken(".", ".", 4),
      PostaggedToken(":", "--", 5), PostaggedToken("VBD", "ran", 6), PostaggedToken("Any", "geese", 10)))
    assertEquals(Seq("dog", "run", "goose"), lemmas.map(_.lemma))
  }

  @Test def weighsTermsByInverseLogFrequency(): Unit = {
    // word-frequencies.txt counts dog 300 times; an unseen word counts 0.
    assertEquals(2.3978953 / math.log(310), default.frequencyWeight("dog"), 1e-9)
    assertEquals(2.3978953 / math.log(10), default.frequencyWeight("zyzzyva"), 1e-9)
  }

  @Test def eachAlgorithmRelatesThePairItsDataHolds(): Unit = {
    val pairs = Seq("manualOverride" -> ("moon", "satellite"), "turkAnnotated" -> ("cat", "pet"),
      "disambiguatedAncestry" -> ("dog", "animal"), "basic" -> ("producer", "production"),
      "wordnet" -> ("car", "vehicle"), "ppdb" -> ("huge", "big"), "otter" -> ("exoplanet", "planet"),
      "word2vec" -> ("photon", "electron"), "word2vec-medallia" -> ("neutron", "proton"))
    for ((name, (text, hypothesis)) <- pairs) {
      val entailment = entailWord(default, text, hypothesis, algorithm(name))
      assertTrue(s"$name: $entailment", entailment.confidence > 0 && entailment.alignments.nonEmpty)
      // In the default cascade no earlier algorithm relates the pair.
      assertEquals(name, entailment.alignments.head.relations,
        default.relate(unigram(text), unigram(hypothesis), None))
    }
  }

  @Test def aManualNoRelationGivesNoAlignment(): Unit = {
    assertEquals(Seq.empty, entailWord(default, "spider", "insect", algorithm("manualOverride")).alignments)
    assertEquals(Seq.empty, default.relate(unigram("dog"), unigram("cat"), None))
  }

  @Test def normalizesTheScoreByTheHypothesisWeight(): Unit = {
    val text = Seq(PostaggedToken("NN", "dog", 0))
    val hypothesis = Seq(PostaggedToken("DT", "an", 0), PostaggedToken("NN", "animal", 3))
    val entailment = default.entail(text, hypothesis, None)
    val weight = default.frequencyWeight("animal")
    // Confidence is the weight of the aligned hypothesis words over the weight of all of them;
    // "an" is unaligned but still counted in the denominator. A hypothesis of punctuation alone
    // weighs 0, so 0/0 gives NaN.
    assertEquals(weight / (weight + default.frequencyWeight("an")), entailment.confidence, 1e-9)
    assertTrue(default.entail(text, Seq(PostaggedToken(".", "!", 0)), None).confidence.isNaN)
  }

  @Test def aPhraseOverrideReplacesTheAlignment(): Unit = {
    val text = PostaggedTokenUtil.textToTokens("The moon orbits the Earth.")
    val entailment = default.entail(text, PostaggedTokenUtil.textToTokens("the earth has a satellite"), None)
    assertEquals(0.9, entailment.confidence, 0)
    // The override aligns the whole lemmatized text rather than single words, and its 0.9 becomes
    // the confidence.
    assertEquals("the moon orbit the earth", entailment.alignments.head.x.string)
  }

  @Test def contextScalesWordnetScoresThroughGlossOverlap(): Unit = {
    def score(context: String) = default.wordnet.relations(unigram("dog"), unigram("animal"),
      Some(PostaggedTokenUtil.textToTokens(context))).map(_.score).sum
    val unscaled = default.wordnet.relations(unigram("dog"), unigram("animal"), None).map(_.score).sum
    val matching = score("the domesticated dog descended from the common wolf")
    assertTrue(s"$matching < $unscaled", matching > 0 && matching < unscaled)
    assertEquals(0.0, score("quantum theorem"), 0)
    // A context of stop words alone counts as no context.
    assertEquals(unscaled, score("it is of the"), 1e-12)
  }

  @Test def testLightEntailerPrintsItsEntailments(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(new PrintStream(out)) { testLightEntailer.main(Array()) }
    val lines = out.toString.split("\n").filter(_.startsWith("ent("))
    assertEquals(Seq("moon, moon", "moon, sun", "sun, moon", "period, time", "term, time"),
      lines.map(line => line.substring(4, line.indexOf(')'))).toSeq)
    assertTrue(lines(0), lines(0).startsWith("ent(moon, moon) = Entailment(1.0,"))
  }
}
