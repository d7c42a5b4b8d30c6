/*
 * Scores how similar two n-grams are as the cosine of their word2vec vectors. The model is read
 * lazily from the private datastore, using the group, name and version under "word2vec.model" in
 * the config.
 */
package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.datastore.{ Datastore, Datastores }
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core._

import com.medallia.word2vec.Searcher.UnknownWordException
import com.medallia.word2vec.Word2VecModel
import com.typesafe.config.Config

import java.io.File
import scala.collection.JavaConverters._

class Word2VecMedalliaRelations(config: Config) extends TermRelations with Logging
    with Datastores with CachedLoader {

  /**
   * The model file is read the first time relations runs, so that call pays the loading cost.
   */
  lazy private val word2vecSearcher = {
    val modelConfig = config.getConfig("word2vec.model")
    val modelPath = Datastore("private").filePath(
      modelConfig.getString("group"),
      modelConfig.getString("name"),
      modelConfig.getInt("version")
    )
    val modelFile = new File(modelPath.toString())
    logger.debug("Loading word2vec embedding from bin file")
    val model = Word2VecModel.fromBinFile(modelFile)
    model.forSearch()
  }

  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] =
    try {
      val vectorX: Vector[Double] =
        // Float components become doubles to suit Word2VecUtils.cosine.
        word2vecSearcher.getRawVector(x.combinedLemma).asScala.map(_.toDouble).toVector
      val vectorY: Vector[Double] =
        word2vecSearcher.getRawVector(y.combinedLemma).asScala.map(_.toDouble).toVector
      Seq(SimilarityRelation(Word2VecUtils.cosine(vectorX, vectorY),
        Entailer.makeStockDesc(x, y, "word2vec-medallia")))
    } catch {
      // If the model does not know either combined lemma, no relation is returned, not a zero
      // score.
      case _: UnknownWordException => Seq.empty
    }
}
