package org.talvania.entailment

import org.talvania.common.Logging
import org.talvania.common.Resource.using
import com.esotericsoftware.kryo.io.{ Input, Output }
import com.twitter.chill.ScalaKryoInstantiator
import java.nio.file.{ Files, NoSuchFileException, Paths }
import java.util.UUID
import scala.reflect._
import scala.util.control.NonFatal

trait CachedLoader extends Logging {

  def loadCached[In, Out: ClassTag](in: In)(f: In => Out): Out = {
    val kryo = CachedLoader.kryoInstantiator.newKryo()

    // The file name uses the class name and a digest of the input's text, and the file lies in the
    // user's own cache folder, which other users cannot write.
    val cacheFile = Files.createDirectories(CachedLoader.cacheFolder).resolve(
      s"${this.getClass.getSimpleName}-CachedLoader-${UUID.nameUUIDFromBytes(in.toString.getBytes("UTF-8"))}.chill")
    try {
      val result = using(Files.newInputStream(cacheFile)) { is =>
        kryo.readObject(new Input(is), implicitly[ClassTag[Out]].runtimeClass).asInstanceOf[Out]
      }
      logger.info(s"Loaded from cache file $cacheFile")
      result
    } catch {
      // Any non-fatal read error, including a missing file, recomputes f(in) and rewrites the
      // file; only a missing file goes unlogged.
      case NonFatal(e) =>
        if (!e.isInstanceOf[NoSuchFileException]) {
          logger.info(s"Error $e while loading from cache file $cacheFile. Recreating file.")
        }
        Files.deleteIfExists(cacheFile)
        val result = f(in)
        using(Files.newOutputStream(cacheFile)) { os =>
          logger.info(s"Creating cached file at $cacheFile")
          val output = new Output(os)
          kryo.writeObject(output, result)
          // Output buffers its writes; push them to the stream before it is closed
          output.flush()
        }
        result
    }
  }
}

object CachedLoader {
  /**
   * Registration is off, so classes can be written without being registered first.
   */
  private val kryoInstantiator = (new ScalaKryoInstantiator).setRegistrationRequired(false)

  private val cacheFolder = Paths.get(System.getProperty("user.home"), ".cache", "entailment")
}
