/*
 * Computes cosine similarity of two equal-length vectors: their dot product divided by the product
 * of their Euclidean magnitudes.
 */
package org.talvania.entailment

object Word2VecUtils {
  def cosine(vec1: IndexedSeq[Double], vec2: IndexedSeq[Double]): Double = {
    // Throws IllegalArgumentException if the lengths differ.
    require(vec1.length == vec2.length)
    var dot: Double = 0d
    for (i <- 0 until vec1.length) {
      dot += vec1(i) * vec2(i)
    }

    val denominator = magnitude(vec1) * magnitude(vec2)
    // A zero vector on either side throws instead of returning NaN, e.g. cosine((1,0),(0,0)).
    if (denominator == 0) throw new ArithmeticException("Cannot divide by length of zero vector")
    else dot / denominator
  }

  def magnitude(vec: IndexedSeq[Double]): Double = {
    math.sqrt(vec.map(f => f * f).sum)
  }

}
