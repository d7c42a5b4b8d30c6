/*
 * Entailment confidence plus the token alignments behind it, serialized as JSON.
 */
package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

case class Entailment(
  confidence: Double,
  alignments: Seq[IsaResult]
)

object Entailment {
  implicit val jsonFormat = jsonFormat2(Entailment.apply)
}
