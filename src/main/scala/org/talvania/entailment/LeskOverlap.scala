package org.talvania.entailment

import org.talvania.nlpstack.lemmatize.MorphaStemmer

/** Simplified Lesk overlap of a context text with glosses: the number of distinct content words
  * (lemmatized, stop words left out) of the context that a gloss also holds.
  *
  * @param context the context text
  */
class LeskOverlap(context: String) {
  private val contextWords = LeskOverlap.contentWords(context)

  /** The largest overlap any gloss can reach; 0 when the context holds no content word. */
  val maxPossibleScore: Int = contextWords.size

  def overlap(gloss: String): Int = (LeskOverlap.contentWords(gloss) intersect contextWords).size
}

object LeskOverlap {
  private val stopWords = Set("a", "an", "the", "and", "or", "but", "not", "no", "of", "in", "on",
    "at", "to", "for", "from", "by", "with", "as", "into", "about", "than", "that", "this", "these",
    "those", "it", "its", "he", "she", "they", "we", "you", "i", "his", "her", "their", "our",
    "your", "be", "have", "do", "there", "which", "who", "what", "when", "where", "how", "some",
    "any", "all", "each", "one", "such", "so", "very", "can", "will", "would", "may")

  private def contentWords(text: String): Set[String] =
    text.toLowerCase.split("[^a-z]+").toSet
      .map { word: String => MorphaStemmer.lemmatize(word) }
      .filter(word => word.length > 1 && !stopWords.contains(word))
}
