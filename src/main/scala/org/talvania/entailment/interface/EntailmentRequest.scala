/*
 * Request pairing text and hypothesis tokens with optional context, combination mode and algorithm
 * configs.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._
import spray.json.DefaultJsonProtocol._

case class EntailmentRequest(
  text: Seq[PostaggedToken],
  hypothesis: Seq[PostaggedToken],
  context: Option[Seq[PostaggedToken]],
  combinationMode: Option[String],
  algorithms: Option[Seq[AlgorithmConfig]]
)

object EntailmentRequest {
  /**
   * Must be in implicit scope so jsonFormat5 can encode the PostaggedToken fields as three-element
   * arrays.
   */
  implicit val tokenFormat = PostaggedTokenFormat.jsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat5(EntailmentRequest.apply)
}
