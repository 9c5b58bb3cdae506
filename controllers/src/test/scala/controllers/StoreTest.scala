/*
 * Drives the program's licence, update-check, feedback and invite routes against StoreStub, a
 * local HTTP server started once for the whole class on a fixed port. The companion object builds
 * a release folder whose jar reports version 1.2.0 and points the program's four store URLs at
 * that server. Each test then runs the program through withApp, and received reads back the forms
 * the server recorded.
 */
package controllers

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._
import play.api.libs.json._
import play.api.test._
import play.api.test.Helpers._
import scala.collection.JavaConverters._
import play.api.Play.current
import stubs.StoreStub
import TestApp._

/** The jobs that reach the maker's servers, against the stand-in started on this machine. */
object StoreTest {
  val port = 19100
  var stub: com.sun.net.httpserver.HttpServer = _

  /** A release folder whose server jar says version 1.2.0 */
  @BeforeClass def startStub(): Unit = {
    val release = Files.createTempDirectory("release").toFile
    new File(release, "lib").mkdir()
    val jar = new ZipOutputStream(new FileOutputStream(new File(release, "lib/app.jar")))
    jar.putNextEntry(new ZipEntry("application.conf"))
    // StoreStub.version finds this setting by regex in the jars under lib, so /store/update
    // answers 1.2.0, the number checkUpdates expects.
    jar.write("application.version=\"1.2.0\"\n".getBytes)
    jar.close()
    stub = StoreStub.start(port, release)
  }

  @AfterClass def stopStub(): Unit = stub.stop(0)

  def store(path: String) = s"http://127.0.0.1:$port/store/$path"
  val settings = Seq("app.license_url" -> store("license"), "app.update_url" -> store("update"),
    "app.feedback_url" -> store("feedback"), "app.invite_url" -> store("invite"))

  /**
   * StoreStub.received is one queue for the whole JVM and keeps earlier tests' entries, so callers
   * take .last rather than counting entries.
   */
  def received(path: String) = StoreStub.received.asScala.filter(_._1 == s"/store/$path").map(_._2).toList
}

class StoreTest {
  import StoreTest._

  @Test def licenceKeysAreRefused(): Unit = withApp(settings: _*) {
    val checked = route(FakeRequest(POST, "/user/license").withJsonBody(Json.obj("license" -> "KEY-1"))).get
    assertEquals(BAD_REQUEST, status(checked))
    assertEquals("error", (contentAsJson(checked) \ "status").as[String])

    // The store's licence URL always answers 403, so this sign-up fails on the key; it must leave
    // no licence and no user behind, or the next sign-up with this address would not be the first.
    val refused = signUp("root@example.com", license = Some("KEY-1"))
    assertEquals(Json.arr("License key is not valid"), contentAsJson(refused) \ "errors" \ "license")
    assertEquals(None, models.License.findLatest)
    assertEquals("ok", (contentAsJson(signUp("root@example.com")) \ "status").as[String])
    assertEquals("TRIAL", models.License.findLatest.get.license)
  }

  @Test def checkUpdates(): Unit = {
    // 1.0.0 is below the served 1.2.0, so an update is reported; 1.2.0 equals it, and an equal
    // version is not newer.
    for ((current, newer) <- Seq("1.0.0" -> true, "1.2.0" -> false)) withApp(settings :+ ("application.version" -> current): _*) {
      val checked = contentAsJson(route(FakeRequest(GET, "/check-updates")).get)
      assertEquals(JsBoolean(newer), checked \ "new_update")
      assertEquals("1.2.0", (checked \ "latest_version").as[String])
    }
    // Only the update URL is set, to port 1 where nothing listens; the failed call must turn into
    // a 400 with an error status.
    withApp("app.update_url" -> "http://127.0.0.1:1/store/update") {
      val unreachable = route(FakeRequest(GET, "/check-updates")).get
      assertEquals(BAD_REQUEST, status(unreachable))
      assertEquals("error", (contentAsJson(unreachable) \ "status").as[String])
    }
  }

  @Test def feedbackReachesTheStore(): Unit = withApp(settings: _*) {
    // root() signs up the first user, which creates the TRIAL licence that the feedback form then
    // carries.
    root()
    val sent = route(FakeRequest(POST, "/feedback").withJsonBody(Json.obj("body" -> "Works well"))).get
    assertEquals(Json.obj("status" -> "success"), contentAsJson(sent))
    assertEquals(Map("body" -> "Works well", "license" -> "TRIAL"), received("feedback").last)
  }

  @Test def invitesAreStoredAndSent(): Unit = withApp(settings: _*) {
    val id = root()
    assertEquals(BAD_REQUEST, status(send(POST, "/invite/send", id, "receiver_email" -> "not-an-email")))
    val sent = contentAsJson(send(POST, "/invite/send", id, "receiver_email" -> "new@example.com"))
    assertEquals("success", (sent \ "status").as[String])

    val invites = json(GET, "/invite/list", id).as[Seq[JsObject]]
    assertEquals(Seq("new@example.com"), invites.map(i => (i \ "receiver_email").as[String]))
    // The link sent to the store and the one returned to the caller must be the same URL, ending
    // in this secret.
    val secret = models.Invite.findAll.head.secret
    assertEquals(42, secret.length)
    val form = received("invite").last
    assertEquals(("root@example.com", "new@example.com"), (form("inviter_email"), form("receiver_email")))
    assertTrue(form("datazenit_url").endsWith(s"/signup?invite=$secret"))
    assertEquals(form("datazenit_url"), (sent \ "invite_url").as[String])
  }
}
