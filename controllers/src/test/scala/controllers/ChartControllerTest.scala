/*
 * Covers chart endpoints: create, list, read, update and delete by the owner, refusal for another
 * member, and public embedding. Embedding is checked on every driver, without signing in.
 */
package controllers

import org.junit.Test
import org.junit.Assert._
import play.api.libs.json._
import play.api.test._
import play.api.test.Helpers._
import TestApp._

class ChartControllerTest {

  /**
   * The defaults are merged with fields using Map ++, so a field with the same key replaces the
   * default; for example, "title" -> "" sends an empty title.
   */
  def chart(as: String, conn: String, fields: (String, String)*) = send(POST, "/chart/create", as,
    (Map("title" -> "Count", "query" -> "SELECT 41 + 1 AS answer", "settings" -> "{}", "db" -> dbName, "conn" -> conn) ++ fields).toSeq: _*)

  @Test def createListGetSaveDelete(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    val conn = connect(id, "mysql")
    // An empty title is refused with BAD_REQUEST.
    assertEquals(BAD_REQUEST, status(chart(id, conn, "title" -> "")))
    val chartId = (contentAsJson(chart(id, conn)) \ "id").as[Long]

    assertEquals(Seq("Count"), json(GET, s"/chart/list/$conn/$dbName", id).as[Seq[JsObject]].map(c => (c \ "title").as[String]))
    assertEquals("SELECT 41 + 1 AS answer", (json(GET, s"/chart/$chartId", id) \ "query").as[String])
    val saved = send(PUT, s"/chart/$chartId", id, "id" -> chartId.toString, "title" -> "Answer", "query" -> "SELECT 42",
      "settings" -> "{}", "db" -> dbName, "conn" -> conn)
    assertEquals(Json.obj("status" -> 1), contentAsJson(saved))
    assertEquals("Answer", (json(GET, s"/chart/$chartId", id) \ "title").as[String])

    // Another member gets NOT_FOUND for read and update, and their delete answers status 0 while
    // the owner's answers status 1.
    assertEquals(NOT_FOUND, status(send(GET, s"/chart/$chartId", other)))
    assertEquals(NOT_FOUND, status(send(PUT, s"/chart/$chartId", other, "title" -> "Mine")))
    assertEquals(Json.obj("status" -> 0), json(DELETE, s"/chart/$chartId", other))
    assertEquals(Json.obj("status" -> 1), json(DELETE, s"/chart/$chartId", id))
    assertEquals(NOT_FOUND, status(send(GET, s"/chart/$chartId", id)))
  }

  @Test def embedsShowPublicChartsOnly(): Unit = withApp() {
    val id = root()
    val page = route(FakeRequest(GET, "/embed")).get
    assertEquals(OK, status(page))
    assertTrue(contentAsString(page).contains("embed-app"))
    for (driver <- drivers) {
      val conn = connect(id, driver)
      // Only the chart created with public=true can be embedded; the default chart is hidden from
      // both embed routes.
      val public = (contentAsJson(chart(id, conn, "public" -> "true")) \ "id").as[Long]
      val hidden = (contentAsJson(chart(id, conn)) \ "id").as[Long]

      val embedded = contentAsJson(route(FakeRequest(GET, s"/embed/chart/$public")).get).as[JsObject]
      assertEquals("Count", (embedded \ "title").as[String])
      // The embedded chart leaves out its query text.
      assertFalse(embedded.keys.contains("query"))
      assertEquals(NOT_FOUND, status(route(FakeRequest(GET, s"/embed/chart/$hidden")).get))

      val data = contentAsJson(route(FakeRequest(GET, s"/embed/data/$public")).get)
      // Embedded data runs the stored query, so 41 + 1 comes back as answer 42 in the first row.
      assertEquals(42, ((data \ "rows")(0) \ "answer").as[Int])
      assertEquals(NOT_FOUND, status(route(FakeRequest(GET, s"/embed/data/$hidden")).get))
    }
  }
}
