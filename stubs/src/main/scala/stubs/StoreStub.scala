package stubs

import java.io.{ByteArrayOutputStream, File}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import scala.io.Source

/**
 * STAND-IN, not the real service: a small replacement for the maker's servers, which cannot be
 * reached from here (the store's licence check, update check and feedback, the invite server and
 * the release download), for trying and testing the program on this machine.
 *
 *   GET  /store/license   always refuses (403): no licence key is valid here.
 *   GET  /store/update    answers the version of the release it serves.
 *   POST /store/feedback  records every field it received, answers 200 with JSON.
 *   POST /store/invite    records every field it received, answers 200 with JSON.
 *   GET  /store/latest    the release folder it was given, as a zip.
 *
 * Start: stubs.StoreStub <port> <release folder>
 */
object StoreStub {

  /** What feedback and invites received: the path and the form's fields, oldest first. */
  val received = new ConcurrentLinkedQueue[(String, Map[String, String])]()

  def main(args: Array[String]): Unit = {
    start(args(0).toInt, new File(args(1)))
    println(s"Stand-in store listening on http://127.0.0.1:${args(0)}/store/, serving release ${args(1)}")
  }

  def start(port: Int, release: File): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/store/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = try serve(exchange, release) finally exchange.close()
    })
    server.start()
    server
  }

  def serve(exchange: HttpExchange, release: File): Unit = exchange.getRequestURI.getPath match {
    case "/store/license" => reply(exchange, 403, """{"status":"error","error":"License key is not valid."}""")
    case "/store/update" => reply(exchange, 200, s"""{"version":"${version(release)}"}""")
    case path @ ("/store/feedback" | "/store/invite") =>
      val form = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString.split('&').filter(_.nonEmpty).map { pair =>
        val kv = pair.split("=", 2).map(URLDecoder.decode(_, "UTF-8"))
        kv(0) -> kv.lift(1).getOrElse("")
      }.toMap
      received.add(path -> form)
      println(s"$path received $form")
      reply(exchange, 200, """{"status":"ok"}""")
    case "/store/latest" => reply(exchange, 200, zip(release), "application/zip")
    case _ => reply(exchange, 404, """{"status":"error"}""")
  }

  def reply(exchange: HttpExchange, status: Int, body: String): Unit = reply(exchange, status, body.getBytes("UTF-8"), "application/json")

  def reply(exchange: HttpExchange, status: Int, body: Array[Byte], contentType: String): Unit = {
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, body.length)
    exchange.getResponseBody.write(body)
  }

  /** application.version of the server jar in the release's lib/ */
  def version(release: File): String = {
    val confs = Option(new File(release, "lib").listFiles).toSeq.flatten.filter(_.getName.endsWith(".jar")).flatMap { jar =>
      val zip = new ZipFile(jar)
      try Option(zip.getEntry("application.conf")).map(e => Source.fromInputStream(zip.getInputStream(e), "UTF-8").mkString)
      finally zip.close()
    }
    confs.flatMap("""application\.version\s*=\s*"?([0-9.]+)""".r.findFirstMatchIn(_)).map(_.group(1)).headOption.getOrElse("0.0.0")
  }

  /** The release folder as a zip, its files under one top folder of the same name. */
  def zip(release: File): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ZipOutputStream(bytes)
    def add(file: File, name: String): Unit =
      if (file.isDirectory) file.listFiles.foreach(f => add(f, s"$name/${f.getName}"))
      else { out.putNextEntry(new ZipEntry(name)); out.write(Files.readAllBytes(file.toPath)); out.closeEntry() }
    add(release.getCanonicalFile, release.getCanonicalFile.getName)
    out.close()
    bytes.toByteArray
  }
}
