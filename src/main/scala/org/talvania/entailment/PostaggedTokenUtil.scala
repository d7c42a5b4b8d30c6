package org.talvania.entailment

import org.talvania.nlpstack.core.PostaggedToken
import org.talvania.nlpstack.tokenize.defaultTokenizer

// contains utility methods related to PostaggedToken
object PostaggedTokenUtil {

  // tokenize the text into a sequence of postagged tokens.
  def textToTokens(text: String): Seq[PostaggedToken] = {
    defaultTokenizer.tokenize(text.toLowerCase()).map { token =>
      // Text is lowercased first, and every token gets the "Any" postag, so no tagger is run.
      PostaggedToken("Any", token.string, token.offset)
    }
  }

}
