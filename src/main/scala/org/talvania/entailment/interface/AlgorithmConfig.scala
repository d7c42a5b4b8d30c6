package org.talvania.entailment.interface

import spray.json.DefaultJsonProtocol._

/** Data needed to configure a single entailment algorithm */
case class AlgorithmConfig(
  name: String,
  normType: String,
  normConstant: Double,
  weight: Double,
  threshold: Double
)

/**
 * All five fields are required in JSON, because none is an Option.
 */
object AlgorithmConfig {
  implicit val jsonFormat = jsonFormat5(AlgorithmConfig.apply)
}
