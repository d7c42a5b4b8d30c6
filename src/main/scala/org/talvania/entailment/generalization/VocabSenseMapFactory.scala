/*
 * Builds a map from (word, POS tag) pairs to sense strings, read from a vocabulary CSV that config
 * locates. The CSV is found either in a versioned datastore folder or as a classpath resource
 * copied to a temp file.
 */
package org.talvania.entailment.generalization

import org.talvania.common.Config._
import org.talvania.common.{ Logging, Resource }
import org.talvania.datastore.Datastore

import au.com.bytecode.opencsv.CSVReader
import com.typesafe.config.Config

import java.io.{ BufferedReader, File, FileReader }
import java.nio.file.{ Files, StandardCopyOption }

import scala.collection.JavaConverters._

object VocabSenseMapFactory extends Logging {
  def makeVocabSenseMap(rootConfig: Config): Map[(String, String), List[String]] = {
    val tgConfig = rootConfig[Config]("textualGeneralization")
    val vocabFile = loadLookupResource(tgConfig).get
    val vocabReader = new CSVReader(new BufferedReader(new FileReader(vocabFile)))
    logger.debug("Loading TG vocab")
    // finally closes the reader even when readAll throws.
    val vocabFileContents = try vocabReader.readAll().asScala.toList finally vocabReader.close()
    // Skip the header row; each sense is keyed both by its own POS and by "Any".
    val senseMap: Map[(String, String), List[String]] =
      // Column 0 is the word, 2 the POS code, 6 the sense. For example, row "run,_,v,_,_,_,s1"
      // yields keys (run,VB) and (run,Any).
      vocabFileContents.drop(1).flatMap { line =>
        val word = line(0)
        val pos = vocabListPos2Ai2Pos(line(2))
        val sense = line(6)
        Seq(((word, pos), sense), ((word, "Any"), sense))
      }.groupBy(_._1).mapValues(_.map(_._2))
    senseMap
  }

  /**
   * Any other code throws MatchError. "NIL" and "Any" rows key the same sense twice under
   * (word,"Any").
   */
  private def vocabListPos2Ai2Pos(input: String): String = {
    input match {
      case "adj" => "JJ"
      case "n" => "NN"
      case "v" => "VB"
      case "r" => "RB"
      case "Any" => "Any"
      case "NIL" => "Any"
    }
  }

  def loadLookupResource(resource: Config): Option[File] = {
    // A missing "type" key gives None, which the .get in makeVocabSenseMap turns into an
    // exception. An unlisted type throws MatchError.
    resource.get[String]("type").map {
      case "datastore" =>
        val folder = Datastore("public").directoryPath(
          resource[String]("group"),
          resource[String]("directory"),
          resource[Int]("version")
        )
        val overrideFileName = resource[String]("fileName")
        folder.resolve(overrideFileName).toFile

      case "resource" =>
        val resourcePath = resource[String]("resourcePath")
        // A resource may lie inside a jar, where it is no file of its own, so it is copied to one.
        val file = Files.createTempFile("lookup", ".csv")
        // The copy is deleted when the JVM exits.
        file.toFile.deleteOnExit()
        Resource.using(getClass.getClassLoader.getResourceAsStream(resourcePath)) { input =>
          Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING)
        }
        file.toFile
    }
  }

}
