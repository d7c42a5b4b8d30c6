/*
 * Wraps a single postagged token as JSON, using the three-element array token format.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._

case class HypernymRequest(
  token: PostaggedToken
)

object HypernymRequest {
  implicit val tokenFormat = PostaggedTokenFormat.jsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat1(HypernymRequest.apply)
}
