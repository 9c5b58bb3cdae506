/*
 * Checks that run queries appear in the query history of their own database, and that favorites
 * show the user's own plus team-shared ones from others.
 */
package controllers

import org.junit.Test
import org.junit.Assert._
import play.api.libs.json._
import play.api.test.Helpers._
import TestApp._

class HistoryControllerTest {

  @Test def runQueriesShowInTheirDatabasesHistory(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      val conn = connect(id, driver)
      assertEquals(OK, status(sql(id, conn, "SELECT 1 AS one")))
      // recent is a def, so each waitFor check fetches the history again.
      def recent = json(GET, s"/history/query/$conn/$dbName", id).as[Seq[JsObject]]
      waitFor(recent.nonEmpty) // written after the reply
      assertEquals(Seq("SELECT 1 AS one"), recent.map(q => (q \ "query").as[String]))
      assertEquals(JsBoolean(false), recent.head \ "is_favorite")
      // History is kept per database, so another database name lists nothing.
      assertEquals(Seq.empty, json(GET, s"/history/query/$conn/otherdb", id).as[Seq[JsObject]])
    }
  }

  @Test def favoritesOwnAndTeamShared(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    val conn = connect(id, "mysql", "team_shared" -> "true")
    // Sends the full favorite form, with a fixed hash "-" and the query also used as its name.
    def favorite(as: String, query: String, shared: Boolean) = send(POST, "/history/favorite", as, "conn_id" -> conn,
      "hash" -> "-", "db" -> dbName, "query" -> query, "name" -> query, "team_shared" -> shared.toString)

    val created = contentAsJson(favorite(id, "SELECT 'mine'", shared = false))
    assertEquals(JsBoolean(true), created \ "is_favorite")
    favorite(other, "SELECT 'shared'", shared = true)
    favorite(other, "SELECT 'private'", shared = false)
    // A favorite without db, query or name is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/history/favorite", id, "conn_id" -> conn, "hash" -> "-")))

    val listed = json(GET, s"/history/favorites/$conn/$dbName", id).as[Seq[JsObject]].map(q => (q \ "query").as[String])
    // Root sees its own private favorite and the other member's shared one, but not the other
    // member's private one.
    assertEquals(Set("SELECT 'mine'", "SELECT 'shared'"), listed.toSet)
  }
}
