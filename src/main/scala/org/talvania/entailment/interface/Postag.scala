package org.talvania.entailment.interface

/** An aggregation of an enumeration of possible Postag */
object Postag {

  /**
   * A plain string, so it compares directly with token postag strings.
   */
  val Any = "Any"

}
