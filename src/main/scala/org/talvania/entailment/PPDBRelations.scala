package org.talvania.entailment

import org.talvania.common.{ Logging, Resource }
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config

import scala.io.Source

import java.io.File

// This class is used for querying the entailments from ppdb.
class PPDBRelations(config: Config) extends TermRelations with Logging with Datastores {

  val ppdbFilePath = publicFile("ppdb.xl.txt", 1).toString
  // The table is only read from disk on first use.
  private lazy val ppdb = {
    loadPPDB(ppdbFilePath)
  }

  // POS tag is ignored. Using this as a placeholder when querying.
  val anyPos: String = "Any"

  override def relations(
    _x: NGram,
    _y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    val x = _x.combinedText
    val y = _y.combinedText
    // Lookup uses the exact combined text of both n-grams, always under anyPos, because every
    // entry was stored under that tag.
    val score: Option[Double] = ppdb.entailmentScore(anyPos, x, y)
    // Logging for debug purposes.
    score match {
      case Some(score) => {
        logger.trace(s"PPDB CHECK: aligning $x and $y with score $score")
        Seq(SynonymRelation(score, "[PPDB ('%s', '%s') = %s}]".format(x, y, score)))
      }
      // A pair missing from the table yields no relation, not a zero-score one.
      case None => Nil
    }
  }

  private def loadPPDB(path: String): EntailmentTable = {
    // Read the variants (entailments) from a text file into a data structure.
    val variantsFile = new File(path)
    if (variantsFile.exists) {
      val table = new EntailmentTable()
      Resource.using(Source.fromFile(variantsFile, "UTF-8")) { input =>
        val lines = input.getLines()
        for (line <- lines) {
          val elems = line.split("\t").toList
          elems match {
            // Only lines with exactly four tab-separated fields are kept. The first field is
            // ignored and other lines are skipped. A non-numeric score throws and aborts the whole
            // load.
            case List(_, x, y, score) =>
              table.addEntailment(anyPos, x, y, score.toDouble)
            case _ =>
          }
        }
      }
      table
    } else {
      // Since ppdb is lazy, this surfaces on the first relations call, not at construction.
      throw new IllegalArgumentException(s"ppdb file at $path not found")
    }
  }

}
