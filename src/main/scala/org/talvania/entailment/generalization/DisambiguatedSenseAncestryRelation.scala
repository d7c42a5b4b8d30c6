/*
 * Decides whether one n-gram generalizes another by mapping both lemmas to WordNet synsets and
 * testing for the same synset or a hypernym path. Senses come from a precomputed map keyed by
 * (lemma, POS tag). If only one side is in the map, the other side falls back to its most common
 * sense. If neither side is in the map, nothing is produced. Each candidate synset pair yields at
 * most one synonym or hypernym relation, each with weight 1.0.
 */
package org.talvania.entailment.generalization

import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.datastore.Datastores
import org.talvania.entailment._
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config

class DisambiguatedSenseAncestryRelation(
  config: Config,
  vocabSenseMap: Map[(String, String), List[String]]
)
    extends TermRelations with Datastores with Logging {

  val tgConfig = config[Config]("textualGeneralization")
  private lazy val wordnet = WordnetUtil.DefaultInstance

  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    // "Any" acts as a wildcard, but two different concrete tags (e.g. NN vs VB) rule out any
    // relation.
    if (x.postag != "Any" && y.postag != "Any" && x.postag != y.postag) {
      return Seq.empty
    }

    val xRoot = x.combinedLemma
    val yRoot = y.combinedLemma

    // Both lemmas are looked up under the same, more specific tag, so a wildcard side borrows the
    // other side's tag.
    val pos = WordnetUtil.getMostSpecificPosTag(x.postag, y.postag)
    val sensePairs = (vocabSenseMap.get((xRoot, pos)), vocabSenseMap.get((yRoot, pos))) match {
      case (None, None) => Seq.empty
      case (Some(xSenseStrs), Some(ySenseStrs)) => {
        val xSenses = xSenseStrs.map(WordnetUtil.string2SenseKey(_))
        val ySenses = ySenseStrs.map(WordnetUtil.string2SenseKey(_))
        // Every annotated sense of x is paired with every sense of y, so 2 and 3 senses give 6
        // candidate pairs.
        for (
          xSense <- xSenses; ySense <- ySenses
        ) yield {
          val description = s"Both text and hypothesis annotated with sense. tDefinition: ${xSense.getLexicalFile().getDescription()}, hDefinition: ${ySense.getLexicalFile().getDescription()}"
          (wordnet.senseKey2SynsetID(xSense), wordnet.senseKey2SynsetID(ySense), description)
        }
      }
      case (Some(xSenseStrs), None) => {
        val xSenses = xSenseStrs.map(WordnetUtil.string2SenseKey(_))

        xSenses.map { xSense =>
          // This shadows the outer tag, so the fallback lookup uses the POS of the annotated sense
          // itself.
          val pos = xSense.getPOS()
          val description = s"Only text annotated with sense. tDefinition: ${xSense.getLexicalFile().getDescription()}"
          (wordnet.senseKey2SynsetID(xSense), wordnet.mostCommonSense(yRoot, pos), description)
        }
      }
      case (None, Some(ySenseStrs)) => {
        val ySenses = ySenseStrs.map(WordnetUtil.string2SenseKey(_))

        ySenses.map { ySense =>
          val pos = ySense.getPOS()
          val description = s"Only hypothesis annotated with sense. hDefinition: ${ySense.getLexicalFile().getDescription()}"
          (wordnet.mostCommonSense(xRoot, pos), wordnet.senseKey2SynsetID(ySense), description)
        }
      }
    }

    sensePairs.flatMap {
      // Only pairs where both synsets are known yield a relation
      case (xSynset, ySynset, description) => {
        (xSynset, ySynset) match {
          case (Some(xs), Some(ys)) =>
            // Equal offsets are treated as one synset, giving a synonym instead of a path search.
            if (xs.getOffset() == ys.getOffset) {
              makeSynonymHelper(xRoot, yRoot, description)
            } else {
              // When no hypernym path is found, this yields None and the pair is dropped.
              makeHypernymHelper(wordnet.getHypernymPath(xs, ys), xRoot, yRoot, description)
            }
          case _ => None
        }
      }
    }
  }

  private def makeSynonymHelper(x: String, y: String, description: String): Option[IsaRelation] = {
    Some(SynonymRelation(1.0, description = s"synonym[$x, $y]. $description"))
  }

  private def makeHypernymHelper(hypernymPath: Option[Seq[NamedSynset]], x: String, y: String, description: String): Option[IsaRelation] = {
    hypernymPath.map { path =>
      HypernymRelation(
        1.0,
        path = path.map(_.name).reverse,
        description = s"hypernym[$x, $y]. $description"
      )
    }
  }

}
