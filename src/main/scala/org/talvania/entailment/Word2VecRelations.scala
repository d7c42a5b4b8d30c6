package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.common.Resource
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface.SimilarityRelation
import org.talvania.entailment.interface.IsaRelation
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config

import java.io.File
import scala.io.Source

/** TermRelations implementation based on vector similarity of words in the word2vec model.
  */
class Word2VecRelations(config: Config) extends TermRelations with Logging with Datastores with CachedLoader {

  val vectorsFilePath = publicFile("scienceVectors.txt", 1).toString

  /**
   * Read on first use, not at construction; loadCached is keyed by the file path.
   */
  lazy private val vocab: Map[String, Vector[Double]] = loadCached(vectorsFilePath)(loadVocab)

  private def loadVocab(path: String): Map[String, Vector[Double]] = {
    val modelFile = new File(path)
    if (!modelFile.exists())
      throw new IllegalArgumentException(s"word2vec model file at $path not found")

    logger.info(s"Reading word2vec model from $path")
    var vocab = Map.empty[String, Vector[Double]]

    // ISO-8859-1 maps every byte to a character, so decoding never fails on arbitrary bytes.
    Resource.using(Source.fromFile(modelFile, "ISO-8859-1").bufferedReader) { reader =>
      // Header line: "<vocabulary size> <dimensions>"
      val header = reader.readLine()
      val (vocabSize, dimensions) = header.split(" ") match {
        case Array(x, y) => (x.toInt, y.toInt)
        case _ => throw new IllegalArgumentException(s"Invalid header line $header")
      }

      // Reads exactly vocabSize lines after the header; any later lines are ignored.
      for (lineNum <- 0 until vocabSize) {
        val line = reader.readLine().split(" ")
        line match {
          // The fields after the term must number exactly `dimensions`; with header "100 3", a
          // line must look like "cat 0.1 0.2 0.3".
          case Array(term, values @ _*) =>
            require(
              values.size == dimensions,
              s"Wrong number of fields in line ${line.mkString(" ")} in $path"
            )
            // If a term appears twice, the later vector replaces the earlier one.
            vocab += (term -> values.map(_.toDouble).toVector)
          case _ => throw new IllegalArgumentException(
            s"Malformed line ${line.mkString(" ")} in $path"
          )
        }
      }
    }
    vocab
  }

  /** Computes word2vec similarity for a pair of terms that are both unigrams.
    * We have a single relation type SimilarityRelation, that is returned
    * for all word pairs regardless of the actual similarity value (similarity value
    * itself is a parameter of the relation and can be used by the solver).
    */
  override def relations(x: NGram, y: NGram, context: Option[Seq[PostaggedToken]]) = {
    if (x.n == 1 && y.n == 1) {
      val xToken = x.tokens.head
      val yToken = y.tokens.head
      (vocab.get(xToken.lemma), vocab.get(yToken.lemma)) match {
        case (Some(xVector), Some(yVector)) =>
          val distance = Word2VecUtils.cosine(xVector, yVector)
          Seq(
            new SimilarityRelation(
              distance,
              f"[word2vecSimilarity('${xToken.lemma}', '${yToken.lemma}') = $distance%.3f]"
            )
          )
        case _ => Seq.empty[IsaRelation]
      }
    } else {
      Seq.empty[IsaRelation]
    }
  }
}
