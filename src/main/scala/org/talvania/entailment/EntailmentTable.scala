package org.talvania.entailment

import scala.collection.mutable.HashMap

/** This class encapsulates an entailment table (TextRules for now)
  */
class EntailmentTable {
  val relations = HashMap[Symbol, Double]()

  /** add an entailment score to the table. If there was an entry for a given entailment
    * the maximum of the existing and the given score is taken.
    */
  def addEntailment(tag: String, x: String, y: String, score: Double): Unit = {
    // Lowercasing and replacing spaces makes "Big Dog" and "big_dog" one key; entailmentScore must
    // format the same way.
    val xFormatted = x.toLowerCase.replace(" ", "_")
    val yFormatted = y.toLowerCase.replace(" ", "_")
    val symbol = Symbol(tag + "|||" + xFormatted + "|||" + yFormatted)
    // A missing entry counts as 0.0, so a first negative score is stored as 0.0; adding -0.5 to an
    // empty table stores 0.0.
    val currScore = relations.get(symbol).getOrElse(0.0)
    relations(symbol) = { math.max(currScore, score) }
  }

  def addEntailment(x: String, y: String, score: Double): Unit = {
    addEntailment("X", x, y, score)
  }

  /** get the score as it is. Returns None if the score is not present. */
  def entailmentScore(tag: String, x: String, y: String): Option[Double] = {
    val xFormatted = x.toLowerCase.replace(" ", "_")
    val yFormatted = y.toLowerCase.replace(" ", "_")
    val symbol = Symbol(tag + "|||" + xFormatted + "|||" + yFormatted)
    relations.get(symbol)
  }

  def entailmentScore(x: String, y: String): Option[Double] = {
    entailmentScore("X", x, y)
  }
}
