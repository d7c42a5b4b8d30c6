// Stand-in for the maker's org.talvania.extraction.api.definition: the Otter extraction types
// that the entailment service reads, one JSON OtterExtraction a line, with spray-json formats.
// A line looks like {"extractions": [{"extractions": [{"tuple": {"agent": [{"string": "dog"}],
// "relation": {"string": "is a", "relationType": "IsA"}, "relObj": [{"string": "animal"}]},
// "extractor": "manual", "confidence": 0.9}]}]}
package org.talvania.extraction.api.definition

import spray.json._
import spray.json.DefaultJsonProtocol._

object RelationTypeEnum extends Enumeration {
  val IsA, HasPart = Value

  implicit val jsonFormat: JsonFormat[Value] = new JsonFormat[Value] {
    def write(value: Value) = JsString(value.toString)
    def read(json: JsValue): Value = json match {
      case JsString(name) => withName(name)
      case _ => deserializationError(s"${json.compactPrint} is not a relation type")
    }
  }
}

case class OtterArgument(string: String)
object OtterArgument { implicit val jsonFormat = jsonFormat1(OtterArgument.apply) }

case class OtterRelation(string: String, relationType: Option[RelationTypeEnum.Value])
object OtterRelation { implicit val jsonFormat = jsonFormat2(OtterRelation.apply) }

case class SimpleOtterExtractionTuple(agent: Seq[OtterArgument], relation: OtterRelation,
  relObj: Seq[OtterArgument])
object SimpleOtterExtractionTuple { implicit val jsonFormat = jsonFormat3(SimpleOtterExtractionTuple.apply) }

case class ScoredOtterExtractionTuple(tuple: SimpleOtterExtractionTuple, extractor: String,
  confidence: Option[Double])
object ScoredOtterExtractionTuple { implicit val jsonFormat = jsonFormat3(ScoredOtterExtractionTuple.apply) }

/** The extractions of one alternative reading of a definition. */
case class OtterExtractionForDefinitionAlt(extractions: Seq[ScoredOtterExtractionTuple])
object OtterExtractionForDefinitionAlt { implicit val jsonFormat = jsonFormat1(OtterExtractionForDefinitionAlt.apply) }

case class OtterExtraction(extractions: Seq[OtterExtractionForDefinitionAlt])
object OtterExtraction { implicit val jsonFormat = jsonFormat1(OtterExtraction.apply) }
