/*
 * Drives the schema builder endpoints on every driver: databases, tables and columns. Index,
 * foreign key and trigger reads are checked per driver, because MySQL and PostgreSQL take
 * different setup. Each test starts from cleaned tables and no sb_created database, and changes
 * are read back through the schema and query endpoints.
 */
package controllers

import org.junit.{Before, Test}
import org.junit.Assert._
import play.api.libs.json._
import play.api.test.Helpers._
import TestApp._

class SchemaBuilderControllerTest {

  @Before def clean(): Unit = drivers.foreach { driver => direct(driver) { st =>
    // sb_child is dropped before sb_items because a test gives it a foreign key to sb_items.
    Seq("sb_child", "sb_items", "sb_renamed").foreach(t => st.execute(s"DROP TABLE IF EXISTS $t"))
    st.execute("DROP DATABASE IF EXISTS sb_created")
  }}

  /**
   * Collects one string field from each object in a JSON array, such as the Field of every column.
   */
  def names(rows: JsValue, key: String) = rows.as[Seq[JsObject]].map(r => (r \ key).as[String])

  @Test def createAndDropDatabase(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      val conn = connect(id, driver)
      def databases = json(GET, s"/query/databases/$conn", id).as[Seq[String]]
      // The charset is left out, which the optional form field accepts.
      assertEquals(OK, status(send(POST, s"/schema/db/$conn", id, "db" -> "sb_created")))
      assertTrue(databases.contains("sb_created"))
      assertEquals(OK, status(send(DELETE, s"/schema/db/$conn/sb_created", id)))
      assertFalse(databases.contains("sb_created"))
    }
  }

  @Test def tablesAndColumns(): Unit = withApp() {
    val id = root()
    for (driver <- drivers) {
      val conn = connect(id, driver)
      def tables = json(GET, s"/schema/tables/$conn/$dbName", id).as[Seq[String]]
      def columns(table: String) = names(json(GET, s"/schema/$conn/$dbName/$table", id) \ "columns", "Field")
      assertEquals(OK, status(send(POST, s"/schema/table/$conn/$dbName", id, "table" -> "sb_items")))
      assertTrue(tables.contains("sb_items"))

      // The column definition differs by driver. MySQL takes the length in its own key and Null
      // "false", while PostgreSQL takes the length inside Type and Null "NO". Both drivers read
      // the column back with Null "false".
      val column = if (driver == "mysql") Seq("Type" -> "varchar", "Length" -> "30", "Null" -> "false") else Seq("Type" -> "varchar(30)", "Null" -> "NO")
      assertEquals(OK, status(send(POST, s"/schema/column/create/$conn/$dbName/sb_items", id, ("Field" -> "title") +: column: _*)))
      // Position 1 is the new column, since a freshly created table already holds id at position
      // 0.
      val title = (json(GET, s"/schema/$conn/$dbName/sb_items", id) \ "columns")(1)
      assertEquals(("title", "false"), ((title \ "Field").as[String], (title \ "Null").as[String]))

      // Setting the Field parameter renames the column, here from title to headline.
      assertEquals(OK, status(send(POST, s"/schema/$conn/$dbName/sb_items", id, "field" -> "title", "param" -> "Field", "value" -> "headline")))
      assertEquals(Seq("id", "headline"), columns("sb_items"))
      assertEquals(NOT_FOUND, status(send(POST, s"/schema/$conn/$dbName/sb_items", id, "field" -> "nothing", "param" -> "Field", "value" -> "x")))
      assertEquals(OK, status(send(DELETE, s"/schema/column/$conn/$dbName/sb_items/headline", id)))
      assertEquals(Seq("id"), columns("sb_items"))

      assertEquals(OK, status(send(PUT, s"/schema/table/rename/$conn/$dbName/sb_items", id, "new_table_name" -> "sb_renamed")))
      // After the rename, the old name is gone and the new one is listed.
      assertEquals((false, true), (tables.contains("sb_items"), tables.contains("sb_renamed")))
      assertEquals(OK, status(send(DELETE, s"/schema/table/$conn/$dbName/sb_renamed", id)))
      assertFalse(tables.contains("sb_renamed"))
    }
  }

  @Test def indexesForeignKeysAndTriggersOnMySQL(): Unit = withApp() {
    val id = root()
    val conn = connect(id, "mysql")
    def table(name: String) = json(GET, s"/schema/$conn/$dbName/$name", id)
    direct("mysql") { st =>
      // order is a reserved word, so it is backquoted here; the index request later names it bare.
      st.execute("CREATE TABLE sb_items (id INT PRIMARY KEY, code INT NOT NULL, `order` INT)")
      st.execute("CREATE TABLE sb_child (id INT PRIMARY KEY, item_id INT NOT NULL)")
      st.execute("CREATE TRIGGER sb_trigger BEFORE INSERT ON sb_items FOR EACH ROW SET NEW.code = NEW.code + 1")
    }
    assertEquals(Seq("sb_trigger"), names(table("sb_items") \ "triggers", "Trigger"))

    assertEquals(OK, status(send(POST, s"/schema/index/$conn/$dbName/sb_items", id, "name" -> "sb_code", "indextype" -> "unique", "columns" -> "code")))
    val index = (table("sb_items") \ "indexes").as[Seq[JsObject]].find(i => (i \ "Name").as[String] == "sb_code").get
    // Index entries report columns as text and uniqueness as the string "true".
    assertEquals(("code", "true"), ((index \ "Columns").as[String], (index \ "Unique").as[String]))
    assertEquals(OK, status(send(DELETE, s"/schema/index/$conn/$dbName/sb_items/sb_code", id)))
    // After the unique index is deleted, only the primary key index remains.
    assertEquals(Seq("PRIMARY"), names(table("sb_items") \ "indexes", "Name"))
    assertEquals(OK, status(send(POST, s"/schema/index/$conn/$dbName/sb_items", id, "name" -> "sb_order", "indextype" -> "index", "columns" -> "code, order")))
    // The index on "code, order" reads back as one entry with columns "code,order", with no space.
    assertEquals(Seq("code,order"), (table("sb_items") \ "indexes").as[Seq[JsObject]].filter(i => (i \ "Name").as[String] == "sb_order").map(i => (i \ "Columns").as[String]))

    // The referential actions are sent in uppercase, which the form's check accepts.
    assertEquals(OK, status(send(POST, s"/schema/fk/$conn/$dbName/sb_child", id, "name" -> "sb_fk", "columns" -> "item_id",
      "referenced_table" -> "sb_items", "referenced_columns" -> "id", "on_delete" -> "CASCADE", "on_update" -> "RESTRICT")))
    val fk = (table("sb_child") \ "foreign_keys")(0)
    assertEquals(("sb_fk", "sb_items"), ((fk \ "Constraint").as[String], (fk \ "Referenced_Table").as[String]))
    assertEquals(OK, status(send(DELETE, s"/schema/fk/$conn/$dbName/sb_child/sb_fk", id)))
    assertEquals(Seq.empty, names(table("sb_child") \ "foreign_keys", "Constraint"))
  }

  /**
   * PostgreSQL indexes and the foreign key are created directly. The test then checks that they
   * read back under the same keys as MySQL, with the primary key index named sb_items_pkey and an
   * empty trigger list.
   */
  @Test def indexesAndForeignKeysOnPostgreSQL(): Unit = withApp() {
    val id = root()
    val conn = connect(id, "postgresql")
    direct("postgresql") { st =>
      st.execute("CREATE TABLE sb_items (id INT PRIMARY KEY, code INT NOT NULL)")
      st.execute("CREATE UNIQUE INDEX sb_code ON sb_items (code)")
      st.execute("CREATE TABLE sb_child (id INT PRIMARY KEY, item_id INT NOT NULL CONSTRAINT sb_fk REFERENCES sb_items (id))")
    }
    val items = json(GET, s"/schema/$conn/$dbName/sb_items", id)
    assertEquals(Set("sb_items_pkey", "sb_code"), names(items \ "indexes", "Name").toSet)
    assertEquals(Seq.empty, (items \ "triggers").as[Seq[JsObject]])
    val fk = (json(GET, s"/schema/$conn/$dbName/sb_child", id) \ "foreign_keys")(0)
    assertEquals(("sb_fk", "sb_items"), ((fk \ "Constraint").as[String], (fk \ "Referenced_Table").as[String]))
  }

  /**
   * Each request leaves out at least one required field and must answer BAD_REQUEST with a
   * non-empty errors object. sb_items does not exist here, which does not matter, because the
   * controller rejects the form before it opens a connection.
   */
  @Test def missingFieldsAreRefused(): Unit = withApp() {
    val id = root()
    val conn = connect(id, "mysql")
    for ((method, path, form) <- Seq(
      (POST, s"/schema/db/$conn", Seq("charset" -> "utf8")),
      (POST, s"/schema/table/$conn/$dbName", Seq()),
      (PUT, s"/schema/table/rename/$conn/$dbName/sb_items", Seq()),
      (POST, s"/schema/column/create/$conn/$dbName/sb_items", Seq("Field" -> "title")),
      (POST, s"/schema/$conn/$dbName/sb_items", Seq("field" -> "id", "value" -> "x")),
      (POST, s"/schema/index/$conn/$dbName/sb_items", Seq("name" -> "i", "indextype" -> "unique")),
      (POST, s"/schema/fk/$conn/$dbName/sb_items", Seq("name" -> "f", "columns" -> "id")))) {
      val refused = send(method, path, id, form: _*)
      assertEquals(path, BAD_REQUEST, status(refused))
      assertTrue((contentAsJson(refused) \ "errors").as[JsObject].keys.nonEmpty)
    }
  }
}
