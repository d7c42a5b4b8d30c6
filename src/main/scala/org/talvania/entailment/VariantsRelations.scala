/*
 * Reports two single-token n-grams as synonyms, with score 1.0, when their lemmas share a group in
 * a whitespace-separated morphological groups file. The file is read into a lemma-to-variants map
 * the first time relations runs. Multi-token n-grams and unmatched lemmas get no relation. A
 * missing file makes loadVariants throw IllegalArgumentException.
 */
package org.talvania.entailment

import org.talvania.common.Resource
import org.talvania.common.Logging
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core._

import com.typesafe.config.Config

import java.io.File
import scala.collection.mutable
import scala.io.Source

class VariantsRelations(config: Config) extends TermRelations with Logging with Datastores
    with CachedLoader {
  val variantsFilePath = publicFile("positiveMorphGroups.txt", 1).toString
  private lazy val variants = loadVariants(variantsFilePath)

  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] =
    if (x.n == 1 && y.n == 1) {
      val xToken = x.tokens.head
      val yToken = y.tokens.head
      // An unseen lemma hits the empty-set default, so the check is false instead of throwing.
      if (variants(xToken.lemma) contains yToken.lemma) {
        Seq(SynonymRelation(1.0, "[morphologicalVariant('%s', '%s') = 1.0]".format(
          xToken.lemma,
          yToken.lemma
        )))
      } else Nil
    } else Nil

  private def loadVariants(path: String): mutable.Map[String, Set[String]] = {
    val variantsFile = new File(path)
    if (variantsFile.exists) {
      val variants = mutable.HashMap[String, Set[String]]().withDefaultValue(Set())
      Resource.using(Source.fromFile(variantsFile, "UTF-8")) { input =>
        for {
          line <- input.getLines()
          termVariants = line.split("\\s+")
          // Lines with a single term have no variants and are skipped.
          if termVariants.size > 1
          term <- termVariants
        } {
          // The line "run runs ran" maps "runs" to {run, ran}. A term found on several lines gets
          // the union of all its groups.
          variants(term) ++= (termVariants.toSet - term)
        }
      }
      logger.info(s"Loaded ${variants.size} morphological variants")
      variants
    } else {
      throw new IllegalArgumentException(
        s"variants file at $path not found"
      )
    }
  }
}
