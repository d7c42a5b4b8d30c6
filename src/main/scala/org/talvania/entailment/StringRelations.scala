package org.talvania.entailment

import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

/** StringRelations looks for very basic string relationships such as equality involving stems. */
object StringRelations extends TermRelations {
  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    // Only single-token n-grams are compared; any multiword pair yields no relation.
    if (x.n == 1 && y.n == 1) {
      val xToken = x.tokens.head
      val yToken = y.tokens.head
      if (xToken.lemma.equalsIgnoreCase(yToken.lemma) &&
        matchPostag(xToken.token.postag, yToken.token.postag)) {
        val synonym = SynonymRelation(1.0,
          "[synonym('%s', '%s') = 1.0 : [text equality]".format(xToken.lemma, yToken.lemma))
        Seq(synonym)
      } else {
        Nil
      }
    } else {
      Nil
    }
  }

  /** We match postags loosely here, comparing only their first two characters. */
  private def matchPostag(xPostag: String, yPostag: String): Boolean = {
    if (xPostag == Postag.Any || yPostag == Postag.Any) {
      true
    } else {
      // For example, "NN" and "NNS" both reduce to "NN" and match, while "VB" and "NN" do not.
      val xBase = xPostag.take(2)
      val yBase = yPostag.take(2)
      xBase == yBase
    }
  }
}
