package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._
import spray.json.DefaultJsonProtocol._

/** The Entailment service isa APIs accept post requests with a
  * json-serialized IsaRequest and return a json-serialized
  * IsaResult.
  */
case class IsaRequest(
  x: PostaggedToken,
  y: PostaggedToken,
  context: Option[Seq[PostaggedToken]]
)

object IsaRequest {
  /**
   * This must precede jsonFormat. It writes x and y as positional arrays.
   */
  implicit val tokenFormat = PostaggedTokenFormat.jsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat3(IsaRequest.apply)
}
