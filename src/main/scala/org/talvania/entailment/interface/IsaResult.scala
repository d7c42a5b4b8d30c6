/*
 * Result of comparing tokens x and y: an overall score plus the relations found, each tagged by
 * the polymorphic relation format.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._
import spray.json.DefaultJsonProtocol._

case class IsaResult(
  x: PostaggedToken,
  y: PostaggedToken,
  score: Double,
  relations: Seq[IsaRelation]
)

object IsaResult {
  implicit val tokenFormat = PostaggedTokenFormat.jsonFormat
  implicit val jsonFormat = DefaultJsonProtocol.jsonFormat4(IsaResult.apply)
}
