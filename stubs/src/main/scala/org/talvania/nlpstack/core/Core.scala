// Stand-in for the maker's org.talvania.nlpstack.core: tokens, postagged tokens and lemmas.
package org.talvania.nlpstack.core

import spray.json._

/** A token of a text with its character offset. */
class Token(val string: String, val offset: Int)

object Token {
  def apply(string: String, offset: Int): Token = new Token(string, offset)

  implicit val tokenJsonFormat: RootJsonFormat[Token] = new RootJsonFormat[Token] {
    def write(token: Token) = JsObject("string" -> JsString(token.string), "offset" -> JsNumber(token.offset))
    def read(value: JsValue): Token = value.asJsObject.getFields("string", "offset") match {
      case Seq(JsString(string), JsNumber(offset)) => Token(string, offset.toInt)
      case _ => deserializationError(s"${value.compactPrint} is not a token")
    }
  }
}

/** A token with a Penn Treebank part-of-speech tag. */
case class PostaggedToken(postag: String, override val string: String, override val offset: Int)
    extends Token(string, offset) {
  def isNoun: Boolean = postag.startsWith("NN")
  def isVerb: Boolean = postag.startsWith("VB")
  def isAdjective: Boolean = postag.startsWith("JJ")
  def isAdverb: Boolean = postag.startsWith("RB")
}

object PostaggedToken {
  def apply(token: Token, postag: String): PostaggedToken = PostaggedToken(postag, token.string, token.offset)
}

case class Lemmatized[+T](token: T, lemma: String)
