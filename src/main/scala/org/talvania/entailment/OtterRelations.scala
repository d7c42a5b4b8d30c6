/*
 * Scores a pair of n-grams on their combined text with OtterUtil, returning one hypernym relation
 * that carries the score, or nothing when no score comes back.
 */
package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.entailment.interface.{ HypernymRelation, IsaRelation }

import com.typesafe.config.Config
import org.talvania.nlpstack.core.PostaggedToken

import collection.JavaConverters._

class OtterRelations(config: Config) extends TermRelations with Logging {
  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {

    val xStr: String = x.combinedText
    val yStr: String = y.combinedText

    otter.entailment(xStr, yStr) match {
      case Some(score) =>
        logger.trace(s"Otter CHECK: aligning ${xStr} and ${yStr} with score ${score}")
        Seq(HypernymRelation(score, Seq(xStr, yStr), f"[Otter ('${xStr}', '${yStr}') = ${score}}]"))
      case _ => Nil
    }
  }

  /**
   * Lazy, so OtterUtil is only built from the configured paths when the first pair is scored.
   */
  private lazy val otter = new OtterUtil(config.getConfigList("otterExtractionFilePaths").asScala.toSeq)
}
