/*
 * Unpacks zip archives into a folder, copies files over NIO channels and downloads URLs to disk.
 * unzip checks each entry's path with targetFile, then streams its bytes through writeToFile, and
 * each stream is closed in a finally block.
 */
package helpers

import scala.collection.JavaConversions._
import java.util.zip._
import java.io._
import scala.sys.process._
import java.net.URL

/**
 * I/O helper functions
 */

object IO {
  val BUFSIZE = 4096

  /*
  Simple unzip implementation.
  Returns an option with the top-level folder name, if there is one.
  */

  def unzip(file: String, folder: String): Option[String] = {
    val zipFile = new ZipFile(file)
    try {
      zipFile.entries().foreach { entry =>
        val newFile = targetFile(folder, entry.getName())
        newFile.getParentFile().mkdirs()
        if (entry.isDirectory()) newFile.mkdirs() else {
          newFile.createNewFile()
          writeToFile(zipFile, entry, newFile)
        }
        val name = newFile.getParentFile().getName()
        // Files directly inside a directory named bin are made executable.
        if (name == "bin")
          newFile.setExecutable(true)
      }
      // The top-level name comes from the first entry's path, and an empty archive gives None.
      zipFile.entries().toList.headOption.map(_.getName.split('/').head)
    } finally zipFile.close()
  }

  private def targetFile(folder: String, name: String): File = {
    val base = new File(new File(folder + "_").getAbsolutePath()).getParentFile().getCanonicalFile()
    // The folder and the entry name are joined as plain text, so folder needs a trailing
    // separator. For example, /tmp/out/ with ../x resolves to /tmp/x and is rejected.
    val target = new File(folder + name).getCanonicalFile()
    if (!target.getPath().startsWith(base.getPath() + File.separator))
      throw new ZipException("Entry is outside of the target folder: " + name)
    target
  }

  /*
  File copying with Java NIO
  */
  def copy(file: String, target: String): Long = {
    val src = new FileInputStream(file)
    val dest = new FileOutputStream(target)
    try dest.getChannel() transferFrom (src.getChannel, 0, Long.MaxValue)
    finally { src.close(); dest.close() }
  }

  /*
  Utility function used by unzip.
  */

  def writeToFile(zipFile: ZipFile, entry: ZipEntry, newFile: File) = {
    val buffer = new Array[Byte](BUFSIZE)
    val zis = zipFile.getInputStream(entry)
    val fos = new FileOutputStream(newFile)
    try {
      var len = zis.read(buffer)
      while (len > 0) {
        fos.write(buffer, 0, len)
        len = zis.read(buffer)
      }
    } finally { zis.close(); fos.close() }
  }

  def downloadFile(url: String, target: String) = {
    // The !! operator runs the transfer and throws if it fails.
    new URL(url) #> new File(target) !!
  }

}
