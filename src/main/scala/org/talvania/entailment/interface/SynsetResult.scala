/*
 * A set of synonym strings with a score, serialized as JSON.
 */
package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

case class SynsetResult(
  synset: Seq[String],
  score: Double
)

object SynsetResult {
  implicit val jsonFormat = jsonFormat2(SynsetResult.apply)
}
