// Stand-in for the NICT WordNet SQLite database that WS4J reads through jawjaw, which no
// registry serves: this tool builds a database of the schema that jawjaw's queries read (English
// rows only) from the WordNet 3.0 of the public datastore, through JWI. The build runs it after
// compiling, into target/classes, where /jawjaw.conf names it; an existing database is kept.
package stubs

import edu.mit.jwi.Dictionary
import edu.mit.jwi.item.{ ISynsetID, POS }
import org.talvania.datastore.Datastores

import java.io.File
import java.sql.DriverManager
import scala.collection.JavaConverters._

/**
 * Writes into a .part file beside the target and renames it only after the single commit, so an
 * interrupted run leaves no database for the exists check to keep. For each part of speech it
 * batches word and sense rows from the index words, then synset, gloss and link rows, and runs
 * those batches before the next part of speech. Pointers without a jawjaw name are dropped, and
 * repeated links within a synset are removed.
 */
object NictWordnetDatabase extends Datastores {
  /** jawjaw's link names, by the symbol of JWI's pointer. */
  private val links = Map("@" -> "hype", "@i" -> "inst", "~" -> "hypo", "~i" -> "hasi",
    "#m" -> "hmem", "#s" -> "hsub", "#p" -> "hprt", "%m" -> "mmem", "%s" -> "msub", "%p" -> "mprt",
    "=" -> "attr", "*" -> "enta", ">" -> "caus", "^" -> "also", "&" -> "sim", ";c" -> "dmnc",
    ";r" -> "dmnr", ";u" -> "dmnu", "-c" -> "dmtc", "-r" -> "dmtr", "-u" -> "dmtu", "!" -> "ants")

  private val tables = Seq(
    "word (wordid INTEGER, lang TEXT, lemma TEXT, pron TEXT, pos TEXT)",
    "sense (synset TEXT, wordid INTEGER, lang TEXT, rank INTEGER, lexid INTEGER, freq INTEGER, src TEXT)",
    "synset (synset TEXT, pos TEXT, name TEXT, src TEXT)",
    "synlink (synset1 TEXT, synset2 TEXT, link TEXT, src TEXT)",
    "synset_def (synset TEXT, lang TEXT, def TEXT, sid INTEGER)")

  private def id(synsetId: ISynsetID): String = f"${synsetId.getOffset}%08d-${synsetId.getPOS.getTag}"

  def main(args: Array[String]): Unit = {
    val target = new File(args(0))
    if (target.exists) return
    target.getParentFile.mkdirs()
    val partial = new File(target.getPath + ".part")
    partial.delete()
    val dictionary = new Dictionary(publicDirectory("wordnet3.0", 1).resolve("dict").toFile)
    dictionary.open()
    val connection = DriverManager.getConnection(s"jdbc:sqlite:${partial.getPath}")
    connection.setAutoCommit(false)
    val statement = connection.createStatement()
    tables.foreach(table => statement.execute(s"CREATE TABLE $table"))
    def insert(table: String, columns: Int) =
      connection.prepareStatement(s"INSERT INTO $table VALUES (${Seq.fill(columns)("?").mkString(",")})")
    val (word, sense, synset, synlink, synsetDef) =
      (insert("word", 5), insert("sense", 7), insert("synset", 4), insert("synlink", 4), insert("synset_def", 4))
    def add(row: java.sql.PreparedStatement, values: Any*): Unit = {
      values.zipWithIndex.foreach { case (value, i) => row.setObject(i + 1, value) }
      row.addBatch()
    }

    var wordId = 0
    for (pos <- POS.values) {
      for (indexWord <- dictionary.getIndexWordIterator(pos).asScala) {
        wordId += 1
        add(word, wordId, "eng", indexWord.getLemma, null, pos.getTag.toString)
        for ((wordID, rank) <- indexWord.getWordIDs.asScala.zipWithIndex) {
          val jwiWord = dictionary.getWord(wordID)
          val entry = dictionary.getSenseEntry(jwiWord.getSenseKey)
          add(sense, id(wordID.getSynsetID), wordId, "eng", rank + 1, jwiWord.getLexicalID,
            if (entry == null) 0 else entry.getTagCount, "eng30")
        }
      }
      for (jwiSynset <- dictionary.getSynsetIterator(pos).asScala) {
        val synsetId = id(jwiSynset.getID)
        add(synset, synsetId, pos.getTag.toString, jwiSynset.getWords.get(0).getLemma, "eng30")
        add(synsetDef, synsetId, "eng", jwiSynset.getGloss.takeWhile(_ != '"').trim.stripSuffix(";"), 0)
        val lexicalLinks = jwiSynset.getWords.asScala.flatMap(_.getRelatedMap.asScala.toSeq.map {
          case (pointer, words) => (pointer, words.asScala.map(_.getSynsetID))
        })
        val semanticLinks = jwiSynset.getRelatedMap.asScala.toSeq.map {
          case (pointer, synsets) => (pointer, synsets.asScala)
        }
        val synsetLinks = for {
          (pointer, related) <- semanticLinks ++ lexicalLinks
          link <- links.get(pointer.getSymbol).toSeq
          relatedId <- related
        } yield (id(relatedId), link)
        synsetLinks.distinct.foreach { case (relatedId, link) => add(synlink, synsetId, relatedId, link, "eng30") }
      }
      Seq(word, sense, synset, synlink, synsetDef).foreach(_.executeBatch())
    }
    connection.commit()
    connection.close()
    dictionary.close()
    partial.renameTo(target)
  }
}
