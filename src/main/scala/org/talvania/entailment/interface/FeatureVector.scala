/*
 * A map from feature name to value, serialized as JSON.
 */
package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

case class FeatureVector(
  weights: Map[String, Double]
)

object FeatureVector {
  implicit val jsonFormat = jsonFormat1(FeatureVector.apply)
}
