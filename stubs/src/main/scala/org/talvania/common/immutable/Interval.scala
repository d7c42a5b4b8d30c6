// Stand-in for the maker's org.talvania.common.immutable.Interval: a span of token indices,
// start inclusive and end exclusive.
package org.talvania.common.immutable

case class Interval(start: Int, end: Int) {
  def length: Int = end - start
  def intersects(that: Interval): Boolean = start < that.end && that.start < end
}

object Interval {
  def singleton(i: Int): Interval = Interval(i, i + 1)
  /** The smallest interval that covers all of the given ones. */
  def union(intervals: Seq[Interval]): Interval =
    Interval(intervals.map(_.start).min, intervals.map(_.end).max)
}
