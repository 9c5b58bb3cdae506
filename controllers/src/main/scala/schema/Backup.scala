/*
 * Builds JDBC connection URLs and runs work against a stored connection, and writes a database's
 * tables or a query result to a file under the backups folder. DBConnection.connect looks up the
 * connection record, opens a scalikejdbc DB on it and hands the function a session; BaseBackup is
 * built with that session and runs every export query on it. Table exports wrap the per-table SQL
 * in a header that saves MySQL session settings and a footer that restores them.
 */
package schema

import java.sql.DriverManager

import scalikejdbc._

object DBConnection {

  def buildUrl(conn: models.ConnectionCase, db: Option[String]): String = {
    val zeroDate = "?zeroDateTimeBehavior=convertToNull"
    val ssl = if (conn.ssl) "&ssl" else ""
    val props = conn.driver match {
      case "postgresql" => "&stringtype=unspecified"
      case _ => ""
    }
    s"jdbc:${conn.driver}://${conn.hostname}:${conn.port}/${db.getOrElse(conn.db)}${zeroDate}${props}${ssl}"
  }

  /**
   * Returns None when findById finds no connection for this id and user; otherwise the DB is
   * closed by using once f's session function has run under autoCommit.
   */
  def connect[A](id: Long, user: Long, db: Option[String] = None)(f: (DB, models.ConnectionCase) => scalikejdbc.DBSession => A): Option[A] = play.api.db.slick.DB(play.api.Play.current).withSession { implicit session: play.api.db.slick.Session =>
    models.Connection.findById(id, user).map { conn =>
        scalikejdbc.using(new DB(DriverManager.getConnection(buildUrl(conn, db), conn.username, conn.password.orNull))) { db =>
          db.autoCommit(f(db, conn))
        }
    }
  }

}

object BaseBackup {
  val backupDir = "./backups"
}

class BaseBackup(private val _connID: Long, private val _user: Long, private val _db: String, private val _conn: models.ConnectionCase, private val _backup: models.BackupCase, private val _format: String = "sql", private val _fnsuffix: String = "")(implicit session: DBSession) {

  val batchSize = 5000

  /**
   * A def, so the timestamp is taken at each export rather than once per instance.
   */
  def exportHeader = {
    val dt = java.util.Calendar.getInstance().getTime

    s"""
#---------------------------------------------------
# Acme SQL Backup
# https://backups.example/
#
# Date/time: $dt
# Hostname: ${_conn.hostname}
# Database: ${_db}
#---------------------------------------------------

/*!40101 SET @OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;
/*!40101 SET @OLD_CHARACTER_SET_RESULTS=@@CHARACTER_SET_RESULTS */;
/*!40101 SET @OLD_COLLATION_CONNECTION=@@COLLATION_CONNECTION */;
/*!40101 SET NAMES utf8 */;
/*!40014 SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0 */;
/*!40101 SET @OLD_SQL_MODE=@@SQL_MODE, SQL_MODE='NO_AUTO_VALUE_ON_ZERO' */;
/*!40111 SET @OLD_SQL_NOTES=@@SQL_NOTES, SQL_NOTES=0 */;"""
  }

  /**
   * Restores the session variables the header saved, in reverse order.
   */
  val exportFooter =
    """
/*!40111 SET SQL_NOTES=@OLD_SQL_NOTES */;
/*!40101 SET SQL_MODE=@OLD_SQL_MODE */;
/*!40014 SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS */;
/*!40101 SET CHARACTER_SET_CLIENT=@OLD_CHARACTER_SET_CLIENT */;
/*!40101 SET CHARACTER_SET_RESULTS=@OLD_CHARACTER_SET_RESULTS */;
/*!40101 SET COLLATION_CONNECTION=@OLD_COLLATION_CONNECTION */;
"""

  /**
   * Uses the class's implicit DBSession for every query, and writes schema before data so a
   * restore recreates the table before inserting into it.
   */
  def _exportTable(bw: java.io.BufferedWriter, _table: String, schema: Boolean, data: Boolean, dropTable: Boolean = true) {
    val table = quote(_table)

    if (schema) {
      val query = s"SHOW CREATE TABLE ${table}"
      val result = SQL(query).map(_.string("Create Table")).single.apply()

      bw.write("\n\n")
      if (dropTable) {
        bw.write(s"DROP TABLE IF EXISTS $table;\n\n")
      }
      // If SHOW CREATE TABLE returns no row, only ";" is written.
      bw.write(result.getOrElse("") + ";")
      bw.write("\n\n")
    }

    if (data) {
      bw.write(s"\nLOCK TABLES $table WRITE;\n")
      bw.write(s"/*!40000 ALTER TABLE $table DISABLE KEYS */;\n")

      val cntResult = SQL(s"SELECT COUNT(*) as cnt FROM $table").map(_.int("cnt")).single().apply()
      val cnt = cntResult.getOrElse(0)
      // Example: 12000 rows give 12000/5000+1 = 3 batches at offsets 0, 5000 and 10000; with
      // exactly 10000 rows the third batch returns no rows.
      val batches = (cnt / batchSize) + 1
      println(s"[!] Table row count: ${cnt}, batchSize: ${batchSize}, batches: ${batches}")

      for (batch <- List.range(0, batches)) {
        println(s"Processing batch #${batch}")

        val offset = batch * batchSize
        val query = s"SELECT * FROM $table LIMIT ${offset}, ${batchSize}"
        println(query)

        val result = SQL(query).map(toMap(_)).list().apply()
        result.foreach { row =>
          val values = row.values.map {
            // Every non-null value is written as a quoted string literal and None becomes unquoted
            // NULL, relying on toMap keeping column order to match VALUES.
            case Some(v) => "'" + sillyEscape(v.toString) + "'"
            case None => "NULL"
          }.mkString(", ")
          bw.write(s"INSERT INTO $table VALUES ($values);\n")
        }
      }

      bw.write(s"\n/*!40000 ALTER TABLE $table ENABLE KEYS */;\n")
      bw.write(s"UNLOCK TABLES;\n\n")
    }
  }

  /**
   * An empty result writes nothing, not even a header; the header comes from the first row's keys.
   */
  def _exportQueryCSV(bw: java.io.BufferedWriter, query: String) {
    val result = SQL(query).map(toMap(_)).list().apply()
    result.headOption.foreach { firstRow =>
      val cols = firstRow.keys.toList.map("\"" + sillyEscapeCSV(_) + "\"").mkString(", ")
      bw.write(s"$cols\n")
    }

    result.foreach { row =>
      val values = row.values.map {
        case Some(v) => "\"" + sillyEscapeCSV(v.toString) + "\""
        // NULL stays unquoted, so a real NULL differs from the quoted text "NULL".
        case None => "NULL"
      }.mkString(", ")

      bw.write(s"$values\n")
    }
  }

  /**
   * Example: host h, db app, backup id 7, default suffix and format give h-app-7.sql; without an
   * id the name becomes h-app-query.sql.
   */
  val filename = s"${_conn.hostname}-${_db}-${_backup.id.getOrElse("query")}${_fnsuffix}.${_format}"
  val path = s"${BaseBackup.backupDir}/${filename}"

  def getWriter = {
    import java.io._
    val dir = new File(BaseBackup.backupDir)
    // mkdir creates only the last directory level.
    if (!dir.exists()) dir.mkdir()
    val file = new File(path)
    // FileWriter truncates an existing file, so repeating an export on the same instance
    // overwrites it.
    new BufferedWriter(new FileWriter(file))
  }

  def exportQueryCSV(query: String)(implicit s: play.api.db.slick.Session) {
    val bw = getWriter
    try _exportQueryCSV(bw, query) finally bw.close()
  }

  def exportTables(tables: List[String], schema: Boolean, data: Boolean, dropTable: Boolean = true)(implicit s: play.api.db.slick.Session) {
    val bw = getWriter
    try {
      bw.write(exportHeader)
      for (table <- tables) {
        _exportTable(bw, table, schema, data, dropTable)
      }
      bw.write(exportFooter)
    } finally bw.close()
  }

  def exportTable(table: String, schema: Boolean, data: Boolean, dropTable: Boolean = true) {
    val bw = getWriter
    try {
      bw.write(exportHeader)
      _exportTable(bw, table, schema, data, dropTable)
      bw.write(exportFooter)
    } finally bw.close()
  }

  def exportAllTables(schema: Boolean, data: Boolean, dropTable: Boolean = true)(implicit s: play.api.db.slick.Session) {
    val rawTables = SQL("SHOW TABLES").map(toMap(_)).list.apply()
    // SHOW TABLES yields one column per row; the first value is taken, or null when absent.
    val plainTables = rawTables.map(_.values.headOption.orNull.orNull)
    exportTables(plainTables, schema, data, dropTable)
  }

  def db = quote(_db)

  /**
   * Example: with quoteChar ` the name my`t becomes `my``t`; a null or blank quoteChar leaves the
   * value unescaped.
   */
  def quote(value: String) = {
    // double embedded quote characters so the identifier cannot be closed early
    val escaped = if (value == null || quoteChar == null || quoteChar.trim.isEmpty) value else value.replace(quoteChar, quoteChar + quoteChar)
    List(quoteChar, escaped, quoteChar).mkString
  }
  /**
   * Example: O'R\x becomes O''R\\x.
   */
  def sillyEscape(value: String) = value.replace("\\", "\\\\").replace("'", "''")
  def sillyEscapeCSV(value: String) = value.replace("\"", "\"\"")

  /**
   * Read once when the instance is built, from the metadata of the session passed in.
   */
  val quoteChar = session.connection.getMetaData().getIdentifierQuoteString()

  /**
   * ListMap keeps columns in result-set order, which the INSERT and CSV writers rely on.
   */
  def toMap(rs: WrappedResultSet): collection.immutable.ListMap[String, Option[String]] = {
    (1 to rs.metaData.getColumnCount).foldLeft(
      collection.immutable.ListMap[String, Option[String]]()) { (result, i) =>
      val label = rs.metaData.getColumnLabel(i)

      result + (label -> rs.stringOpt(i))
    }
  }

}
