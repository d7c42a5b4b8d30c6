// Stand-in for the maker's remote datastore: a local folder per store. An item lives at
// <root>/<store>/<group>/v<version>/<name>, where <root> is the system property datastore.root
// (default stubs/datastore, relative to the project root).
package org.talvania.datastore

import java.nio.file.{ Files, Path, Paths, StandardCopyOption }

class Datastore(val name: String) {
  private def itemPath(group: String, item: String, version: Int): Path =
    Paths.get(sys.props.getOrElse("datastore.root", "stubs/datastore"), name, group, s"v$version", item)

  private def existing(path: Path, directory: Boolean): Path = {
    require(Files.exists(path) && Files.isDirectory(path) == directory,
      s"${if (directory) "directory" else "file"} $path not found in the $name datastore")
    path
  }

  def filePath(group: String, item: String, version: Int): Path =
    existing(itemPath(group, item, version), directory = false)

  def directoryPath(group: String, item: String, version: Int): Path =
    existing(itemPath(group, item, version), directory = true)

  /** Copies the file into the store; an item already there is replaced only with overwrite. */
  def publishFile(path: Path, group: String, item: String, version: Int, overwrite: Boolean): Unit = {
    val target = itemPath(group, item, version)
    require(overwrite || !Files.exists(target), s"$target is already published in the $name datastore")
    Files.createDirectories(target.getParent)
    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
  }
}

/** The default store is the public one. */
object Datastore extends Datastore("public") {
  def apply(name: String): Datastore = new Datastore(name)
}

/** Items of the public store under the entailment package's group. */
trait Datastores {
  def publicFile(item: String, version: Int): Path =
    Datastore.filePath(Datastores.group, item, version)
  def publicDirectory(item: String, version: Int): Path =
    Datastore.directoryPath(Datastores.group, item, version)
}

object Datastores {
  val group = "org.talvania.entailment"
}
