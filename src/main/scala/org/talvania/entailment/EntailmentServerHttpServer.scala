/*
 * Serves the entailment service over HTTP with spray routing: static files from the public
 * directory, a plain-text uptime line, JSON POST endpoints under api, and GET/PUT endpoints that
 * take query parameters. Each handler turns its request into tokens or unigram NGrams and hands
 * them to the shared Entailer, WordnetUtil or the Entailer companion. Most handlers run inside a
 * Future on the actor system's dispatcher. Alternatives joined by ~ are tried in order, so an
 * earlier route that accepts a request hides the later ones.
 */
package org.talvania.entailment

import org.talvania.common.{ Logging, Version }
import org.talvania.common.immutable.Interval
import org.talvania.common.webapp.{ Directives, InfoRoute }
import org.talvania.entailment.interface._
import org.talvania.nlpstack.core.PostaggedToken

import akka.actor.ActorSystem
import spray.http.CacheDirectives.{`max-age`, public, `no-cache`, `no-store`}
import spray.http.HttpHeaders.`Cache-Control`
import spray.httpx.SprayJsonSupport
import spray.json.DefaultJsonProtocol._

import java.util.concurrent.TimeUnit
import spray.routing.SimpleRoutingApp

import scala.concurrent.Future
import scala.concurrent.duration.Duration

class EntailmentServerHttpServer(val entailer: Entailer, val port: Int)(
  implicit val actorSystem: ActorSystem
)
    extends SimpleRoutingApp with SprayJsonSupport with Logging with Directives {
  import actorSystem.dispatcher

  def run(): Unit = {
    // Captured when run is called, not at construction, and the uptime route measures from this
    // point.
    val startTime = System.currentTimeMillis
    // Binds all network interfaces, and the single route tree below is tried from top to bottom.
    startServer(interface = "0.0.0.0", port = port) {
      respondWithHeaders(DisableCache) {
        // The root path serves index.html with caching disabled, so clients refetch the entry page
        // while other static assets may be cached for a year.
        pathEndOrSingleSlash {
          getFromFile("public/index.html")
        }
      } ~
        respondWithHeaders(CacheControlMaxAge) {
          // Any GET whose path names a file under public is served here before the API routes; a
          // missing file makes this route reject, so matching continues.
          getFromDirectory("public")
        } ~
      get {
        path("") {
          complete {
            val now = System.currentTimeMillis
            // Reached only if the root alternative above rejects. Uptime is truncated to whole
            // minutes, e.g. 150000 ms elapsed gives 2.
            s"$name-${version.git} uptime ${Duration(now - startTime, TimeUnit.MILLISECONDS).toMinutes} minutes"
          }
        }
      } ~
      post {
        pathPrefix("api") {
          path("entails") {
            entity(as[EntailmentRequest]) { request =>
              complete(Future {
                logger.trace(s"path[api/entails] Entailing ${request.text} => ${request.hypothesis} " +
                  s"with context ${request.context}")
                entailer.entail(
                  request.text,
                  request.hypothesis,
                  request.context,
                  request.combinationMode,
                  request.algorithms
                )
              })
            }
          } ~
            path("isa") {
              entity(as[IsaRequest]) { request =>
                complete(Future {
                  logger.trace(s"path[api/isa] Isa ${request.x} = ${request.y} " +
                    s"with context ${request.context}")
                  entailer.relate(tokenToUnigram(request.x), tokenToUnigram(request.y), request.context)
                })
              }
            } ~
            path("(wordnet|word2vec|variants)".r) { relationName =>
              entity(as[IsaRequest]) { request =>
                complete(Future {
                  val relation = relationName match {
                    case "wordnet" => entailer.wordnet
                    case "word2vec" => entailer.word2vec
                    case "variants" => entailer.variants
                  }
                  relation.relations(tokenToUnigram(request.x), tokenToUnigram(request.y), request.context)
                })
              }
            } ~
            path("synonyms") {
              entity(as[SynonymRequest]) { request =>
                complete(Future {
                  WordnetUtil.getSynonymRelations(
                    request.token,
                    entailer.nGramOverrides
                  )
                })
              }
            } ~
            path("hypernyms") {
              entity(as[HypernymRequest]) { request =>
                complete(Future {
                  WordnetUtil.getHypernymRelations(
                    request.token,
                    entailer.nGramOverrides
                  )
                })
              }
            } ~
            path("lemmatizeTokens") {
              entity(as[LemmatizeRequest]) { request =>
                complete(Future {
                  val tokens = request.tokens
                  val lemmas = Entailer.tokensToLemmas(tokens)
                  LemmatizeResponse(lemmas)
                })
              }
            } ~
            path("termFrequencyWeight") {
              entity(as[TermFrequencyWeightRequest]) { request =>
                // Unlike the other handlers, this one computes the weight directly, without a
                // Future.
                complete {
                  val term = request.term
                  val weight = entailer.frequencyWeight(term)
                  TermFrequencyWeightResponse(term, weight)
                }
              }
            }
        }
      } ~
        (put | get) {
          path("entails") {
            parameters('t, 'h, 'context.?) { (rawText, rawHypothesis, rawContext) =>
              complete(Future {
                val text = PostaggedTokenUtil.textToTokens(rawText)
                val hypothesis = PostaggedTokenUtil.textToTokens(rawHypothesis)
                val context = rawContext.map(PostaggedTokenUtil.textToTokens)
                // Only text, hypothesis and context are passed, so combination mode and algorithms
                // are not chosen here.
                entailer.entail(
                  text,
                  hypothesis,
                  context
                )
              })
            }
          } ~
            path("isa") {
              parameters('x, 'y, 'pos, 'context.?) { (x, y, pos, rawContext) =>
                complete(Future {
                  // Spaces become underscores so a multiword phrase stays one token, e.g. "ice
                  // cream" becomes "ice_cream". Both terms share the one pos tag and offset 0.
                  val xToken = PostaggedToken(pos, x.replace(' ', '_'), 0)
                  val yToken = PostaggedToken(pos, y.replace(' ', '_'), 0)
                  val context = rawContext.map(PostaggedTokenUtil.textToTokens)
                  entailer.relate(tokenToUnigram(xToken), tokenToUnigram(yToken), context)
                })
              }
            } ~
            path("(wordnet|word2vec|variants)".r) { relationName =>
              parameters('x, 'y, 'pos, 'context.?) { (x, y, pos, rawContext) =>
                complete(Future {
                  val xToken = PostaggedToken(pos, x.replace(' ', '_'), 0)
                  val yToken = PostaggedToken(pos, y.replace(' ', '_'), 0)
                  val context = rawContext.map(PostaggedTokenUtil.textToTokens)
                  val relation = relationName match {
                    case "wordnet" => entailer.wordnet
                    case "word2vec" => entailer.word2vec
                    case "variants" => entailer.variants
                  }
                  relation.relations(tokenToUnigram(xToken), tokenToUnigram(yToken), context)
                })
              }
            }
        } ~
        infoRoute.route
    }
  }

  /**
   * Used by the uptime text and the info route. These vals are initialized at construction, before
   * run can be called.
   */
  val name = "TextualEntailment"
  val version = Version.fromResources("org.talvania.textual-entailment", "service")

  val infoRoute = new InfoRoute().withVersion(version).withName(name)

  // One year, in seconds
  val CacheAgeSeconds: Long = 60 * 60 * 24 * 365
  /**
   * Sent with static assets. CacheAgeSeconds is 60*60*24*365 = 31,536,000, computed in Int
   * arithmetic well below Int's limit.
   */
  val CacheControlMaxAge =
    `Cache-Control`(public, `max-age`(CacheAgeSeconds))
  /**
   * Sent with index.html so browsers neither reuse nor store it.
   */
  val DisableCache =
    `Cache-Control`(`no-cache`, `no-store`)

  /**
   * Wraps one lemmatized token as a unigram NGram with weight 1.0 spanning only index 0, the form
   * that relate and relations take.
   */
  private def tokenToUnigram(token: PostaggedToken): NGram =
    NGram(Seq(Entailer.lemmatize(token)), 1.0, Interval.singleton(0))
}
