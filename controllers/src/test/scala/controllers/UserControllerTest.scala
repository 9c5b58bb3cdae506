/*
 * Exercises the user routes end to end: sign-up, approval, sign-in and out, account editing,
 * root-only actions, licences and the auto-update trigger. Each test starts a fresh program on an
 * in-memory database through withApp, so the first sign-up in a test gets user id 1 and becomes
 * root, and later users get 2 and 3 in order. TestApp's root and member helpers give each test
 * known users to start from.
 */
package controllers

import java.io.File
import java.nio.file.Files
import java.sql.Timestamp
import org.junit.Test
import org.junit.Assert._
import play.api.libs.json._
import play.api.test._
import play.api.test.Helpers._
import play.api.Play.current
import TestApp._

class UserControllerTest {

  @Test def firstRunSendsToSignupWithLicenseField(): Unit = withApp() {
    // With no users yet, the login page sends to sign-up, and that form asks for a licence key.
    assertEquals(Some("/signup"), redirectLocation(route(FakeRequest(GET, "/login")).get))
    val page = route(FakeRequest(GET, "/signup")).get
    assertEquals(OK, status(page))
    assertTrue(contentAsString(page).contains("name=\"license\""))
  }

  @Test def signUpMakesRootWithTrialThenWaitsForApproval(): Unit = withApp() {
    val first = signUp("root@example.com")
    assertEquals("ok", (contentAsJson(first) \ "status").as[String])
    val id = session(first).get("user_id").get
    val account = contentAsJson(route(request(GET, "/user", Some(id))).get)
    assertEquals(JsBoolean(true), account \ "is_root")
    assertEquals(JsBoolean(true), account \ "approved")
    assertEquals("TRIAL", models.License.findLatest.get.license)
    // Once root exists the sign-up page changes and offers the sign-in link.
    assertTrue(route(FakeRequest(GET, "/signup")).map(contentAsString(_)).get.contains("sign in here"))

    // With approval on, a user who signs up after root stays unapproved and gets no session.
    val second = signUp("two@example.com")
    assertEquals("unapproved", (contentAsJson(second) \ "status").as[String])
    assertEquals(None, session(second).get("user_id"))

    // A taken address and a five-character password are reported in one reply, each under its own
    // field.
    val refused = signUp("two@example.com", "short")
    assertEquals(BAD_REQUEST, status(refused))
    val errors = contentAsJson(refused) \ "errors"
    assertEquals(Json.arr("Email address already in use"), errors \ "email")
    assertEquals(Json.arr("Minimum length is 6"), errors \ "password")
  }

  /**
   * With app.signup_approval off, later users are signed in as soon as they sign up.
   */
  @Test def signUpWithoutApprovalSignsIn(): Unit = withApp("app.signup_approval" -> false) {
    root()
    val second = signUp("two@example.com")
    assertEquals("ok", (contentAsJson(second) \ "status").as[String])
    assertTrue(session(second).get("user_id").isDefined)
  }

  @Test def signInAndOut(): Unit = withApp() {
    root()
    status(signUp("two@example.com"))
    def login(email: String, password: String) =
      route(FakeRequest(POST, "/login").withFormUrlEncodedBody("email" -> email, "password" -> password)).get

    val ok = login("root@example.com", "secret1")
    assertEquals(Some("/"), redirectLocation(ok))
    // Root is the first user of the fresh database, so its session id is 1.
    assertEquals(Some("1"), session(ok).get("user_id"))
    assertEquals("10", cookies(ok).get("user_count").get.value)
    // The licence expiry cookie must hold two digits, two digits and four digits, split by
    // slashes.
    assertTrue(cookies(ok).get("license_expires_at").get.value.matches("""\d\d/\d\d/\d{4}"""))

    val wrong = login("root@example.com", "wrong-password")
    assertEquals(BAD_REQUEST, status(wrong))
    assertTrue(contentAsString(wrong).contains("Invalid email or password"))

    // The user signed up above is not approved, so a correct password leads to /unapproved rather
    // than /.
    assertEquals(Some("/unapproved"), redirectLocation(login("two@example.com", "secret1")))
    assertEquals(OK, status(route(FakeRequest(GET, "/unapproved")).get))

    val out = route(request(GET, "/logout", Some("1"))).get
    assertEquals(Some("/login"), redirectLocation(out))
    assertTrue(session(out).isEmpty)
  }

  @Test def pagesNeedSignIn(): Unit = withApp() {
    val id = root()
    for (page <- Seq("/", "/dev")) {
      // Without a session each page redirects to /login; with root's id it renders the page
      // containing content-app.
      assertEquals(Some("/login"), redirectLocation(route(FakeRequest(GET, page)).get))
      val shown = route(request(GET, page, Some(id))).get
      assertEquals(OK, status(shown))
      assertTrue(contentAsString(shown).contains("content-app"))
    }
  }

  @Test def usersListGetAndSaveOwnAccount(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    assertEquals(2, contentAsJson(route(request(GET, "/user/list", Some(id))).get).as[JsArray].value.size)
    assertEquals("two@example.com", (contentAsJson(route(request(GET, s"/user/$other", Some(id))).get) \ "email").as[String])
    // No user 99 exists, so the lookup answers 404.
    assertEquals(NOT_FOUND, status(route(request(GET, "/user/99", Some(id))).get))

    // Saving one's own account needs the current password: nope is refused, while secret1 together
    // with new_password saves and replaces it.
    val refused = send(PUT, s"/user/$id", id, "name" -> "R", "email" -> "r@example.com", "password" -> "nope")
    assertEquals(BAD_REQUEST, status(refused))
    val saved = send(PUT, s"/user/$id", id, "name" -> "R", "email" -> "r@example.com", "password" -> "secret1", "new_password" -> "secret2")
    assertEquals(OK, status(saved))
    val account = contentAsJson(route(request(GET, "/user", Some(id))).get)
    assertEquals("r@example.com", (account \ "email").as[String])
    // Checks the new password straight through Users.authenticate on a database session, outside
    // the HTTP routes.
    assertTrue(models.Users.authenticate("r@example.com", "secret2")(play.api.db.slick.DB.createSession).isDefined)
  }

  @Test def approveAndDeleteAreForRootOnly(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    // This third user gets id 3 and stays unapproved.
    status(signUp("three@example.com"))
    // Approving and deleting need root: the approved member is refused, and root cannot delete
    // itself either.
    assertEquals(UNAUTHORIZED, status(send(POST, "/user/approve/3", other)))
    assertEquals(UNAUTHORIZED, status(send(DELETE, s"/user/$id", other)))
    assertEquals(UNAUTHORIZED, status(send(DELETE, s"/user/$id", id)))

    val now = new Timestamp(System.currentTimeMillis)
    // A newer licence titled Two users becomes the latest; with root and the member already
    // approved, approving user 3 is then refused.
    models.License.create(models.LicenseCase(None, "Two users", "KEY-2", 2, 2, true, "t", 2, now, None))
    assertEquals("error", (contentAsJson(send(POST, "/user/approve/3", id)) \ "status").as[String])

    // Deleting the member frees a place, so the same approval then succeeds.
    assertEquals(Json.obj("status" -> 1), contentAsJson(send(DELETE, s"/user/$other", id)))
    assertEquals("success", (contentAsJson(send(POST, "/user/approve/3", id)) \ "status").as[String])
  }

  @Test def licencesListDeleteAndLatest(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    // Any approved user may read the latest licence, here the trial, whose count covers root and
    // the member.
    val latest = contentAsJson(route(request(GET, "/user/license", Some(other))).get)
    assertEquals("Trial License", (latest \ "license" \ "title").as[String])
    assertEquals(2, (latest \ "current_user_count").as[Int])

    assertEquals(UNAUTHORIZED, status(route(request(GET, "/user/licenses", Some(other))).get))
    val all = contentAsJson(route(request(GET, "/user/licenses", Some(id))).get).as[JsArray].value
    val licenseId = (all.head \ "id").as[Long]
    assertEquals(UNAUTHORIZED, status(send(DELETE, s"/user/license/$licenseId", other)))
    assertEquals(Json.obj("status" -> 1), contentAsJson(send(DELETE, s"/user/license/$licenseId", id)))
    // With its only licence deleted, the latest licence comes back as JSON null.
    assertEquals(JsNull, contentAsJson(route(request(GET, "/user/license", Some(id))).get) \ "license")
  }

  @Test def autoUpdateStartsTheInstallationsUpdater(): Unit = {
    // Builds an installation folder: the project's conf for withAppIn to read, and a bin/update
    // script that writes its arguments and UPDATE_URL to a file named started.
    val install = Files.createTempDirectory("install").toFile
    Files.copy(new File("conf/application.conf").toPath, Files.createDirectories(new File(install, "conf").toPath).resolve("application.conf"))
    val updater = new File(Files.createDirectories(new File(install, "bin").toPath).toFile, "update")
    Files.write(updater.toPath, "#!/bin/sh\necho \"$* $UPDATE_URL\" > started\n".getBytes)
    updater.setExecutable(true)
    withAppIn(install, "app.release_url" -> "http://127.0.0.1:9/latest") {
      // The reply comes before the script has run, so the test waits below, up to waitFor's
      // default of 5000 ms, for its file.
      assertEquals(Json.obj("status" -> "updating"), contentAsJson(send(GET, "/auto-update", root())))
    }
    val started = new File(install, "started")
    waitFor(started.exists)
    // The program must run bin/update with --auto-start and pass app.release_url as UPDATE_URL.
    assertEquals("--auto-start http://127.0.0.1:9/latest", scala.io.Source.fromFile(started).mkString.trim)
  }
}
