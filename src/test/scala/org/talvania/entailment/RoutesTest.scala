/*
 * Starts the HTTP service once and calls it over real sockets, checking each route: the HTML page
 * and /info, entailment of posted tokens and raw text, relating through the cascade or one
 * resource, synonym and hypernym groups, lemmas and weights, and the status codes of malformed
 * requests. The companion object's lazy port starts the server on first use, so every test in the
 * JVM shares one instance.
 */
package org.talvania.entailment

import akka.actor.ActorSystem
import org.junit.Assert._
import org.junit.Test
import spray.json._

import java.net.{ HttpURLConnection, ServerSocket, URL }
import scala.io.Source

/** Starts the HTTP service as EntailmentServer does, on a free port of this machine. */
object RoutesTest {
  lazy val port: Int = {
    // Binding port 0 makes the system choose a free port; the socket is closed at once so the
    // server can bind that port itself.
    val socket = new ServerSocket(0)
    val free = socket.getLocalPort
    socket.close()
    new EntailmentServerHttpServer(TestEntailers.default, free)(ActorSystem("routes-test")).run()
    // Polls /info up to 100 times, 100 ms apart, giving the server about ten seconds to come up;
    // exists stops at the first success.
    val started = (1 to 100).exists { _ =>
      Thread.sleep(100)
      util.Try(new URL(s"http://127.0.0.1:$free/info").openStream().close()).isSuccess
    }
    assertTrue("the service did not start", started)
    free
  }

  /** Sends a request and answers its status and body. */
  def call(method: String, path: String, body: String = ""): (Int, String) = {
    val connection = new URL(s"http://127.0.0.1:$port$path").openConnection.asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    // Output is enabled only when there is a body, since setDoOutput makes HttpURLConnection send
    // a body with the request.
    if (body.nonEmpty) {
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/json")
      connection.getOutputStream.write(body.getBytes("UTF-8"))
    }
    val status = connection.getResponseCode
    // HttpURLConnection throws from getInputStream on error statuses, so bodies of 400 and above
    // are read from the error stream.
    val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
    (status, Source.fromInputStream(stream, "UTF-8").mkString)
  }

  def json(method: String, path: String, body: String = ""): JsValue = {
    val (status, text) = call(method, path, body)
    // The body is the assertion message, so a failing status shows the service's error text.
    assertEquals(text, 200, status)
    text.parseJson
  }

  def confidence(value: JsValue): Double = value.asJsObject.fields("confidence").asInstanceOf[JsNumber].value.toDouble

  def descriptions(value: JsValue): Seq[String] =
    value.asInstanceOf[JsArray].elements.map(_.asJsObject.fields("description").asInstanceOf[JsString].value)
}

class RoutesTest {
  import RoutesTest._

  /**
   * The same settings as algorithm("ppdb") with all defaults, in the JSON form the API takes.
   */
  private val ppdb = """{"name": "ppdb", "normType": "standard", "normConstant": 1.0, "weight": 1.0, "threshold": 0.0}"""

  @Test def pageAndInfo(): Unit = {
    val (status, text) = call("GET", "/")
    assertEquals(200, status)
    assertTrue(text, text.contains("<html") && text.contains("action=\"/entails\"") && text.contains("action=\"/isa\""))
    assertEquals(JsString("TextualEntailment"), json("GET", "/info").asJsObject.fields("name"))
  }

  @Test def entailsPostedTokens(): Unit = {
    // Tokens travel as positional arrays of string, tag and offset; alignments come back in the
    // same form.
    val plain = json("POST", "/api/entails", """{"text": [["dog", "NN", 0]], "hypothesis": [["animal", "NN", 0]]}""")
    assertEquals(1.0, confidence(plain), 1e-9)
    val alignment = plain.asJsObject.fields("alignments").asInstanceOf[JsArray].elements.head.asJsObject
    assertEquals("""["dog","NN",0]""", alignment.fields("x").compactPrint)
    val withOptions = json("POST", "/api/entails", s"""{"text": [["huge", "JJ", 0]], "hypothesis": [["big", "JJ", 0]],
      "context": [["a", "DT", 0], ["mountain", "NN", 2]], "combinationMode": "max", "algorithms": [$ppdb]}""")
    assertEquals(0.8, confidence(withOptions), 1e-9)
  }

  @Test def entailsRawText(): Unit = {
    // The raw-text route answers both GET and PUT, taking text and hypothesis as the t and h query
    // parameters.
    for (method <- Seq("GET", "PUT")) {
      assertTrue(confidence(json(method, "/entails?t=the+dog+barked&h=an+animal")) > 0)
    }
    assertTrue(confidence(json("GET", "/entails?t=a+huge+dog&h=a+big+animal&context=in+the+park")) > 0)
  }

  @Test def relatesTermsThroughTheCascade(): Unit = {
    val posted = json("POST", "/api/isa", """{"x": ["car", "NN", 0], "y": ["vehicle", "NN", 0]}""")
    assertTrue(descriptions(posted).head.startsWith("[hyponym('car', 'vehicle')"))
    // The query-string form, with one pos for both terms, answers the same JSON as the posted
    // tokens.
    assertEquals(posted, json("GET", "/isa?x=car&y=vehicle&pos=NN"))
    assertEquals(Seq("[PPDB ('huge', 'big') = 0.8}]"), descriptions(json("PUT", "/isa?x=huge&y=big&pos=JJ")))
  }

  @Test def relatesTermsThroughOneResource(): Unit = {
    val wordnet = json("POST", "/api/wordnet", """{"x": ["car", "NN", 0], "y": ["vehicle", "NN", 0]}""")
    assertEquals(wordnet, json("GET", "/wordnet?x=car&y=vehicle&pos=NN"))
    assertTrue(descriptions(json("PUT", "/word2vec?x=photon&y=electron&pos=NN")).head.startsWith("[word2vecSimilarity"))
    assertEquals(Seq("[morphologicalVariant('producer', 'production') = 1.0]"),
      descriptions(json("POST", "/api/variants", """{"x": ["producer", "NN", 0], "y": ["production", "NN", 0]}""")))
    // Unrelated terms give an empty array, not an error.
    assertEquals(JsArray(), json("POST", "/api/word2vec", """{"x": ["dog", "NN", 0], "y": ["car", "NN", 0]}"""))
  }

  @Test def groupsSynonymsAndHypernymsByOverriddenScore(): Unit = {
    def groups(path: String) = json("POST", path, """{"token": ["dog", "NN", 0]}""").asInstanceOf[JsArray].elements
      .map(_.convertTo[interface.SynsetResult])
    val synonyms = groups("/api/synonyms")
    assertTrue(synonyms.contains(interface.SynsetResult(Seq("hound"), 0.2)))
    // Groups must come back sorted from the highest score down.
    assertEquals(synonyms.map(_.score).sorted.reverse, synonyms.map(_.score))
    assertTrue(groups("/api/hypernyms").contains(interface.SynsetResult(Seq("canine"), 0.9)))
  }

  @Test def lemmatizesAndWeighs(): Unit = {
    val lemmas = json("POST", "/api/lemmatizeTokens", """{"tokens": [["Dogs", "NNS", 0], ["ran", "VBD", 5]]}""")
    assertEquals("""{"lemmas":[{"lemma":"dog","token":{"offset":0,"string":"Dogs"}},""" +
      """{"lemma":"run","token":{"offset":5,"string":"ran"}}]}""", lemmas.compactPrint)
    val weight = json("POST", "/api/termFrequencyWeight", """{"term": "dog"}""").asJsObject.fields("weight")
    assertEquals(2.3978953 / math.log(310), weight.asInstanceOf[JsNumber].value.toDouble, 1e-9)
  }

  @Test def refusesMalformedRequests(): Unit = {
    val (badToken, message) = call("POST", "/api/isa", """{"x": ["car", "NN"], "y": ["vehicle", "NN", 0]}""")
    // A two-element token is refused with 400, an unknown combination mode surfaces as a 500, and
    // a missing pos parameter as a 404 naming pos.
    assertEquals(400, badToken)
    assertTrue(message, message.contains("""["car","NN"] is not a valid token serialization"""))
    assertEquals(500, call("POST", "/api/entails",
      """{"text": [["car", "NN", 0]], "hypothesis": [["vehicle", "NN", 0]], "combinationMode": "median"}""")._1)
    val (noPos, missing) = call("GET", "/isa?x=car&y=vehicle")
    assertEquals(404, noPos)
    assertTrue(missing, missing.contains("pos"))
  }
}
