// Stand-in for the maker's org.talvania.nlpstack lemmatizer and tokenizer, handing on to
// morpha-stemmer and OpenNLP's SimpleTokenizer.
package org.talvania.nlpstack

import org.talvania.nlpstack.core.Token

package lemmatize {
  /** Lemmas are lower case: morpha leaves capitalized words as they are. */
  object MorphaStemmer {
    def lemmatize(word: String): String =
      edu.washington.cs.knowitall.morpha.MorphaStemmer.stemToken(word.toLowerCase)
    def lemmatize(word: String, postag: String): String =
      edu.washington.cs.knowitall.morpha.MorphaStemmer.stemToken(word.toLowerCase, postag)
  }
}

package tokenize {
  object defaultTokenizer {
    def tokenize(text: String): Seq[Token] =
      opennlp.tools.tokenize.SimpleTokenizer.INSTANCE.tokenizePos(text).toSeq.map { span =>
        Token(span.getCoveredText(text).toString, span.getStart)
      }
  }
}
