/*
 * Checks the spray-json formats for relations and tokens: every IsaRelation kind shown survives a
 * round trip, and tokens are read only from positional arrays.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import org.junit.Assert._
import org.junit.Test
import spray.json._

class FormatsTest {
  @Test def isaRelationsRoundTripUnderTheirNames(): Unit = {
    val relations: Seq[IsaRelation] = Seq(SynonymRelation(0.5, "s"), HypernymRelation(0.4, Seq("dog", "animal"), "h"),
      SimilarityRelation(0.3, "m"), NoRelation("n"),
      ClassifierResultRelation(0.2, "c", ClassifierParams(Seq("f"), Map("f" -> 1.5)), FeatureVector(Map("f" -> 2.0))))
    for (relation <- relations) {
      assertEquals(relation, relation.toJson.convertTo[IsaRelation])
    }
    // The kind is written under the $$$relationName field, and NoRelation carries no score.
    assertEquals("""{"$$$relationName":"NoRelation","description":"n"}""", (NoRelation("n"): IsaRelation).toJson.compactPrint)
    try {
      """{"$$$relationName": "Antonym", "score": 1.0, "description": "a"}""".parseJson.convertTo[IsaRelation]
      fail("an unknown name was read")
    } catch { case _: MatchError => }
  }

  @Test def tokensArePositionalArrays(): Unit = {
    val format = PostaggedTokenFormat.jsonFormat
    // A fractional offset is cut down to an Int: 4.7 reads as 4.
    assertEquals(PostaggedToken("NNS", "dogs", 4), format.read("""["dogs", "NNS", 4.7]""".parseJson))
    // A missing offset, an object form and a wrong field order are each refused.
    for (bad <- Seq("""["dogs", "NNS"]""", """{"string": "dogs", "postag": "NNS", "offset": 4}""", """["dogs", 4, "NNS"]""")) {
      try { format.read(bad.parseJson); fail(bad) } catch { case _: DeserializationException => }
    }
  }
}
