/*
 * Runs SQL through the query endpoints on every driver, checking how results, metadata and errors
 * are returned. It also checks numeric types, a refused connection, inserts with bound values, and
 * the listing of databases, tables and columns. Tables are created either through the endpoint or
 * directly with direct, and q_people is dropped before each test.
 */
package controllers

import org.junit.{Before, Test}
import org.junit.Assert._
import play.api.libs.json._
import play.api.test.Helpers._
import TestApp._

class QueryControllerTest {

  /**
   * Dropping q_people first keeps a table left by an earlier failed run from breaking the CREATE
   * statements.
   */
  @Before def dropTable(): Unit = drivers.foreach(direct(_)(_.execute("DROP TABLE IF EXISTS q_people")))

  @Test def runQueries(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      val conn = connect(id, driver)
      def rows(query: String) = (contentAsJson(sql(id, conn, query)) \ "rows").as[JsArray].value
      // Statements that return no rows answer a single row holding the affected count, which is 0
      // for CREATE.
      assertEquals(Json.obj("affected rows" -> 0), rows("CREATE TABLE q_people (id INT PRIMARY KEY, name VARCHAR(20))").head)
      assertEquals(Json.obj("affected rows" -> 2), rows("INSERT INTO q_people VALUES (1, 'Ann'), (2, 'Bob')").head)
      // A lowercase update after leading whitespace still counts as a change and reports one
      // affected row.
      assertEquals(Json.obj("affected rows" -> 1), rows("\n update q_people SET name = 'Bo' WHERE id = 2").head)

      val selected = contentAsJson(sql(id, conn, "SELECT id, name FROM q_people ORDER BY id"))
      assertEquals(Seq(Json.obj("id" -> 1, "name" -> "Ann"), Json.obj("id" -> 2, "name" -> "Bo")), (selected \ "rows").as[JsArray].value)
      // meta lists the columns in select order and records the source table of each.
      assertEquals(Seq("id", "name"), (selected \ "meta").as[Seq[JsObject]].map(m => (m \ "name").as[String]))
      assertEquals("q_people", ((selected \ "meta")(1) \ "table").as[String])

      val failed = sql(id, conn, "SELECT nothing FROM q_missing")
      assertEquals(BAD_REQUEST, status(failed))
      // A failing query answers BAD_REQUEST with the database's error text, which here names the
      // missing table.
      assertTrue((contentAsJson(failed) \ "error").as[String].contains("q_missing"))
      assertEquals(Json.obj("affected rows" -> 0), rows("DROP TABLE q_people").head)
    }
  }

  @Test def doubleAndUnsignedBigintKeepTheirValues(): Unit = withApp() {
    val id = root()
    def row(driver: String, query: String) = (contentAsJson(sql(id, connect(id, driver), query)) \ "rows")(0)
    // 5000000000 is out of Int range and comes from an unsigned cast, so it must arrive as a
    // BigDecimal; both drivers must return the double exactly as 0.3.
    assertEquals(Json.obj("big" -> BigDecimal(5000000000L), "d" -> 0.3),
      row("mysql", "SELECT CAST(5000000000 AS UNSIGNED) + 0 AS big, CAST(0.3 AS DOUBLE) AS d"))
    assertEquals(Json.obj("d" -> 0.3), row("postgresql", "SELECT CAST(0.3 AS double precision) AS d"))
  }

  @Test def unreachableServerAnswersCommunicationError(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      // Nothing answers on port 1, so both drivers must report the fixed communication message
      // from QueryController.errors.
      val conn = connect(id, driver, "port" -> "1")
      val failed = sql(id, conn, "SELECT 1")
      assertEquals(BAD_REQUEST, status(failed))
      assertEquals(QueryController.errors("communication"), (contentAsJson(failed) \ "error").as[String])
    }
  }

  @Test def insertDataBindsValuesInOrder(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      direct(driver)(_.execute("CREATE TABLE q_people (id INT, name VARCHAR(20), note VARCHAR(20))"))
      val conn = connect(id, driver)
      val inserted = send(POST, s"/query/insert/$conn?db=$dbName", id,
        "q" -> "INSERT INTO q_people (id, name, note) VALUES (?, ?, ?)", "values[]" -> "7", "values[]" -> "NULL", "values[]" -> "null")
      assertEquals(OK, status(inserted))
      val row = direct(driver) { st =>
        val rs = st.executeQuery("SELECT id, name, note FROM q_people"); rs.next(); (rs.getInt(1), rs.getString(2), rs.getString(3))
      }
      assertEquals((7, null, "null"), row)
      direct(driver)(_.execute("DROP TABLE q_people"))
    }
  }

  @Test def listDatabasesTablesAndMeta(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      direct(driver)(_.execute("CREATE TABLE q_people (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL)"))
      direct(driver)(_.execute("CREATE INDEX q_people_name ON q_people (name)"))
      val conn = connect(id, driver)
      assertTrue(json(GET, s"/query/databases/$conn", id).as[Seq[String]].contains(dbName))
      assertTrue(json(GET, s"/query/tables/$conn/$dbName", id).as[Seq[String]].contains("q_people"))

      val meta = json(GET, s"/query/meta/$conn/$dbName/q_people", id)
      assertEquals(Seq("id", "name"), (meta \ "columns").as[Seq[String]])
      assertEquals(Seq("id"), (meta \ "primary_keys").as[Seq[String]])
      assertTrue((meta \ "indices").as[Seq[String]].contains("q_people_name"))
      // Column metadata reports nullability as a string, so NOT NULL on name reads "false".
      assertEquals("false", ((meta \ "columnMeta")(1) \ "Null").as[String])
      assertEquals("name", ((meta \ "columnSchema")(1) \ "name").as[String])
      // Metadata for a missing table answers NOT_FOUND.
      assertEquals(NOT_FOUND, status(send(GET, s"/query/meta/$conn/$dbName/q_missing", id)))
      direct(driver)(_.execute("DROP TABLE q_people"))
    }
  }
}
