/*
 * Runs SQL against a user's saved database connection and returns the results and schema metadata
 * as JSON. Each action goes through withConnection, which loads the connection for that user,
 * builds a JDBC URL, opens the database in auto-commit mode and hands a session to the action
 * body. For free-form SQL, queryExecutor uses the leading keyword to choose between an update
 * path, which returns an affected-row count, and a list path. On the list path, toMap records each
 * column's value and metadata, and extractRowMeta and convertToJson turn that into JSON. Query
 * history is written asynchronously, and connection failures become 400 responses carrying an
 * error message.
 */
package controllers

import java.sql.{DriverManager, Timestamp, SQLException}
import play.api.mvc._
import play.api.Play.current
import scalikejdbc._
import scalikejdbc.metadata.Table
import models.{
  ConnectionCase,
  Connection,
  Query,
  QueryCase,
  Chart
}
import play.api.libs.json._
import play.api.db.slick._
import scala.collection.immutable.ListMap
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException
import org.postgresql.util.PSQLException
import play.api.libs.concurrent.Execution.Implicits._
import scala.language.postfixOps

object QueryController extends Controller with Secured {

  /**
   * Build JDBC URL.
   */
  def buildUrl(conn: ConnectionCase, db: Option[String]) = {
    val zeroDate = "?zeroDateTimeBehavior=convertToNull"
    val ssl = if (conn.ssl) "&ssl=true" else ""
    val props = if (conn.driver == "postgresql") {
      "&stringtype=unspecified&OpenSourceSubProtocolOverride=true"
    } else ""
    // Any host ending in the redshift suffix gets the "redshift" subprotocol whatever driver is
    // stored, while the extra properties above still follow the stored driver.
    val driver = if (conn.hostname.endsWith("redshift.amazonaws.com")) "redshift" else conn.driver
    // scalastyle:off
    s"jdbc:$driver://${conn.hostname}:${conn.port}/${db.getOrElse(conn.db)}$zeroDate$props$ssl"
  }

  /**
   * Convert ResultSet row into Map
   */
  def toMap(rs: WrappedResultSet): ListMap[String, ListMap[String, Any]] = {
    (1 to rs.metaData.getColumnCount).foldLeft(ListMap[String, ListMap[String, Any]]()) { (l: ListMap[String, ListMap[String, Any]], i: Int) => l + (rs.metaData.getColumnLabel(i) -> ListMap(
      "value" -> rs.any(i),
      "type" -> rs.metaData.getColumnTypeName(i),
      "size" -> rs.metaData.getColumnDisplaySize(i),
      "label" -> rs.metaData.getColumnLabel(i),
      "table" -> rs.metaData.getTableName(i),
      "db" -> rs.metaData.getSchemaName(i)
    ))
    }
  }

  /**
   * Connection wrapper for usage with scalikeJDBC
   */
  def withConnection(id: Long, user: Long, db: Option[String] = None)(f: (DB, ConnectionCase) => DBSession => Result)(implicit s: play.api.db.slick.Session): Result = {
    try {
      // The lookup is scoped to the user, so another user's connection id yields NotFound; using
      // closes the JDBC connection once f returns.
      Connection.findById(id, user).map { conn =>
        using(new DB(DriverManager.getConnection(buildUrl(conn, db), conn.username, conn.password.orNull))) { db =>
          db autoCommit f(db, conn)
        }
      }.getOrElse(NotFound)
    } catch {
      // The two driver-specific cases are SQLException subclasses, so they must stay above the
      // generic case or they would never match.
      case e: CommunicationsException => BadRequest(Json.obj("error" -> errors.get("communication"), "code" -> "0001"))
      // SQLState 08001 maps to the shared connection message; any other Postgres error returns the
      // driver's own message, and unlike the other cases no code is included.
      case e: PSQLException =>
        // scalastyle:off
        val err = if (e.getSQLState() == "08001") errors("communication") else e.getMessage
        BadRequest(Json.obj("error" -> err))
      case e: SQLException => BadRequest(Json.obj("error" -> e.getMessage, "code" -> "0001"))
    }
  }

  /**
   * Different queries for listing database.
   */
  def listDatabasesQuery(driver: String) = {
    // Any driver other than postgresql or redshift is treated as MySQL and uses SHOW DATABASES.
    if (driver == "postgresql") {
      // Postgres lists only databases the user may connect to; the redshift query below drops that
      // privilege check.
      SQL(
        """SELECT datname FROM pg_database WHERE datistemplate = false 
        | and has_database_privilege(datname, 'CONNECT') = true""".stripMargin)
        .map(rs => rs.string("datname"))
    } else if (driver == "redshift") {
      SQL(
        """SELECT datname FROM pg_database WHERE datistemplate = false""".stripMargin)
        .map(rs => rs.string("datname"))
    } else {
      SQL("SHOW DATABASES").map(rs => rs.string("Database"))
    }
  }

  /**
   * Converts to JSON.
   */
  def convertToJson(entities: List[Map[String, Any]]): List[JsValue] = {
    import helpers.AnyWriter._
    // Each value is serialized through the implicit writer from helpers.AnyWriter, and column
    // order follows the map's iteration order.
    entities.map { row =>
      JsObject(row.map { col =>
        (col._1, Json.toJson(col._2))
      }.toSeq)
    }
  }

  val errors = Map("communication" -> "Unable to establish connection to the database server.")

  /**
   * Add query to history.
   */
  def addQueryToHistory(id: Long, query: String, db: Option[String], user: Long) = {
    import play.api.libs.concurrent.Akka
    import scala.concurrent.duration._
    // Scheduling on the Akka scheduler moves the insert off the request thread, so the history
    // entry is written even when the query later fails.
    Akka.system.scheduler.scheduleOnce(10 microsecond) {
      play.api.db.slick.DB.withSession { session =>
        // The query text fills two fields of QueryCase, and the timestamp is taken when the task
        // runs rather than when the request arrived.
        val data = QueryCase(None, id, query, db, None, query, user, new Timestamp(System.currentTimeMillis), None, false)
        Query.create(data)(session)
      }
    }
  }

  /**
   * Retrieve meta information from current Row.
   */
  def extractRowMeta(row: Option[ListMap[String, ListMap[String, Any]]]): Option[Iterable[JsObject]] = {
    // Metadata comes from the first row only; an empty result gives None, so "meta" is serialized
    // as null.
    row.map { row =>
      row.map { field =>
        val fieldData = field._2
        // A missing or null table name becomes an empty string.
        val table = if (fieldData.isDefinedAt("table") && fieldData("table") != null) field._2("table").toString else ""
        Json.obj("typeName" -> field._2("type").toString, "size" -> field._2("size").toString.toLong, "name" -> field._2("label").toString, "table" -> table)
      }
    }
  }

  /**
   * Predicate for checking query type.
   *
   * @return true for data manipulation and schema statements, which return no result set.
   */
  def isDataManipulationQuery(query: String) = {
    // (?s) lets "." match newlines, so multi-line statements match. The test runs after trim and
    // lowercase, so "  UPDATE t\nSET x=1" gives true and "select 1" gives false.
    val update = """(?s)^(update|insert|delete|create|drop|alter|truncate|rename).*""".r
    query.trim.toLowerCase match {
      case update(_) => true
      case _ => false
    }
  }

  /**
   * Execute query and collect results into immutable Map
   */
  def queryExecutor(query: String)(implicit s: DBSession): JsObject = {
    if (isDataManipulationQuery(query)) {
      // update returns the affected-row count; the row mapper given to map is not used on this
      // path.
      val result = SQL(query).map(rs => toMap(rs)).update.apply()
      // The count is wrapped as a one-row, one-column table so the response has the same meta/rows
      // shape as a select.
      val rows: List[ListMap[String, Int]] = List(ListMap("affected rows" -> result))
      val meta: List[ListMap[String, Any]] = List(ListMap("name" -> "affected rows", "size" -> 255, "typeName" -> "VARCHAR"))
      Json.obj("meta" -> JsArray(convertToJson(meta)), "rows" -> Json.toJson(rows))
    } else {
      // The whole result set is read into memory before conversion.
      val result = SQL(query).map { rs => toMap(rs)}.list.apply()
      // Only each column's "value" entry is kept for rows; the rest feeds the metadata.
      val entities: List[Map[String, Any]] = result.map(row => row.map(col => (col._1, col._2("value"))))

      val meta = extractRowMeta(result.headOption)

      val rows = new JsArray(convertToJson(entities))
      Json.obj("meta" -> meta, "rows" -> rows)
    }
  }

  /**
   * Retrieve data for current query.
   */
  def getQueryData(id: Long, db: Option[String]) = IsAuthenticated(parse.urlFormEncoded) { user =>
    implicit rs =>
      // When "q" is absent, a trivial test query runs instead.
      val query = rs.body.get("q").fold("SELECT 1 as test;")(_.head)
      // History is recorded before the connection is opened, so failed or unreachable queries are
      // logged too.
      addQueryToHistory(id, query, db, user)
      withConnection(id, user, db) { (dbinst, conn) => implicit s =>
        Ok(queryExecutor(query))
      }
  }

  /**
   * Public access for charts.
   */
  def getEmbedData(id: Long) = DBAction { implicit rs =>
    // No user check happens here; the chart's stored owner id is what authorizes the connection
    // lookup.
    Chart.findEmbedById(id).map { chart =>
      withConnection(chart.conn, chart.user, Some(chart.db)) { (dbinst, conn) => implicit s =>
        Ok(queryExecutor(chart.query))
      }
    }.getOrElse(NotFound)
  }

  /**
   * Parse some of passed types and convert into SQL type.
   */
  def parseSQLValue(value: String): Any = {
    value match {
      // Only the exact string "NULL" becomes SQL null; every other value, numbers included, is
      // bound as a string.
      case "NULL" => null
      case values: String => values
    }
  }

  /**
   * Simple check for numeric value
   */
  def isNumeric(v: String) = v.forall(_.isDigit)

  /**
   * Execute provided query.
   */
  def insertData(id: Long, db: Option[String]) = IsAuthenticated(parse.urlFormEncoded) { user =>
    implicit rs =>
      // Throws if "q" is missing. Entries from "values[]" are bound in order to the statement's
      // placeholders.
      val query = rs.body.get("q").map(_.head).get
      //scalastyle:off
      val values: Seq[Any] = rs.body.get("values[]").getOrElse(List()).map(p => parseSQLValue(p))

      withConnection(id, user, db) { (dbinst, conn) => implicit s =>
        // execute yields the JDBC flag, which is true when the first result is a result set, not a
        // success indicator.
        val status = SQL(query).bind(values: _*).execute.apply()
        Ok(Json.obj("status" -> status))
      }
  }

  /**
   * List databases available on the connection.
   */
  def listDatabases(id: Long) = IsAuthenticated { user =>
    implicit rs =>
      withConnection(id, user) { (dbinst, conn) => implicit s =>
        // The dialect is chosen by the stored driver name, not the URL's subprotocol.
        val dbs = listDatabasesQuery(conn.driver).list.apply()
        Ok(Json.toJson(dbs))
      }
  }

  /**
   * Supported table types by db driver.
   */
  def tableTypes(driver: String) = {
    // Postgres is limited to tables and views; other drivers also list system, temporary, alias
    // and synonym types.
    if (driver == "postgresql") Array("TABLE", "VIEW")
    else Array("TABLE", "VIEW", "SYSTEM VIEW", "GLOBAL TEMPORARY",
      "LOCAL TEMPORARY", "ALIAS", "SYNONYM", "SYSTEM TABLE")
  }

  /**
   * Retrieve tables for selected db.
   */
  def listTables(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
      // Names come from JDBC metadata for the database selected in the URL.
      val tables = dbinst.getTableNames(tableTypes = tableTypes(conn.driver))
      Ok(Json.toJson(tables))
    }
  }

  /**
   * Retrieve meta information for selected table.
   */
  def getMeta(id: Long, db: String, table_name: String) = IsAuthenticated { user => implicit rs =>
    withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
      // Column metadata is gathered before the table lookup, so it is computed even when the
      // result is NotFound.
      val st = schema.Table.instance(conn.driver, db, table_name)
      val columnsMeta = st.columnsMeta
      dbinst.getTable(table_name, tableTypes(conn.driver)).map { table =>
        val tableMeta = mapTableMeta(table)
        val res = tableMeta + ("columnMeta" -> Json.toJson(columnsMeta))
        Ok(res)
      }.getOrElse(NotFound)
    }
  }

  /**
   * Case class to map
   */
  def caseToMap(cc: AnyRef) =
    // Reflection reads every declared field, private ones included, keyed by field name.
    cc.getClass.getDeclaredFields.foldLeft(Map.empty[String, Any]) { (a, f) =>
      f.setAccessible(true)
      a + (f.getName -> f.get(cc))
    }

  /**
   * Prepares column types for displaying on UI.
   */
  def columnSchema(table: Table): List[Map[String, Any]] = {
    table.columns.map { column =>
      caseToMap(column)
    }
  }

  /**
   * Converts table metadata into json.
   */
  def mapTableMeta(table: Table): JsObject = {
    // Primary keys are taken from the column flags rather than from a separate key list.
    Json.obj(
      "columns" -> table.columns.map(c => c.name),
      "foreign_keys" -> table.foreignKeys.map(c => c.name),
      "primary_keys" -> table.columns.filter(c => c.isPrimaryKey).map(c => c.name),
      "indices" -> table.indices.map(c => c.name),
      "columnSchema" -> convertToJson(columnSchema(table))
    )
  }
}
