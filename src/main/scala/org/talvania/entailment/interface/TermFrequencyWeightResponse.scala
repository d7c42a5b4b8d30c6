/*
 * A term with its weight, serialized as a JSON object of two fields.
 */
package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

case class TermFrequencyWeightResponse(
  term: String,
  weight: Double
)
object TermFrequencyWeightResponse {
  implicit val jsonFormat = jsonFormat2(TermFrequencyWeightResponse.apply)
}
