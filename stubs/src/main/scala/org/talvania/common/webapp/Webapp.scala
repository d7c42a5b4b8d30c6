// Stand-in for the maker's org.talvania.common.webapp: the directives trait that a service mixes
// in, and the route that answers GET /info with the service's name and version.
package org.talvania.common.webapp

import org.talvania.common.Version

import spray.json._
import spray.routing.Route

trait Directives extends spray.routing.Directives

case class InfoRoute(name: String = "", version: Option[Version] = None) extends Directives {
  def withName(name: String): InfoRoute = copy(name = name)
  def withVersion(version: Version): InfoRoute = copy(version = Some(version))

  def route: Route = get {
    path("info") {
      complete {
        JsObject("name" -> JsString(name),
          "version" -> JsString(version.map(_.git).getOrElse(""))).prettyPrint
      }
    }
  }
}
