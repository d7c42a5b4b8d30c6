package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import com.typesafe.config.Config

class WordnetRelations(config: Config) extends TermRelations
    with Logging with Datastores with CachedLoader {

  /**
   * Lazy, so WordNet is only loaded on first lookup.
   */
  private lazy val wordnet = WordnetUtil.DefaultInstance

  val nonlivingThingSynonyms = Set(
    "nonliving_thing",
    "nonliving_object",
    "non-living_thing",
    "non-living_object",
    "nonliving_things",
    "nonliving_objects",
    "non-living_things",
    "non-living_objects"
  )

  val livingThingSynonyms = Set(
    "living_thing",
    "living_things",
    "living_organism",
    "living_organisms"
  )

  /** Returns a sorted sequence of IsaRelations, which each IsaRelation
    * containing the relation information between two Terms represented by
    * hypernym/synonym. This combines both the synonym and hypernym relations
    * from Wordnet between the two terms. Results are sorted by their score.
    *
    * @param x the first term
    * @param y the second term
    * @param context the context sentence (optional)
    * @return a list of weighted relations, each relation is a subclass of
    * IsaRelation
    */
  override def relations(
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    val xPostag = x.postag
    val yPostag = y.postag
    val xLemmaStr = x.combinedLemma
    val yLemmaStr = y.combinedLemma
    val yTextStr = y.combinedText

    // Matches the raw lowercased text rather than the lemma, so plural spellings must be listed in
    // the synonym sets.
    if (nonlivingThingSynonyms.contains(yTextStr.toLowerCase)) {
      // Nonliving things are looked up as "object"; to improve precision we
      // filter out the "object" relations if WordNet lists "living thing" as
      // hypernym of x as well.
      val objectEntailments = getRelations(xLemmaStr, xPostag, "object", "NN", x, y, context)
      val livingThingEntailments = getRelations(xLemmaStr, xPostag, "living_thing", "Any", x, y, context)
      // Results come back sorted by descending score, so head is the strongest living-thing match;
      // a score of 0.1 or more drops all "object" relations.
      if (livingThingEntailments.isEmpty || livingThingEntailments.head.score < 0.1) objectEntailments else Seq.empty[IsaRelation]
    } else if (livingThingSynonyms.contains(yTextStr.toLowerCase)) {
      getRelations(xLemmaStr, xPostag, "living_thing", "Any", x, y, context)
    } else {
      getRelations(xLemmaStr, xPostag, yLemmaStr, yPostag, x, y, context)
    }

  }

  /** Computes a score to indicate the confidence level of the word being used in the
    * sense of the given relations.
    *
    * The score returned is between 0.0 and 1.0.
    * It is based on the overlap of the context with the glosses of the relations' synsets
    * and their related synsets.
    *
    * @param synonyms the relations to consider
    * @param hypernyms the relations to consider
    * @param context the context sentence (optional)
    * @return the normalization
    */
  private def scoreNormalization(
    synonyms: Seq[Synonym],
    hypernyms: Seq[Hypernym],
    context: Option[Seq[PostaggedToken]]
  ): Double = {
    // If no context is given, we assume a perfect context score of 1.0
    // otherwise, we imply that all senses have no gloss, which is contradictory.
    context match {
      case None => 1.0
      case Some(tokens) => {
        val text = tokens.map { _.string }.mkString(" ")
        val contextOverlap = new LeskOverlap(text)

        // No usable context words behaves as if no context were given, so scores are left
        // unscaled.
        if (contextOverlap.maxPossibleScore == 0) {
          1.0
        } else {
          // Compute context overlap
          val synonymSynsets = synonyms.map { _.synset }
          // Intermediate path synsets are included so their glosses also count toward the overlap.
          val hypernymSynsets = hypernyms.flatMap { h => h.synset +: h.path }
          val allXYRelations = (synonymSynsets ++ hypernymSynsets).distinct
          val expandedXYRelations =
            // Deduplicated so a synset reached from several relations adds its gloss overlap only
            // once.
            allXYRelations.flatMap(wordnet.allRelatedSynsets).distinct
          val overlaps = expandedXYRelations.map { synset =>
            contextOverlap.overlap(synset.gloss)
          }
          val contextScore = overlaps.sum

          // We bias towards 0, i.e. f(0) should be quite small, so that in the absence of
          // contextual clues, we lean towards not using the given relation.
          // A zero score maps to 0, anything else goes through a sigmoid centered at 2.
          val normalization =
            // Sigmoid centered at 2: a context score of 2 gives 0.5, 1 gives about 0.27 and 4
            // about 0.88. With usable context but no gloss overlap, every relation ends up scored
            // 0.
            if (contextScore == 0.0) 0.0 else 1.0 / (1 + math.exp(-(contextScore - 2)))
          normalization
        }
      }
    }
  }

  private def getRelations(
    xStr: String,
    xPostag: String,
    yStr: String,
    yPostag: String,
    x: NGram,
    y: NGram,
    context: Option[Seq[PostaggedToken]]
  ): Seq[IsaRelation] = {
    // Tokens carry the lemma string but keep the caller's postag and x's or y's span start.
    val xToken = PostaggedToken(xPostag, xStr, x.span.start)
    val yToken = PostaggedToken(yPostag, yStr, y.span.start)
    val xSynsets = wordnet.synsets(xToken)
    val ySynsets = wordnet.synsets(yToken)

    // Synonyms
    val xySynonyms = for {
      xSynset <- xSynsets
      ySynset <- ySynsets
      // A shared synset makes a synonym; its weight is the product of both sense weights, e.g. 0.5
      // * 0.4 = 0.2.
      if xSynset.synset.id == ySynset.synset.id
    } yield xSynset.copy(weight = xSynset.weight * ySynset.weight)
    // Hypernyms
    val xHypernyms = wordnet.hypernyms(xToken)
    val xyHypernyms = for {
      ySynset <- ySynsets
      xHypernym <- xHypernyms
      // Hypernym weight comes from x's hypernym alone; the matched y sense weight is not
      // multiplied in.
      if ySynset.synset.id == xHypernym.synset.id
    } yield xHypernym

    val normalization = scoreNormalization(xySynonyms, xyHypernyms, context)

    val synonymRelations = xySynonyms map { s =>
      val score = s.weight * normalization
      SynonymRelation(
        score,
        "[synonym('%s', '%s') = %.3f : %s".format(xStr, yStr, score, s.synset.gloss)
      ): IsaRelation
    }
    val hypernymRelations = xyHypernyms map { h =>
      val pathNames = h.path.map { n => n.name }
      val pathString = pathNames.mkString("(", " < ", ")")
      val gloss = h.synset.gloss
      val score = h.weight * normalization
      val description =
        "[hyponym('%s', '%s') = %.3f] via %s : %s".format(
          xToken.string,
          yToken.string,
          score,
          pathString,
          gloss
        )
      HypernymRelation(score, pathNames, description): IsaRelation
    }

    (synonymRelations ++ hypernymRelations) sortBy { sr => -sr.score }
  }

}
