/*
 * Builds an entailment table from Otter extraction files, each holding one JSON document per line,
 * and answers score lookups against it. Each config names a file by a direct path or by datastore
 * group, name and version. Only is-a relation tuples that carry a confidence add entries. The
 * table is built in the constructor through loadCached, so `entailment` only reads it.
 */
package org.talvania.entailment

import org.talvania.common.Config._
import org.talvania.common.Logging
import org.talvania.datastore.Datastore
import org.talvania.extraction.api.definition.{OtterExtraction, RelationTypeEnum, ScoredOtterExtractionTuple, SimpleOtterExtractionTuple}

import com.typesafe.config.Config
import spray.json._

import scala.io.Source
import java.io.File

class OtterUtil(extractionFileConfigs: Seq[Config]) extends Logging with CachedLoader {

  /**
   * Built during construction, so every file is read and parsed before any `entailment` call.
   */
  val table = createAndPopulateEntailmentTable(extractionFileConfigs)

  import RelationTypeEnum._

  def createAndPopulateEntailmentTable(extractionConfigs: Seq[Config]): EntailmentTable = {
    // The cache key pairs the configs with the result class.
    loadCached(extractionConfigs, classOf[EntailmentTable]) {
      case _ =>
        val table: EntailmentTable = new EntailmentTable
        for (extractionConfig <- extractionConfigs) {
          // A "path" key takes precedence; without it, group, name and version must all be present
          // or the getString/getInt calls throw.
          val file: File = extractionConfig.get[String]("path") match {
            case Some(path) => new File(path)
            case None =>
              val group: String = extractionConfig.getString("group")
              val name: String = extractionConfig.getString("name")
              val version: Int = extractionConfig.getInt("version")
              Datastore.filePath(group, name, version).toFile
          }
          loadIsAs(Source.fromFile(file), table)
        }

        table
    }
  }

  private def loadIsAs(bufferedSource: scala.io.BufferedSource, table: EntailmentTable) {
    // The finally clause closes the source even when a line fails to parse.
    try for (rawLine <- bufferedSource.getLines()) {
      val jsonLine: String = rawLine.trim()
      // Skip blank lines and the bare punctuation of a JSON array spread over lines.
      if (!jsonLine.isEmpty && !jsonLine.equals("[") && !jsonLine.equals("]") && !jsonLine.equals(",")) {
        val scoredIsaExtractionTuples = getIsaExtractionTuples(jsonLine)

        for ((tuple, score) <- scoredIsaExtractionTuples;
             xArg <- tuple.agent;
             yArg <- tuple.relObj) {
          // Every agent is paired with every relation object, so a tuple with two agents and three
          // objects adds six entailments; pairs with an empty string are skipped.
          if (xArg.string.length > 0 && yArg.string.length > 0) {
            logger.trace(s"Adding entailment from ${xArg.string} to ${yArg.string} with score $score")
            table.addEntailment(xArg.string, yArg.string, score)
          }
        }
      }
    } finally bufferedSource.close()
  }

  private def getIsaExtractionTuples(jsonLine: String): Seq[(SimpleOtterExtractionTuple, Double)] = {
    val otterExtractionAst: JsValue = jsonLine.parseJson
    val otterExtraction: OtterExtraction = otterExtractionAst.convertTo[OtterExtraction]
    // The cast and `.get` below rely on the filter having matched a SimpleOtterExtractionTuple
    // with `Some` confidence.
    for (otterExtractionForDefinitionAlt <- otterExtraction.extractions;
         scoredOtterExtractionTuple <- otterExtractionForDefinitionAlt.extractions
         if isIsaExtractionWithConfidence(scoredOtterExtractionTuple))
      yield (scoredOtterExtractionTuple.tuple.asInstanceOf[SimpleOtterExtractionTuple],
          scoredOtterExtractionTuple.confidence.get)
  }

  def isIsaExtractionWithConfidence(tuple: ScoredOtterExtractionTuple): Boolean = tuple match {
    case ScoredOtterExtractionTuple(simpleTuple: SimpleOtterExtractionTuple, _, Some(confidence))
        // The null check keeps `relationType` from being read on a missing relation.
        if simpleTuple.relation != null =>
      simpleTuple.relation.relationType match {
        case Some(rte) if IsA == rte => true
        case _ => false
      }
    case _ => false
  }

  /**
   * Looks up the raw strings, in the same form as the agent and object strings stored during
   * loading.
   */
  def entailment(x: String, y: String): Option[Double] = table.entailmentScore(x, y)
}
