/*
 * Encodes a postagged token as a compact JSON array rather than an object.
 */
package org.talvania.entailment.interface

import org.talvania.nlpstack.core.PostaggedToken

import spray.json._

/** A spray-json serializer for PostaggedTokens */
object PostaggedTokenFormat {
  val jsonFormat = new RootJsonFormat[PostaggedToken] {
    // Element order is string, postag, offset.
    override def write(token: PostaggedToken) = JsArray(
      JsString(token.string),
      JsString(token.postag),
      JsNumber(token.offset)
    )

    // Only a three-element array of string, string, number is accepted; for example
    // ["dogs","NNS",4] gives offset 4, and anything else raises a deserialization error.
    override def read(value: JsValue): PostaggedToken = value match {
      case JsArray(Vector(JsString(string), JsString(postag), JsNumber(offset))) =>
        PostaggedToken(postag, string, offset.toInt)
      case _ =>
        deserializationError(s"${value.compactPrint} is not a valid token serialization")
    }
  }
}
