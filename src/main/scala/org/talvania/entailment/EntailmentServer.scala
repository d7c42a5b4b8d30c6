/*
 * Boots the entailment service: creates the actor system, reads the port from the
 * EntailmentService config and runs the HTTP server.
 */
package org.talvania.entailment

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory

object EntailmentServer extends App {
  implicit val actorSystem = ActorSystem("entailment-http-service")
  val config = ConfigFactory.load().getConfig("EntailmentService")
  val port = config.getInt("port")
  val server = new EntailmentServerHttpServer(
    Entailer(),
    port
  )
  server.run()
}
