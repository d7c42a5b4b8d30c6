package org.talvania.entailment

import edu.mit.jwi.Dictionary
import edu.mit.jwi.item.{ SenseKey, POS, Pointer, ISynsetID, IWord, ISynset, ISenseKey }
import edu.mit.jwi.item.SynsetID
import edu.mit.jwi.item.LexFile
import org.talvania.common.Logging
import org.talvania.datastore.Datastores
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import scala.collection.JavaConverters._
import scala.collection.mutable

import java.io.File

object WordnetPostag {
  val Noun: String = POS.NOUN.name
  val Verb: String = POS.VERB.name
  val Adjective: String = POS.ADJECTIVE.name
  val Adverb: String = POS.ADVERB.name
  val None: String = "None"
  val Any: String = interface.Postag.Any
  val AllPostags = Seq(Noun, Verb, Adjective, Adverb, None, Any)
  val RealPostags = Seq(Noun, Verb, Adjective, Adverb)

  def apply(postag: String): String = {
    // Prefix matching folds Penn tags such as NNS or VBD into the four WordNet classes. Unknown
    // tags become None.
    if (postag startsWith "NN") Noun
    else if (postag startsWith "VB") Verb
    else if (postag startsWith "JJ") Adjective
    else if (postag startsWith "RB") Adverb
    else if (AllPostags contains postag) postag
    else None
  }
}

case class WordnetTerm(text: String, postag: String) {
  // Throws IllegalArgumentException for any postag outside AllPostags.
  require(WordnetPostag.AllPostags contains postag)
}
object WordnetTerm {
  def fromToken(token: PostaggedToken): WordnetTerm =
    WordnetTerm(token.string.toLowerCase, WordnetPostag(token.postag))
}

/** Wraps a JWI synset with a name (as we allow many names to a synset). */
class NamedSynset(val jwiSynset: ISynset, val name: String) {
  def id: ISynsetID = jwiSynset.getID()

  lazy val gloss: String = {
    val g = jwiSynset.getGloss()
    // Drops everything from the first double quote on, keeping just the definition part of the
    // gloss.
    g.takeWhile(_ != '"')
  }
}

/** WeightedSynset associates a weight with a particular synset, e.g. a synonym
  * or hypernym.
  */
sealed trait WeightedSynset {
  def synset: NamedSynset
  def weight: Double
}

case class Synonym(synset: NamedSynset, weight: Double) extends WeightedSynset

case class Hypernym(synset: NamedSynset, weight: Double, path: Seq[NamedSynset]) extends WeightedSynset

/** A collection of utility methods for accessing the WordNet database. */
class WordnetUtil(wordnetHome: String) extends Logging {

  /** All NamedSynsets by id. Populated while building the synonyms table. */
  val allSynsets: mutable.Map[ISynsetID, NamedSynset] = mutable.LinkedHashMap[ISynsetID, NamedSynset]()

  /** Hypernym paths by synset id. Populated by synsetHypernyms(). */
  val allHypernymPaths: mutable.Map[ISynsetID, Seq[SynsetPath]] =
    mutable.LinkedHashMap[ISynsetID, Seq[SynsetPath]]()

  type SynsetPath = Seq[NamedSynset]

  val dictionaryDir = new File(wordnetHome, "dict")

  if (!dictionaryDir.exists)
    throw new IllegalArgumentException(s"wordnetHome at $wordnetHome not found")

  private val dictionary = new Dictionary(dictionaryDir)
  if (!dictionary.open)
    throw new IllegalArgumentException(
      s"Failed to open wordnet dictionary at $wordnetHome")

  // Top-level synsets that are never followed as hypernyms.
  private val hypernymBlacklist = Set(
    ("entity", POS.NOUN, 1),
    ("physical entity", POS.NOUN, 1),
    ("abstract entity", POS.NOUN, 1)
  ).map { wnEntry =>
      val (term, pos, senseNumber) = wnEntry
      // Sense numbers are 1-based while the word id list is 0-based.
      dictionary.getIndexWord(term, pos).getWordIDs.get(senseNumber - 1).getSynsetID
    }

  type RelatedSynsets[T <: WeightedSynset] =
    mutable.LinkedHashMap[ISynsetID, T]

  object RelatedSynsets {
    def empty[T <: WeightedSynset]: RelatedSynsets[T] = apply[T](Nil)
    def apply[T <: WeightedSynset](vals: Iterable[(ISynsetID, T)]): RelatedSynsets[T] =
      mutable.LinkedHashMap[ISynsetID, T]() ++= vals
  }

  /**
   * Construction order matters: allSynsets must already exist here because building the synonyms
   * table fills it, and the hypernym table below reads both.
   */
  private val relatedSynonymsTable = buildSynonymsTables()

  private class RelatedSynsetsTable[T <: WeightedSynset] {
    val entries = mutable.LinkedHashMap[WordnetTerm, RelatedSynsets[T]]()

    def size: Int = entries.size

    def lookup(token: WordnetTerm): RelatedSynsets[T] = {
      // None terms never match anything, while Any merges entries across all real postags.
      if (token.postag == WordnetPostag.None) {
        RelatedSynsets.empty[T]
      } else if (token.postag == WordnetPostag.Any) {
        lookupForAllPostags(token.text)
      } else {
        entries.getOrElse(token, RelatedSynsets.empty[T])
      }
    }

    /** Adds a synset and returns the table.
      * (Modifies the table in-place.)
      */
    def merge(token: WordnetTerm, related: T): RelatedSynsetsTable[T] = {
      val relatedId = related.synset.id
      if (entries.contains(token)) {
        val termEntry = entries(token)
        if (termEntry.contains(relatedId)) {
          // merge the new related synset with a prior entry
          val relatedPrior: T = termEntry(relatedId)
          // The same synset reached twice for a term, for example through several synonyms sharing
          // a hypernym, adds its weights together rather than keeping one.
          val weightSum = relatedPrior.weight + related.weight
          val reweighted = related match {
            case synonym: Synonym => synonym.copy(weight = weightSum)
            case hypernym: Hypernym => hypernym.copy(weight = weightSum)
          }
          // The cast holds because copy keeps the class of related, which is T.
          termEntry.put(relatedId, reweighted.asInstanceOf[T])
        } else {
          // termEntry exists, but related synset is missing
          termEntry.put(relatedId, related)
        }
      } else {
        entries.put(token, RelatedSynsets(Seq(relatedId -> related)))
      }

      // Returns the same table, so calls can be chained.
      this
    }

    private def lookupForAllPostags(string: String): RelatedSynsets[T] = {
      val text = string.toLowerCase()

      // Merges the synsets of the term across all real postags into a
      // temporary table, then averages the weights over the postags found.
      val keyToken = WordnetTerm(text, WordnetPostag.Any)
      val table = new RelatedSynsetsTable[T]()
      var postagCount = 0
      for (pos <- WordnetPostag.RealPostags) {
        entries.get(WordnetTerm(text, pos)) match {
          case Some(related) =>
            postagCount += 1
            related.values.foreach(synset => table.merge(keyToken, synset))
          case None =>
        }
      }
      val synsets = table.entries.getOrElse(keyToken, RelatedSynsets.empty[T])
      val weightedSynsets = synsets.mapValues((synset: T) => {
        // divide weights by POS count
        val weight = synset.weight / postagCount
        (synset match {
          case synonym: Synonym => synonym.copy(weight = weight)
          case hypernym: Hypernym => hypernym.copy(weight = weight)
        }).asInstanceOf[T]
      })
      // Copies the mapped values into a new map owned by the caller.
      RelatedSynsets(weightedSynsets)
    }
  }

  private val relatedHypernymsTable = buildHypernymsTables()

  /** Returns the synonym synsets of a token. */
  def synsets(term: PostaggedToken): Seq[Synonym] = {
    val wnTerm = WordnetTerm.fromToken(term)
    relatedSynonymsTable.lookup(wnTerm).values.toSeq
  }

  /** Returns the hypernym synsets of a token. */
  def hypernyms(term: PostaggedToken): Seq[Hypernym] = {
    val wnTerm = WordnetTerm.fromToken(term)
    relatedHypernymsTable.lookup(wnTerm).values.toSeq
  }

  /** Returns all synsets related to this one. */
  def allRelatedSynsets(synset: NamedSynset): Seq[NamedSynset] = {
    val relatedSynsets =
      for (synsetId <- synset.jwiSynset.getRelatedSynsets().asScala)
        yield allSynsets(synsetId)

    // A synset can be related through several pointers, hence distinct. Ids missing from
    // allSynsets throw.
    relatedSynsets.toSeq.distinct
  }

  private def buildSynonymsTables(): RelatedSynsetsTable[Synonym] = {
    // Usage count of a synset for a term.
    case class SynsetFrequency(synset: NamedSynset, frequency: Int)

    logger.info("Building synonyms table for all synsets")

    val synonymsTable = new RelatedSynsetsTable[Synonym]()

    for (pos <- WordnetPostag.RealPostags) {
      val termSenseFreqs = mutable.LinkedHashMap[WordnetTerm, Seq[SynsetFrequency]]()
      for (synset <- dictionary.getSynsetIterator(POS.valueOf(pos)).asScala) {
        for (word <- synset.getWords().asScala) {
          val text = word.getLemma().toLowerCase
          val token = WordnetTerm(text, pos)
          val cachedSynset: NamedSynset =
            // The first lemma seen for a synset becomes its name, and later lemmas reuse the
            // cached instance.
            allSynsets.getOrElseUpdate(
              synset.getID, new NamedSynset(jwiSynset = synset, name = text)
            )
          val synsetFreq = SynsetFrequency(cachedSynset, wordSenseFrequency(word))
          val existing = termSenseFreqs.getOrElse(token, Nil)
          // Entries are prepended, so each list holds senses in reverse iteration order.
          termSenseFreqs.update(token, (synsetFreq +: existing))
        }
      }
      // Now many distinct WordSense objects with counts are converted into
      // Synonyms objects with weights.
      for ((token, synsetFreqs) <- termSenseFreqs) {
        // Add-one smoothing, so unseen senses still get weight. Frequencies 3 and 0 give a total
        // of 4 + 1 = 5 and weights 0.8 and 0.2. Per term and postag, the weights sum to 1.
        val globalTermFrequency = synsetFreqs.map(_.frequency + 1.0).sum
        for (synsetFreq <- synsetFreqs) {
          val relatedSynset = Synonym(
            synsetFreq.synset, (synsetFreq.frequency + 1.0) / globalTermFrequency
          )
          synonymsTable.merge(token, relatedSynset)
        }
      }
      logger.info(s"Built synonyms table for ${synonymsTable.size} $pos synsets")
    }
    synonymsTable
  }

  private def buildHypernymsTables(): RelatedSynsetsTable[Hypernym] = {
    val hypernyms = new RelatedSynsetsTable[Hypernym]()
    
    logger.info("Building hypernyms table for all synsets")
    for {
      (token, synonyms) <- relatedSynonymsTable.entries
      synonym <- synonyms.values
    } {
      val termHypernyms: Seq[Hypernym] =
        for (hypernymPath <- synsetHypernyms(synonym.synset)) yield {
          // The path is reversed to run from the term's synset up to the hypernym. The hypernym
          // inherits the synonym's weight.
          Hypernym(hypernymPath.head, synonym.weight, hypernymPath.reverse)
        }
      termHypernyms.foreach(hypernym => hypernyms.merge(token, hypernym))
    }
    logger.info(s"Built hypernyms table for ${hypernyms.size} synsets")
    hypernyms
  }

  /* Returns all hypernym paths of a synset, cached in allHypernymPaths. */
  private def synsetHypernyms(synset: NamedSynset): Seq[SynsetPath] = {
    // Breadth-first walk upward. The visited set keeps each hypernym only on the first path that
    // reaches it, so every ancestor appears once. Blacklisted top synsets end the walk.
    @annotation.tailrec
    def uniqueHypernyms(
      visited: Set[ISynsetID],
      hypernyms: Seq[SynsetPath],
      queue: Seq[SynsetPath]
    ): Seq[SynsetPath] = queue match {
      case Nil => hypernyms
      case hypernymChain :: remaining =>
        val nextSynset = hypernymChain.head
        val directHypernyms = for {
          pointer <- Seq(Pointer.HYPERNYM, Pointer.HYPERNYM_INSTANCE)
          hypernymId <- nextSynset.jwiSynset.getRelatedSynsets(pointer).asScala
            if !visited.contains(hypernymId) && !hypernymBlacklist.contains(hypernymId)
        } yield (allSynsets(hypernymId) +: hypernymChain)

        val newlyVisited = directHypernyms.map(_.head.jwiSynset.getID)
        uniqueHypernyms(
          visited ++ newlyVisited,
          hypernyms ++ directHypernyms,
          remaining ++ directHypernyms
        )
    }

    // Every synset with at least one word gets its paths cached while the hypernym table is built.
    // An id never computed makes getHypernymPath throw.
    allHypernymPaths.getOrElseUpdate(
      synset.jwiSynset.getID,
      uniqueHypernyms(Set.empty, Nil, Seq(Seq(synset)))
    )
  }

  /** Get the usage count for the sense + lemma from the Sense annotations in
    * the index.
    */
  private def wordSenseFrequency(word: IWord): Int = {
    val senseKey = word.getSenseKey
    // Dictionary reads are serialized on the dictionary instance.
    val senseEntry = dictionary.synchronized {
      dictionary.getSenseEntry(senseKey)
    }
    // A missing sense entry counts as 0, which smoothing turns into 1.
    if (senseEntry == null) 0 else senseEntry.getTagCount
  }

  // Return a hypernym path from text to hyp if the proper one exists
  def getHypernymPath(textSynsetID: ISynsetID, hypothesisSynsetID: ISynsetID): Option[SynsetPath] = {
    val textHypernymPaths = allHypernymPaths(textSynsetID)
    // Only offsets are compared, not the POS of the two ids.
    textHypernymPaths.find(_.head.id.getOffset == hypothesisSynsetID.getOffset)
  }

  // Find the right synset
  def senseKey2SynsetID(input: ISenseKey): Option[ISynsetID] = {
    val inputSenseEntry = dictionary.synchronized {
      dictionary.getSenseEntry(input)
    }
    if (inputSenseEntry == null) None
    else Some(new SynsetID(inputSenseEntry.getOffset, inputSenseEntry.getPOS))
  }

  // Finds the synset of the highest-weighted sense of a word.
  def mostCommonSense(word: String, pos: POS): Option[ISynsetID] = {
    // The JWI POS is mapped to a Penn-style tag so that WordnetTerm.fromToken maps it back to the
    // same class.
    val postaggedToken = PostaggedToken(WordnetUtil.jwiPosToAi2Pos(pos.name.toLowerCase), word, 0)
    val candidates = synsets(postaggedToken)
    if (candidates.isEmpty) None
    else Some(candidates.maxBy(st => st.weight).synset.jwiSynset.getID)
  }

}

object WordnetUtil extends Datastores {
  def string2SenseKey(str: String): ISenseKey = {
    // Expects lemma%ss_type:lex_filenum:lex_id, optionally followed by :head_word:head_id.
    val splitInput = str.split("%")
    val lemma = splitInput(0)
    val lex_sense = splitInput(1).split(':')
    val ss_type: Int = lex_sense(0).toInt
    val lex_filenum: Int = lex_sense(1).toInt
    val lex_id: Int = lex_sense(2).toInt
    if (lex_sense.length >= 4) {
      val head_word = lex_sense(3)
      val head_id: Int = lex_sense(4).toInt

      new SenseKey(lemma, lex_id, POS.getPartOfSpeech(ss_type), LexFile.getLexicalFile(lex_filenum), head_word, head_id, str)
    } else {
      // An ss_type of 5 marks an adjective satellite in the sense key.
      new SenseKey(lemma, lex_id, POS.getPartOfSpeech(ss_type), ss_type == 5, LexFile.getLexicalFile(lex_filenum));
    }
  }

  // Maps a lower-case JWI POS name to an AI2 postag
  def jwiPosToAi2Pos(input: String): String = input match {
    // Only the four JWI POS names match. Any other input throws MatchError.
    case "noun" => "NN"
    case "verb" => "VB"
    case "adjective" => "JJ"
    case "adverb" => "RB"
  }

  val wordnetHome = publicDirectory("wordnet3.0", 1).toString

  // Use a single instance by default to cache hypernyms.
  lazy val DefaultInstance = new WordnetUtil(wordnetHome)

  // If either postag is Any, return the other, otherwise return first postag
  def getMostSpecificPosTag(pos1: String, pos2: String): String = {
    if (pos1 == "Any") pos2 else pos1
  }

  // Returns SynsetResult which group words by their overriden score.
  // If a word cannot be overriden, use default score
  private def groupWordsByOverrideScore(baseToken: PostaggedToken, synsetWords: Seq[String],
    synsetPos: POS, defaultScore: Double,
    nGramOverrides: (String, String, String, String, String) => Option[IsaRelation]): Seq[SynsetResult] = {

    val wordsByScore = (for (word <- synsetWords) yield {
      val score = nGramOverrides(Entailer.lemmatize(baseToken).lemma, word,
        baseToken.postag, jwiPosToAi2Pos(synsetPos.name.toLowerCase), Overrides.wildcard) match {
          case Some(isaRelation) => isaRelation.score
          case None => defaultScore
        }
      (word, score)
    }).groupBy(_._2)

    // A score of 0.0, whether from an override or the default, drops that group of words.
    wordsByScore.filterNot(_._1 == 0.0).map {
      case (score, wordAndScore) => new SynsetResult(wordAndScore.map(_._1), score)
    }.toSeq
  }

  /** Convert synonyms from a WordnetUtil object to synonymRelations. */
  // TODO: Better score dealing with the override score with the POS disambiguation
  def getSynonymRelations(token: PostaggedToken, nGramOverrides: (String, String, String, String, String) =>
    Option[IsaRelation]): Seq[SynsetResult] = {
    WordnetUtil.DefaultInstance.synsets(token).flatMap { synonym =>
      val words = synonym.synset.jwiSynset.getWords.asScala.map(_.getLemma).toSeq
      groupWordsByOverrideScore(token, words, synonym.synset.jwiSynset.getPOS, synonym.weight, nGramOverrides)
    }.sortBy(-_.score)
  }

  /** Convert hypernyms from a WordnetUtil object to synonymRelations. */
  // TODO: Better score dealing with the override score with the POS disambiguation
  def getHypernymRelations(token: PostaggedToken, nGramOverrides: (String, String, String, String, String) =>
    Option[IsaRelation]): Seq[SynsetResult] = {
    WordnetUtil.DefaultInstance.hypernyms(token).flatMap { hypernym =>
      val words = hypernym.synset.jwiSynset.getWords.asScala.map(_.getLemma).toSeq
      groupWordsByOverrideScore(token, words, hypernym.synset.jwiSynset.getPOS, hypernym.weight, nGramOverrides)
    }.sortBy(-_.score)
  }

}
