/*
 * Exercises the trained classifier algorithm end to end: one test trains a model, publishes it
 * under a fresh datastore group and checks that a second entailer loading it scores the same, and
 * the other trains with SMO and checks the WordNet pass-through. Each test runs inside
 * withTemporaryGroup, so its published files are removed even when an assertion fails.
 */
package org.talvania.entailment

import org.talvania.entailment.interface._

import org.junit.Assert._
import org.junit.Test

import java.nio.file.{ Files, Paths }
import java.util.UUID

import TestEntailers._

class ClassifierTest {
  /** Runs f with the classifier publishing under a group of its own, removed afterwards. */
  private def withTemporaryGroup(f: String => Unit): Unit = {
    val group = s"test-${UUID.randomUUID}"
    try f(group) finally {
      val folder = Paths.get(sys.props("datastore.root"), "private", group)
      // Files.walk lists a folder before its contents, so the reversed order deletes files before
      // the folders holding them; a folder that still has contents could not be deleted.
      if (Files.exists(folder)) Files.walk(folder).toArray.reverse.foreach(p => Files.delete(p.asInstanceOf[java.nio.file.Path]))
    }
  }

  @Test def trainsAndPublishesAModelThatALaterRunLoads(): Unit = withTemporaryGroup { group =>
    val settings = s"classifier { serializedModel.group = $group, includeClassifierParamsInOutput = true }"
    // Each call builds a new entailer, so the run with train = false has only what the trained run
    // published to read.
    def score(train: Boolean) = entailWord(withSettings(s"$settings\nclassifier.trainNewClassifier = $train"),
      "dog", "animal", algorithm("classifier")).alignments.head.relations.head
    val trained = score(train = true).asInstanceOf[ClassifierResultRelation]
    assertTrue(trained.toString, trained.score > 0.5 && trained.score < 1)
    assertEquals(1.0, trained.featureVector.weights("intercept"), 0)
    assertTrue(trained.classifierParams.weights.contains("hypernymTextWeight"))
    assertEquals(trained.score, score(train = false).score, 1e-12)
  }

  @Test def scoresWithSmoAndLeavesLowWordnetScoresAlone(): Unit = withTemporaryGroup { group =>
    val smo = withSettings(s"classifier { serializedModel.group = $group, trainNewClassifier = true, " +
      "train.settings.classifierToTrain = SMO }")
    val relation = entailWord(smo, "car", "vehicle", algorithm("classifier")).alignments.head.relations.head
    assertTrue(relation.toString, relation.isInstanceOf[SimilarityRelation] && relation.score > 0 && relation.score < 1)
    // At or below the minimum WordNet score the WordNet relations come back without training.
    val wordnetOnly = withSettings(s"classifier { serializedModel.group = $group-none, wordnetMinimumScore = 10 }")
    assertEquals(entailWord(default, "car", "vehicle", algorithm("wordnet")),
      entailWord(wordnetOnly, "car", "vehicle", algorithm("classifier")))
  }
}
