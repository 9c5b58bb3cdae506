/*
 * Runs Updater as a separate JVM inside temporary installation folders, feeding it a release zip
 * from a local HTTP server, and checks its exit status, its printed output and what it copied. The
 * update helper builds the zip, serves it on a free port, starts the process with UPDATE_URL
 * pointing there and stops the server once the process ends.
 */
import java.io.{ByteArrayOutputStream, File}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.junit.Test
import org.junit.Assert._
import scala.sys.process._

class UpdaterTest {

  /**
   * Handed to the child JVM as java.io.tmpdir; a dry run copies the release into test-update under
   * it.
   */
  val tmp = Files.createTempDirectory("tmp").toFile

  def installation(parts: String*): File = {
    val dir = Files.createTempDirectory("install").toFile
    parts.foreach(part => new File(dir, part).mkdir())
    dir
  }

  /**
   * Runs Updater.main in its own process from the folder, against a local server that serves a
   * release zip of the named files (each holding its name). Checks its exit status; answers what it printed.
   */
  def update(folder: File, release: Seq[String], exitStatus: Int, args: String*): String = {
    val zip = new ByteArrayOutputStream()
    val out = new ZipOutputStream(zip)
    release.foreach { name => out.putNextEntry(new ZipEntry(s"release/$name")); out.write(name.getBytes); out.closeEntry() }
    out.close()
    // Port 0 lets the system choose a free port, read back below to build UPDATE_URL.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/latest", (exchange: HttpExchange) => {
      exchange.sendResponseHeaders(200, zip.size)
      exchange.getResponseBody.write(zip.toByteArray)
      exchange.close()
    })
    server.start()
    val output = new StringBuilder
    // The child uses this test's classpath and the installation as its working folder; each
    // printed line is kept so a failed status check shows it.
    val status = try Process(Seq("java", s"-Djava.io.tmpdir=$tmp", "-cp", System.getProperty("java.class.path"), "Updater") ++ args, folder,
      "UPDATE_URL" -> s"http://127.0.0.1:${server.getAddress.getPort}/latest") ! ProcessLogger(output append _ append "\n")
    finally server.stop(0)
    assertEquals(output.toString, exitStatus, status)
    output.toString
  }

  @Test def dryRunCopiesTheReleaseIntoTheTempFolder(): Unit = {
    val output = update(installation("bin", "lib"), Seq("bin/datazenit", "bin/update", "lib/app.jar"), 0, "--dry-run")
    assertTrue(output, output.contains("Datazenit updated."))
    val copied = new File(tmp, "test-update")
    assertTrue(output.contains(s"to $copied"))
    for (name <- Seq("bin/datazenit", "bin/update", "lib/app.jar"))
      assertEquals(name, new String(Files.readAllBytes(new File(copied, name).toPath)))
    assertTrue(new File(copied, "bin/datazenit").canExecute)
  }

  /**
   * Without the start script in bin the archive counts as empty: the error is printed, yet the
   * exit status is still 0.
   */
  @Test def releaseWithoutStartScriptIsRefused(): Unit = {
    val output = update(installation("bin", "lib"), Seq("bin/update", "lib/app.jar"), 0, "--dry-run")
    assertTrue(output, output.contains("Error: No files in release archive."))
  }

  @Test def folderWithoutBinAndLibIsRefusedAndLeavesTheServerRunning(): Unit = {
    val folder = installation()
    val pid = new File(folder, "RUNNING_PID")
    // The shell writes its pid under a temporary name and renames it, so RUNNING_PID never appears
    // half written; exec makes sleep keep that pid.
    val server = new java.lang.ProcessBuilder("sh", "-c", "echo $$ > RUNNING_PID.tmp && mv RUNNING_PID.tmp RUNNING_PID && exec sleep 60").directory(folder).start()
    try {
      while (!pid.exists) Thread.sleep(20)
      val output = update(folder, Seq("bin/datazenit", "bin/update"), 1)
      assertTrue(output, output.contains("Can't find Datazenit installation, where are bin and lib directories?"))
      // With no bin and lib the updater exits with 1 before downloading and leaves the running
      // process alone.
      assertFalse(output.contains("Downloading"))
      assertTrue(server.isAlive)
    } finally server.destroy()
  }
}
