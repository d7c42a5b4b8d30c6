/*
 * Models the kinds of is-a relation between tokens as a sealed trait with five case classes, each
 * with a description and a score, and serializes them polymorphically. Writing delegates to the
 * concrete class's own format and then adds a name field; reading inspects that field to pick the
 * concrete format. NoRelation has a fixed score of zero and a hand-written format holding only its
 * description. duplicate lets callers change score or description without knowing the concrete
 * class.
 */
package org.talvania.entailment.interface

import spray.json._
import spray.json.DefaultJsonProtocol._

/** A json format for IsaRelation case classes.  Since spray-json
  * doesn't support serialization for class inheritance, this class
  * fakes it by adding a field '$$$relationName' to the json object
  * containing a name for the class, on serialization, and using it
  * to choose the format on deserialization.
  */
object IsaRelation {
  /**
   * These subtype formats must be in implicit scope for toJson and convertTo inside the
   * polymorphic format below.
   */
  implicit val classifierFormat = ClassifierResultRelation.jsonFormat
  implicit val hypernymFormat = HypernymRelation.jsonFormat
  implicit val noRelationFormat = NoRelation.jsonFormat
  implicit val similarityFormat = SimilarityRelation.jsonFormat
  implicit val synonymFormat = SynonymRelation.jsonFormat

  implicit val jsonFormat = new RootJsonFormat[IsaRelation] {
    // Key added to every written object; the string is a plain literal, so the key holds three
    // dollar signs.
    val nameField = "$$$relationName"

    val classifierResultName = "ClassifierResult"
    val hypernymName = "Hypernym"
    val noRelationName = "NoRelation"
    val similarityName = "Similarity"
    val synonymName = "Synonym"

    // Example: SynonymRelation(0.8, "d") becomes
    // {"score":0.8,"description":"d","$$$relationName":"Synonym"}; NoRelation writes only
    // description plus the name.
    override def write(relation: IsaRelation) = {
      relation match {
        case res: HypernymRelation =>
          JsObject(res.toJson.asJsObject.fields + (nameField -> JsString(hypernymName)))
        case res: NoRelation =>
          JsObject(res.toJson.asJsObject.fields + (nameField -> JsString(noRelationName)))
        case res: SimilarityRelation =>
          JsObject(res.toJson.asJsObject.fields + (nameField -> JsString(similarityName)))
        case res: SynonymRelation =>
          JsObject(res.toJson.asJsObject.fields + (nameField -> JsString(synonymName)))
        case res: ClassifierResultRelation =>
          JsObject(res.toJson.asJsObject.fields + (nameField -> JsString(classifierResultName)))
      }
    }
    // The concrete formats ignore extra fields, including the name field itself; a missing or
    // unknown name matches no case and throws MatchError.
    override def read(value: JsValue): IsaRelation = {
      value.asJsObject.getFields(nameField) match {
        case Seq(JsString(`classifierResultName`)) => value.convertTo[ClassifierResultRelation]
        case Seq(JsString(`hypernymName`)) => value.convertTo[HypernymRelation]
        case Seq(JsString(`noRelationName`)) => value.convertTo[NoRelation]
        case Seq(JsString(`similarityName`)) => value.convertTo[SimilarityRelation]
        case Seq(JsString(`synonymName`)) => value.convertTo[SynonymRelation]
      }
    }
  }
}

sealed trait IsaRelation {
  def score: Double
  def description: String

  /**
   * Defaults refer to the current values, so duplicate(score = 0.5) keeps the description; each
   * implementation copies, keeping any other fields such as path.
   */
  def duplicate(
    score: Double = score,
    description: String = description
  ): IsaRelation
}

case class SynonymRelation(
    score: Double,
    description: String
) extends IsaRelation {
  override def duplicate(
    score: Double,
    description: String
  ): IsaRelation = copy(score = score, description = description)
}

object SynonymRelation {
  implicit val jsonFormat = jsonFormat2(SynonymRelation.apply)
}

case class HypernymRelation(
    score: Double,
    path: Seq[String],
    description: String
) extends IsaRelation {
  override def duplicate(
    score: Double,
    description: String
  ): IsaRelation = copy(score = score, description = description)
}

object HypernymRelation {
  implicit val jsonFormat = jsonFormat3(HypernymRelation.apply)
}

case class SimilarityRelation(
    score: Double,
    description: String
) extends IsaRelation {
  override def duplicate(
    score: Double,
    description: String
  ): IsaRelation = copy(score = score, description = description)
}

object SimilarityRelation {
  implicit val jsonFormat = jsonFormat2(SimilarityRelation.apply)
}

case class NoRelation(
    description: String
) extends IsaRelation {
  /**
   * Fixed at zero and not part of the JSON, so duplicate discards any score passed in and a round
   * trip always yields zero.
   */
  val score = 0.0
  override def duplicate(
    score: Double,
    description: String
  ): IsaRelation = copy(description = description)
}

object NoRelation {
  implicit val jsonFormat = new RootJsonFormat[NoRelation] {
    override def write(noRelation: NoRelation) = {
      JsObject(
        "description" -> JsString(noRelation.description)
      )
    }
    override def read(value: JsValue): NoRelation = {
      // Throws NoSuchElementException if description is missing, or ClassCastException if it is
      // not a string.
      NoRelation(
        value.asJsObject.fields("description").asInstanceOf[JsString].value
      )
    }
  }
}

case class ClassifierResultRelation(
    score: Double,
    description: String,
    classifierParams: ClassifierParams,
    featureVector: FeatureVector
) extends IsaRelation {
  override def duplicate(
    score: Double,
    description: String
  ): IsaRelation = copy(score = score, description = description)
}

object ClassifierResultRelation {
  implicit val jsonFormat = jsonFormat4(ClassifierResultRelation.apply)
}
