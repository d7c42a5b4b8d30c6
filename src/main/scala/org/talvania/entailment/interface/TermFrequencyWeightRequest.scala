package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

/** The request type for term frequency weights.
  *
  * @param term is the term to score.
  */
case class TermFrequencyWeightRequest(term: String)

object TermFrequencyWeightRequest {
  /**
   * Reads and writes a one-field JSON object, e.g. {"term": "cat"}.
   */
  implicit val jsonFormat = jsonFormat1(TermFrequencyWeightRequest.apply)
}
