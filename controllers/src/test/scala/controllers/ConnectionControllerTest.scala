/*
 * Checks the connection endpoints on every driver: create, list, read, update and delete. The test
 * also checks that the password is never returned and is stored encrypted. A second member must
 * not see a private connection but can open a team-shared one.
 */
package controllers

import org.junit.Test
import org.junit.Assert._
import play.api.libs.json._
import play.api.Play.current
import play.api.test.Helpers._
import TestApp._

class ConnectionControllerTest {

  /**
   * Reads the stored connection directly from the application database. The first connection of
   * the user is the one just created, because each loop deletes its connection at the end.
   */
  def stored(user: String) = play.api.db.slick.DB.withSession { implicit s => models.Connection.findAll(user.toLong).head }

  @Test def createListGetSaveDelete(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      val created = contentAsJson(send(POST, "/connection/create", id, "hostname" -> host, "port" -> ports(driver),
        "username" -> dbUser, "password" -> dbPassword, "driver" -> driver, "db" -> dbName))
      // The create reply never includes the password.
      assertFalse(created.as[JsObject].keys.contains("password"))
      val conn = (created \ "id").as[Long]

      val list = json(GET, "/connection/list", id)
      assertEquals(conn, ((list \ "connections")(0) \ "id").as[Long])
      assertEquals("root@example.com", (list \ "user" \ "email").as[String])
      assertEquals(JsBoolean(true), list \ "signup_approval")

      val got = send(GET, s"/connection/$conn", id)
      assertFalse((contentAsJson(got) \ "connection").as[JsObject].keys.contains("password"))
      val charsets = (contentAsJson(got) \ "charsets").as[Seq[String]]
      // utf8mb4 is expected among the charsets only for MySQL.
      assertEquals(driver == "mysql", charsets.contains("utf8mb4"))
      // The stored password differs from the one sent but decrypts back to it with the connection
      // key.
      val password = stored(id).password.get
      assertNotEquals(dbPassword, password)
      assertEquals(Some(dbPassword), helpers.Encryption.decrypt("CONNECTION_KEY_PLACEHOLDER", password))
      assertEquals(OK, status(send(GET, s"/connection/$conn", id))) // the encrypted one still opens it

      val saved = send(PUT, s"/connection/$conn", id, "id" -> conn.toString, "hostname" -> host, "port" -> ports(driver),
        "username" -> dbUser, "password" -> dbPassword, "driver" -> driver, "db" -> dbName, "title" -> "Renamed")
      assertEquals(Json.obj("status" -> 1), contentAsJson(saved))
      assertEquals("Renamed", stored(id).title)

      // The owner's delete answers status 1, and the connection is then NOT_FOUND.
      assertEquals(Json.obj("status" -> 1), json(DELETE, s"/connection/$conn", id))
      assertEquals(NOT_FOUND, status(send(GET, s"/connection/$conn", id)))
    }
  }

  @Test def anotherUsersPrivateConnectionIsNotFound(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    val conn = connect(id, "mysql")
    // For a private connection of another user, read and update answer NOT_FOUND, delete answers
    // status 0, and the list is empty.
    assertEquals(NOT_FOUND, status(send(GET, s"/connection/$conn", other)))
    assertEquals(NOT_FOUND, status(send(PUT, s"/connection/$conn", other, "title" -> "x")))
    assertEquals(Json.obj("status" -> 0), json(DELETE, s"/connection/$conn", other))
    assertEquals(0, (json(GET, "/connection/list", other) \ "connections").as[JsArray].value.size)
    // A team-shared connection opens for the other member.
    val shared = connect(id, "postgresql", "team_shared" -> "true")
    assertEquals(OK, status(send(GET, s"/connection/$shared", other)))
  }
}
