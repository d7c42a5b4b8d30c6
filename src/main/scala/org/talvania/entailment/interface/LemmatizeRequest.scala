package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._
import spray.json.DefaultJsonProtocol._

/** The Entailment service lemmatize API accepts a post request with a
  * json-serialized LemmatizeRequest and returns a json-serialized
  * LemmatizeResponse.
  */
case class LemmatizeRequest(
  tokens: Seq[PostaggedToken]
)

object LemmatizeRequest {
  /**
   * This must come before jsonFormat, since object vals initialize top to bottom.
   */
  implicit val tokenFormat = PostaggedTokenFormat.jsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat1(LemmatizeRequest.apply)
}
