// Stand-in for the maker's org.talvania.common.cache.JsonQueryCache: keeps values as spray-json
// text in Redis, through Jedis, under keys prefixed with the client's prefix.
package org.talvania.common.cache

import redis.clients.jedis.JedisPool
import spray.json._

class JsonQueryCache[V: JsonFormat](hostname: String, port: Int, clientPrefix: String) {
  private val pool = new JedisPool(hostname, port)

  private def withJedis[T](f: redis.clients.jedis.Jedis => T): T = {
    val jedis = pool.getResource
    try f(jedis) finally jedis.close()
  }

  def get(key: String): Option[V] =
    Option(withJedis(_.get(s"${clientPrefix}_$key"))).map(_.parseJson.convertTo[V])

  def put(key: String, value: V): Unit =
    withJedis(_.set(s"${clientPrefix}_$key", value.toJson.compactPrint))
}
