import java.io.{ByteArrayOutputStream, File}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.junit.Test
import org.junit.Assert._
import scala.sys.process._

class UpdaterTest {

  val tmp = Files.createTempDirectory("tmp").toFile

  def installation(parts: String*): File = {
    val dir = Files.createTempDirectory("install").toFile
    parts.foreach(part => new File(dir, part).mkdir())
    dir
  }

  /**
   * Runs Updater.main in its own process from the folder, against a local server that serves a
   * release zip of the named files (each holding its name). Answers what it printed.
   */
  def update(folder: File, release: Seq[String], args: String*): String = {
    val zip = new ByteArrayOutputStream()
    val out = new ZipOutputStream(zip)
    release.foreach { name => out.putNextEntry(new ZipEntry(s"release/$name")); out.write(name.getBytes); out.closeEntry() }
    out.close()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/latest", (exchange: HttpExchange) => {
      exchange.sendResponseHeaders(200, zip.size)
      exchange.getResponseBody.write(zip.toByteArray)
      exchange.close()
    })
    server.start()
    try Process(Seq("java", s"-Djava.io.tmpdir=$tmp", "-cp", System.getProperty("java.class.path"), "Updater") ++ args, folder,
      "UPDATE_URL" -> s"http://127.0.0.1:${server.getAddress.getPort}/latest").!!
    finally server.stop(0)
  }

  @Test def dryRunCopiesTheReleaseIntoTheTempFolder(): Unit = {
    val output = update(installation("bin", "lib"), Seq("bin/datazenit", "bin/update", "lib/app.jar"), "--dry-run")
    assertTrue(output, output.contains("Datazenit updated."))
    val copied = new File(tmp, "test-update")
    assertTrue(output.contains(s"to $copied"))
    for (name <- Seq("bin/datazenit", "bin/update", "lib/app.jar"))
      assertEquals(name, new String(Files.readAllBytes(new File(copied, name).toPath)))
    assertTrue(new File(copied, "bin/datazenit").canExecute)
  }

  @Test def releaseWithoutStartScriptIsRefused(): Unit = {
    val output = update(installation("bin", "lib"), Seq("bin/update", "lib/app.jar"), "--dry-run")
    assertTrue(output, output.contains("Error: No files in release archive."))
  }

  @Test def folderWithoutBinAndLibIsRefused(): Unit = {
    val output = update(installation(), Seq("bin/datazenit", "bin/update"))
    assertTrue(output, output.contains("Can't find Datazenit installation, where are bin and lib directories?"))
    assertFalse(output.contains("Downloading"))
  }
}
