/*
 * Builds a table of crowd-annotated entailment pairs from CSV resources and answers relation
 * queries against it. The lazy annotatedPairs map reads each resource file, scores the verdict
 * column, and derives a POS tag from two sense columns. Each row is keyed under both its tag and
 * "Any", and the highest-scoring entry is kept per key. relations rejects conflicting tags and
 * defers to the inherited lookup. It only answers when both lemmas appear in vocabSenseMap under
 * the chosen tag.
 */
package org.talvania.entailment.generalization

import org.talvania.common.Config._
import org.talvania.entailment._
import org.talvania.entailment.interface.IsaRelation
import org.talvania.entailment.interface.NoRelation
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config

import au.com.bytecode.opencsv.CSVReader

import java.io.BufferedReader
import java.io.FileReader

import scala.collection.JavaConverters._

class TurkAnnotatedRelation(
    config: Config,
    vocabSenseMap: Map[(String, String), List[String]]
) extends ManualOverrideRelation(config) {

  override lazy val annotatedPairs: Map[(String, String, String), (Double, String)] = {
    logger.debug("Loading TG positive entailment pairs")

    val lookupConfig = config[Config]("turkAnnotated")
    val resources = lookupConfig.getConfigList("resources").asScala.flatMap { resource =>
      VocabSenseMapFactory.loadLookupResource(resource)
    }
    resources.flatMap { lookupTableFile =>
      val posPairReader = new CSVReader(new BufferedReader(new FileReader(lookupTableFile)))
      val posPairFileContents: List[Array[String]] =
        try posPairReader.readAll().asScala.toList finally posPairReader.close()
      // Skip the header row; each row yields a POS-specific and an "Any" entry
      val resourceWordPairMap = posPairFileContents.drop(1).flatMap { line =>
        val T = line(0)
        val H = line(1)
        // "YES" scores 1.0, "?" scores 0.5, and any other verdict, including an empty cell, scores
        // 0.0.
        val verdictScore = line(8) match {
          case "YES" => 1.0
          case "?" => 0.5
          case _ => 0.0
        }
        val Tdefinition = line(11)
        val posTag = wordnetSensePair2Pos(line(9), line(10))
        Seq(((T, H, posTag), (verdictScore, Tdefinition)), ((T, H, "Any"), (verdictScore, Tdefinition)))
      }
      resourceWordPairMap
    }.groupBy(_._1).mapValues { listOfScores =>
      // For a given T, H pair if multiple POS mapping exists, pick the mapping which has the maximum entailment score
      listOfScores.maxBy(_._2._1)._2
    }
  }

  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    // Two concrete but different tags cannot name the same sense, so nothing is returned.
    if (x.postag != "Any" && y.postag != "Any" && x.postag != y.postag) {
      Seq.empty
    } else {
      val xRoot = x.combinedLemma
      val yRoot = y.combinedLemma
      val pos = WordnetUtil.getMostSpecificPosTag(x.postag, y.postag)
      val lookupResults = super.relations(x, y, context)
      (vocabSenseMap.get(xRoot, pos), vocabSenseMap.get(yRoot, pos)) match {
        case (Some(xSenses), Some(ySenses)) =>
          if (lookupResults.nonEmpty) lookupResults
          else Seq(NoRelation(s"No relation between $xRoot and $yRoot"))
        case _ => Seq.empty
      }
    }
  }

  protected def wordnetSense2Pos(input: String): String = {
    val senseSplit = input.split("_")
    // Reads the first letter of the last underscore-separated segment, so "x_n" gives "NN". Only
    // n, v, r, a and s are mapped.
    senseSplit(senseSplit.length - 1).charAt(0) match {
      case 'n' => "NN"
      case 'v' => "VB"
      case 'r' => "RB"
      case 'a' => "JJ"
      case 's' => "JJ"
    }
  }

  protected def wordnetSensePair2Pos(sense1: String, sense2: String): String = {
    val s1 = sense1 match {
      case "other" => "NIL"
      case s => s
    }
    val s2 = sense2 match {
      case "other" => "NIL"
      case s => s
    }

    (s1, s2) match {
      case ("NIL", "NIL") => "Any"
      case ("NIL", sense) => wordnetSense2Pos(sense)
      case (sense, _) => wordnetSense2Pos(sense)
    }
  }
}
