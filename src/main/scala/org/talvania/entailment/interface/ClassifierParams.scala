/*
 * Feature names and per-feature weights for a classifier, serialized as JSON.
 */
package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

case class ClassifierParams(
  features: Seq[String],
  weights: Map[String, Double]
)

object ClassifierParams {
  implicit val jsonFormat = jsonFormat2(ClassifierParams.apply)
}
