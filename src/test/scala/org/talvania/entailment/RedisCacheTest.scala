/*
 * Checks the Redis cache of relate: a first call stores its relations as JSON, and a value put by
 * hand under a key is returned instead of being recomputed.
 */
package org.talvania.entailment

import org.talvania.entailment.interface._

import org.junit.Assert._
import org.junit.Test
import redis.clients.jedis.Jedis
import spray.json._
import spray.json.DefaultJsonProtocol._

import TestEntailers._

/** Needs Redis on localhost:6379 (README). */
class RedisCacheTest {
  @Test def storesResultsInRedisAndServesThemFromIt(): Unit = {
    val entailer = withSettings("useRedisCache = true")
    val jedis = new Jedis("localhost", 6379)
    // Keys join the algorithm name with each term's lemma and tag; both are deleted first so
    // earlier runs leave nothing behind.
    val stored = "entailment_ppdb_huge_JJ_big_JJ"
    val served = "entailment_ppdb_huge_JJ_large_JJ"
    jedis.del(stored, served)
    def relate(hypothesis: String) =
      entailer.relate(unigram("huge", "JJ"), unigram(hypothesis, "JJ"), None, runtimeConfig = Some(Seq(algorithm("ppdb"))))
    try {
      val relations = relate("big")
      assertEquals(Seq("[PPDB ('huge', 'big') = 0.8}]"), relations.map(_.description))
      assertEquals(relations, jedis.get(stored).parseJson.convertTo[Seq[IsaRelation]])
      val byHand: Seq[IsaRelation] = Seq(SimilarityRelation(0.5, "put by hand"))
      jedis.set(served, byHand.toJson.compactPrint)
      assertEquals(byHand, relate("large"))
    } finally {
      jedis.del(stored, served)
      jedis.close()
    }
  }
}
