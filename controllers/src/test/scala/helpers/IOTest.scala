/*
 * Checks that IO.unzip, given a zip whose folders appear as their own entries, creates those
 * folders, writes each file with its content, marks the files executable and answers the name of
 * the top folder.
 */
package helpers

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.junit.Test
import org.junit.Assert._

class IOTest {

  @Test def unzipMakesFoldersForDirectoryEntries(): Unit = {
    val dir = Files.createTempDirectory("unzip").toFile
    val zip = new File(dir, "release.zip")
    val out = new ZipOutputStream(new FileOutputStream(zip))
    // Names ending in / are directory entries and carry no data; the one file holds its own name.
    for (name <- Seq("release/", "release/bin/", "release/bin/datazenit")) {
      out.putNextEntry(new ZipEntry(name))
      if (!name.endsWith("/")) out.write(name.getBytes)
      out.closeEntry()
    }
    out.close()
    assertEquals(Some("release"), IO.unzip(zip.getPath, dir.getPath + "/"))
    val bin = new File(dir, "release/bin/datazenit")
    assertEquals("release/bin/datazenit", new String(Files.readAllBytes(bin.toPath)))
    assertTrue(bin.canExecute)
  }
}
