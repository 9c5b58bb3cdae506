/*
 * Exercises the backup endpoints against the real database servers, reading each export from the
 * backups directory. Database and table exports finish after the reply, so the tests either poll
 * the backup list until finished_at is set or wait for a websocket message. Query exports return
 * already finished and are downloaded straight away. A second team member is used to check that
 * one user cannot download or delete another user's backup.
 */
package controllers

import java.io.File
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import com.ning.http.client.AsyncHttpClient
import com.ning.http.client.websocket._
import org.junit.{Before, Test}
import org.junit.Assert._
import play.api.libs.json._
import play.api.test.Helpers._
import TestApp._

class BackupControllerTest {

  /**
   * Runs before each test on every driver. Row 1 holds a quote doubled for SQL and row 2 holds a
   * NULL, so the dumps show both how quotes are escaped and how NULL is written.
   */
  @Before def makeTable(): Unit = drivers.foreach { driver => direct(driver) { st =>
    st.execute("DROP TABLE IF EXISTS b_items")
    st.execute("CREATE TABLE b_items (id INT PRIMARY KEY, name VARCHAR(20))")
    st.execute("INSERT INTO b_items VALUES (1, 'it''s'), (2, NULL)")
  }}

  /**
   * Reads a whole backup file from the backups directory, relative to the working directory.
   */
  def file(name: String) = scala.io.Source.fromFile(new File("backups", name)).mkString

  /**
   * record is a def, so each waitFor check fetches the list again and finds the backup by id. The
   * method returns the refreshed record once finished_at is no longer JsNull, with 10000 passed as
   * waitFor's limit.
   */
  def finished(as: String, conn: String, id: Long): JsObject = {
    def record = json(GET, s"/backup/list/$conn", as).as[Seq[JsObject]].find(b => (b \ "id").as[Long] == id).get
    waitFor((record \ "finished_at") != JsNull, 10000)
    record
  }

  @Test def exportDatabaseAndNotifyTheWebsocket(): Unit = withServer(19001) {
    // The listener is attached before the backup starts, so the finished message cannot arrive
    // before anything is listening for it.
    val messages = new LinkedBlockingQueue[String]()
    val client = new AsyncHttpClient()
    client.prepareGet("ws://localhost:19001/ws").execute(new WebSocketUpgradeHandler.Builder().addWebSocketListener(
      new WebSocketTextListener {
        def onMessage(message: String) = messages.add(message)
        def onFragment(fragment: String, last: Boolean) = ()
        def onOpen(ws: WebSocket) = ()
        def onClose(ws: WebSocket) = ()
        def onError(t: Throwable) = ()
      }).build()).get()
    val id = root()
    val conn = connect(id, "mysql")
    // A request without db is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/backup", id, "conn" -> conn)))
    val reply = contentAsJson(send(POST, "/backup", id, "conn" -> conn, "db" -> dbName))
    // The reply comes before the export is written, so its filename is still empty; the real name
    // arrives later in the websocket message.
    assertEquals("", (reply \ "backup" \ "filename").as[String])
    val backupId = (reply \ "backup" \ "id").as[Long]

    // poll waits up to 20 seconds. If no message arrives it returns null, and Option(...).get then
    // fails the test.
    val message = Json.parse(Option(messages.poll(20, TimeUnit.SECONDS)).get)
    client.close()
    assertEquals("backup", (message \ "type").as[String])
    assertEquals("finished", (message \ "status").as[String])
    assertEquals(backupId, (message \ "backup" \ "id").as[Long])
    val filename = (message \ "backup" \ "filename").as[String]
    // The file name is built from host, database, backup id and a fixed suffix; for example,
    // backup 7 of db on host gives host-db-7-database-export.sql.
    assertEquals(s"$host-$dbName-$backupId-database-export.sql", filename)
    assertEquals(JsString(filename), finished(id, conn, backupId) \ "filename")

    val dump = file(filename)
    assertTrue(dump.contains("CREATE TABLE `b_items`"))
    // SQL dumps quote every value, so id 1 appears as '1', and the apostrophe in it's stays
    // doubled.
    assertTrue(dump.contains("INSERT INTO `b_items` VALUES ('1', 'it''s');"))
    assertTrue(dump.contains("INSERT INTO `b_items` VALUES ('2', NULL);"))
  }

  @Test def exportTableAndQuery(): Unit = withApp() {
    val id = root()
    val mysql = connect(id, "mysql")
    val table = contentAsJson(send(POST, s"/backup/table/$mysql/$dbName/b_items", id))
    val tableId = (table \ "backup" \ "id").as[Long]
    val dump = file((finished(id, mysql, tableId) \ "filename").as[String])
    assertTrue(dump.contains("DROP TABLE IF EXISTS `b_items`;"))
    assertTrue(dump.contains("INSERT INTO `b_items` VALUES ('1', 'it''s');"))

    for (driver <- drivers) {
      val conn = if (driver == "mysql") mysql else connect(id, driver)
      // A query export without a query is refused.
      assertEquals(BAD_REQUEST, status(send(POST, "/backup/query", id, "conn" -> conn, "db" -> dbName)))
      val reply = contentAsJson(send(POST, "/backup/query", id, "conn" -> conn, "db" -> dbName, "query" -> "SELECT * FROM b_items ORDER BY id"))
      assertEquals("finished", (reply \ "status").as[String])
      val backupId = (reply \ "backup" \ "id").as[Long]
      assertEquals(s"/backup/download/$backupId", (reply \ "url").as[String])
      assertTrue((reply \ "backup" \ "finished_at").isInstanceOf[JsNumber])
      // Query exports are CSV-like. Names and values are double-quoted and separated by a comma
      // and space, the apostrophe is not doubled, and NULL stays unquoted.
      assertEquals("\"id\", \"name\"\n\"1\", \"it's\"\n\"2\", NULL\n", contentAsString(send(GET, s"/backup/download/$backupId", id)))
    }
  }

  @Test def listDownloadAndDelete(): Unit = withApp() {
    val id = root()
    val other = member(id, "two@example.com")
    val conn = connect(id, "mysql", "team_shared" -> "true")
    def export(query: String) = (contentAsJson(send(POST, "/backup/query", id, "conn" -> conn, "db" -> dbName, "query" -> query)) \ "backup" \ "id").as[Long]
    val first = export("SELECT 1 AS one")
    // The pause separates the two exports, so the list, expected newest first as Seq(second,
    // first), has a defined order.
    Thread.sleep(5)
    val second = export("SELECT 2 AS two")

    val listed = json(GET, s"/backup/list/$conn", id).as[Seq[JsObject]]
    assertEquals(Seq(second, first), listed.map(b => (b \ "id").as[Long]))
    assertEquals("root", (listed.head \ "user").as[String])
    assertEquals("\"two\"\n\"2\"\n", contentAsString(send(GET, s"/backup/download/$second", id)))

    // Deleting the file on disk leaves its record in place, so the download then answers
    // BAD_REQUEST with a message instead of content.
    new File("backups", (listed.head \ "filename").as[String]).delete()
    val gone = send(GET, s"/backup/download/$second", id)
    assertEquals(BAD_REQUEST, status(gone))
    assertEquals("Error: Local backup file not found.", contentAsString(gone))

    // Even on a team-shared connection, the other member's delete answers NOT_FOUND and their
    // download answers BAD_REQUEST.
    assertEquals(NOT_FOUND, status(send(DELETE, s"/backup/$first", other)))
    assertEquals(BAD_REQUEST, status(send(GET, s"/backup/download/$first", other)))
    // The owner's delete answers success with res 1, after which only the second backup is listed.
    assertEquals(Json.obj("status" -> "success", "res" -> 1), json(DELETE, s"/backup/$first", id))
    assertEquals(Seq(second), json(GET, s"/backup/list/$conn", id).as[Seq[JsObject]].map(b => (b \ "id").as[Long]))
  }
}
