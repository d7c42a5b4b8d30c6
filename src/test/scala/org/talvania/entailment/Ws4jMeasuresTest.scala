/*
 * Runs each WS4J similarity measure alone, normalized by 1000, and requires dog -> animal to score
 * above zero and above dog -> theorem, so each measure at least ranks the related pair first.
 */
package org.talvania.entailment

import org.junit.Assert._
import org.junit.Test

import TestEntailers._

class Ws4jMeasuresTest {
  @Test def eachMeasureScoresARelatedPairAboveAnUnrelatedOne(): Unit = {
    for (measure <- Seq("lin", "wup", "hso", "lch", "jcn", "lesk", "path", "res")) {
      // A large constant keeps every raw score under the relation value cap.
      val related = entailWord(default, "dog", "animal", algorithm(measure, normConstant = 1000)).confidence
      val unrelated = entailWord(default, "dog", "theorem", algorithm(measure, normConstant = 1000)).confidence
      assertTrue(s"$measure: $related", related > 0)
      assertTrue(s"$measure: $unrelated < $related", unrelated < related)
    }
  }
}
