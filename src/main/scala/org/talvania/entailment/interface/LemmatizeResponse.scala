/*
 * Response listing tokens paired with their lemmas.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.{ Lemmatized, Token }

import spray.json._
import spray.json.DefaultJsonProtocol._

case class LemmatizeResponse(
  lemmas: Seq[Lemmatized[Token]]
)

object LemmatizeResponse {
  /**
   * Derives a format for Lemmatized of any token type that has an implicit format, so the Seq of
   * Lemmatized[Token] below can be serialized.
   */
  implicit def lemmatizedFormat[T <: Token :JsonFormat]: RootJsonFormat[Lemmatized[T]] = {
    DefaultJsonProtocol.jsonFormat2((token: T, lemma: String) => Lemmatized[T](token, lemma))
  }
  import Token.tokenJsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat1(LemmatizeResponse.apply)
}
