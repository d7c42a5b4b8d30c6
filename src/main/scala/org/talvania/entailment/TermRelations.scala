package org.talvania.entailment

import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

/** A TermRelations instance is capable of identifying a (directed) logical relationship between
  * two multiword terms, like "Barack Obama" is-a "president"
  */
trait TermRelations {
  /**
   * The relation is directed from x to y. An empty result means none was found.
   */
  def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation]
}
