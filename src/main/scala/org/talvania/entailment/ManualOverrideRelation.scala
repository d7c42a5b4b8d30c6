/*
 * Loads hand-annotated term pairs from the CSV resources listed under the manualOverride config
 * and answers relation queries from them. Each row is stored under its own POS tag and again under
 * "Any". relations looks up the combined lemmas under the most specific of the two tags, turning a
 * positive score into a hypernym relation and any other score into an explicit no-relation.
 */
package org.talvania.entailment

import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.entailment.interface.{ HypernymRelation, IsaRelation, NoRelation }

import au.com.bytecode.opencsv.CSVReader
import com.typesafe.config.Config
import org.talvania.nlpstack.core.PostaggedToken

import java.io.BufferedReader
import java.io.InputStreamReader

import collection.JavaConverters._

// Example line from the the lookup table:
// 1. observe  2. accord  3. IN  4. 0.9889705882352942  5. ""
class ManualOverrideRelation(config: Config) extends TermRelations with Logging {
  private val tColumn: Int = 0
  private val hColumn: Int = 1
  private val POSColumn: Int = 2
  private val scoreColumn: Int = 3
  private val explanationColumn: Int = 4

  /**
   * Rows that share a key keep only the highest score, so observe/accord rows tagged IN at 0.98
   * and VB at 0.5 leave 0.98 under (observe, accord, Any) alongside each tag's own entry.
   */
  lazy val annotatedPairs: Map[(String, String, String), (Double, String)] = {
    logger.debug("Loading manual override pairs")
    val lookupConfig = config[Config]("manualOverride")
    val manualOverrideMap: Map[(String, String, String), (Double, String)] =
      lookupConfig.getConfigList("resources").asScala.flatMap { resource =>
        val lookupTablePath = resource[String]("resourcePath")
        logger.info(s"Loading entailment overrides from resource '${lookupTablePath}'")
        val lookupTableBufferedReader =
          new BufferedReader(new InputStreamReader(getClass.getClassLoader.getResourceAsStream(lookupTablePath)))
        val lookupTableReader = new CSVReader(lookupTableBufferedReader)
        val lookupTableContents = try lookupTableReader.readAll.asScala.toList finally lookupTableReader.close

        val resourceWordPairMap: List[((String, String, String), (Double, String))] = lookupTableContents flatMap { line =>
          val t = line(tColumn)
          val h = line(hColumn)
          // A score cell that does not parse as a number throws NumberFormatException, which
          // aborts the whole load.
          val score = line(scoreColumn).trim.toDouble
          val explanation = line(explanationColumn)
          val posTag = line(POSColumn).trim
          Seq(((t, h, posTag), (score, explanation)), ((t, h, "Any"), (score, explanation)))
        }
        resourceWordPairMap
      }.groupBy(_._1).mapValues(_.maxBy(_._2._1)._2)

    manualOverrideMap
  }
  /**
   * As a strict val this forces annotatedPairs to load while the object is being constructed, not
   * on the first query.
   */
  private val emptyFile: Boolean = annotatedPairs.isEmpty

  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    if (emptyFile) return Seq.empty

    //If we have POS tag info, make sure they are compatible
    if (x.postag != "Any" && y.postag != "Any" && x.postag != y.postag) return Seq.empty

    val xRoot = x.combinedLemma
    val yRoot = y.combinedLemma
    val pos = WordnetUtil.getMostSpecificPosTag(x.postag, y.postag)

    annotatedPairs.get(xRoot, yRoot, pos) match {
      case Some(result) => {
        // A score of zero or below marks a pair annotated as unrelated, which yields NoRelation
        // rather than an empty result.
        if (result._1 > 0) {
          val description: String = s"hypernym[$xRoot, $yRoot]. Manual override result. Explanation: ${result._2}"
          Seq(HypernymRelation(result._1, Seq(xRoot, yRoot), description))
        } else Seq(NoRelation(s"No relation between ${xRoot} and ${yRoot}"))
      }
      case None => Seq.empty
    }
  }
}
