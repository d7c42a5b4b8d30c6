// Stand-in for the maker's org.talvania.common library, which no registry serves: only the
// members that this project calls, written from its callers.
package org.talvania.common

import com.typesafe.config.{ Config => TypesafeConfig }
import org.slf4j.{ Logger, LoggerFactory }

import scala.collection.JavaConverters._

object Config {
  /** Reads one typed value from a typesafe Config. */
  trait ConfigReader[T] { def read(config: TypesafeConfig, path: String): T }

  private def reader[T](f: (TypesafeConfig, String) => T) = new ConfigReader[T] {
    def read(config: TypesafeConfig, path: String) = f(config, path)
  }
  implicit val stringReader: ConfigReader[String] = reader(_.getString(_))
  implicit val intReader: ConfigReader[Int] = reader(_.getInt(_))
  implicit val doubleReader: ConfigReader[Double] = reader(_.getDouble(_))
  implicit val booleanReader: ConfigReader[Boolean] = reader(_.getBoolean(_))
  implicit val configReader: ConfigReader[TypesafeConfig] = reader(_.getConfig(_))
  implicit val configSeqReader: ConfigReader[Seq[TypesafeConfig]] =
    reader(_.getConfigList(_).asScala.toList)

  implicit class RichConfig(val config: TypesafeConfig) extends AnyVal {
    /** The value at path; a missing path throws ConfigException.Missing. */
    def apply[T](path: String)(implicit r: ConfigReader[T]): T = r.read(config, path)
    def get[T](path: String)(implicit r: ConfigReader[T]): Option[T] =
      if (config.hasPath(path)) Some(r.read(config, path)) else None
  }
}

trait Logging {
  lazy val logger: Logger = LoggerFactory.getLogger(getClass)
}

object Resource {
  /** Runs f on the resource (a stream, reader or Source), closing it afterwards. */
  def using[A, B](resource: A)(f: A => B): B =
    try f(resource) finally resource match {
      case closeable: AutoCloseable => closeable.close()
      case source: scala.io.Source => source.close()
    }
}

/** The build's version of an artifact, read from the resource `/org/name/version.properties`. */
case class Version(git: String)

object Version {
  def fromResources(org: String, name: String): Version = {
    val properties = new java.util.Properties
    Resource.using(getClass.getResourceAsStream(s"/$org/$name/version.properties")) { in =>
      properties.load(in)
    }
    Version(properties.getProperty("git"))
  }
}
