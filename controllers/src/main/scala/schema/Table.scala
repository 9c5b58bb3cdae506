/*
 * Builds and runs schema-editing DDL and reads table metadata for MySQL, PostgreSQL and Redshift
 * through scalikejdbc, with one subclass per dialect of an abstract table bound to a database
 * name, a table name and an implicit session. Table.instance picks the subclass from a driver
 * string and splits a dotted name into schema and table. Metadata methods turn each result row
 * into an ordered map from column label to optional string, and the column-editing methods turn
 * such maps back into SQL column definitions. Each call runs at once on the session and returns
 * the update count or the rows read.
 */
package schema

import scala.collection.immutable.ListMap
import scalikejdbc._

/**
 * Column lists are single comma-separated strings, split by createFK; on_delete and on_update are
 * pasted into the SQL as given.
 */
case class FK(name: String, columns: String, referenced_table: String, referenced_columns: String, on_delete: String, on_update: String)

/**
 * Holds the raw names and quotes them on every use, so callers pass plain identifiers and never
 * pre-quoted ones.
 */
abstract class BaseTable(_db: String, _table: String)(implicit session: DBSession) {

  /**
   * Keys that columnDefinition reads, in the order their fragments appear in the generated
   * definition.
   */
  val colDefOrder: List[String]
  def createColumn(meta: Map[String, Option[String]]): Int
  def createIndex(name: String, indextype: String, columns: String): Int
  def deleteIndex(name: String): Int
  def deleteFK(name: String): Int
  def createFK(fk: FK): Int
  def createTable: Int
  def deleteTable: Int
  def deleteColumn(column: String): Int
  def renameTable(new_table_name: String): Int
  def createDatabase(charset: Option[String]): Int
  def dropDatabase: Int
  def changeColumnParameter(meta: ListMap[String, Option[String]], param: String, value: String): Int
  def columnDefinition(meta: Map[String, Option[String]]): String
  def columnMeta(field: String): Option[ListMap[String, Option[String]]]
  def columnsMeta(): List[ListMap[String, Option[String]]]
  def indexes(): List[ListMap[String, Option[String]]]
  def foreignKeys(): List[ListMap[String, Option[String]]]
  def triggers(): List[ListMap[String, Option[String]]]
  def characterSets(): List[String]
  def listTables(): List[String]

  /**
   * Read once at construction from the JDBC metadata, so the session's connection must be open
   * when a table object is built.
   */
  val quoteChar = session.connection.getMetaData.getIdentifierQuoteString()
  def table = quote(_table)
  def db = quote(_db)
  /**
   * Wraps the name in the driver's quote string after doubling any embedded quote, e.g. with a
   * backtick a`b becomes `a``b`.
   */
  def quote(value: String): String = List(quoteChar, escapeIdentifier(value), quoteChar).mkString

  private def escapeIdentifier(value: String): String =
    // When the driver reports no quote string (null or blank), the name is left unescaped.
    if (quoteChar == null || quoteChar.trim.isEmpty) value else value.replace(quoteChar, quoteChar + quoteChar)

  /**
   * Doubles single quotes so a value can sit inside a '...' literal, e.g. it's becomes 'it''s'
   * once wrapped.
   */
  def sillyEscape(value: String): String = value.replace("'", "''")

  /**
   * Keys are the column labels, so the SQL aliases such as Field or Type become the map keys; SQL
   * NULL becomes None, and ListMap keeps the select-list order.
   */
  def toMap(rs: WrappedResultSet): ListMap[String, Option[String]] = {
    (1 to rs.metaData.getColumnCount).foldLeft(ListMap.empty[String, Option[String]]) { (result, i) =>
      result + (rs.metaData.getColumnLabel(i) -> rs.stringOpt(i))
    }
  }
}

class MySQLTable(_db: String, _table: String)(implicit session: DBSession) extends BaseTable(_db, _table) {

  /**
   * Keys not listed here, such as RawType, IsNumeric or Collation from columnsMeta, are dropped
   * when a definition is rebuilt.
   */
  val colDefOrder = List("Field", "Type", "Length", "Unsigned", "Zerofill", "CharacterSet", "Null", "Default", "Extra", "Comment")

  def createTable: Int = {
    // The new table always starts with an auto-increment INT primary key named id, so further
    // columns are added with createColumn.
    val query = s"CREATE TABLE ${table} (`id` INT(11) NOT NULL AUTO_INCREMENT, PRIMARY KEY (`id`));"
    SQL(query).executeUpdate().apply()
  }

  def renameTable(new_table_name: String): Int = {
    val quoted_name = quote(new_table_name)
    val query = s"RENAME TABLE ${table} TO ${quoted_name};"
    SQL(query).executeUpdate().apply()
  }

  def deleteTable: Int = {
    val query = s"DROP TABLE ${table};"
    SQL(query).executeUpdate().apply()
  }

  def deleteColumn(column: String): Int = {
    val quoted_name = quote(column)
    val query = s"ALTER TABLE ${table} DROP COLUMN ${quoted_name};"
    SQL(query).executeUpdate().apply()
  }

  def createDatabase(charset: Option[String]): Int = {
    // None yields a bare CREATE DATABASE; Some("utf8") appends " CHARSET utf8".
    val charsetStr = charset.map { " CHARSET " + _ }.getOrElse("")
    val query = s"CREATE DATABASE ${db}${charsetStr};"
    SQL(query).executeUpdate().apply()
  }

  def dropDatabase: Int = {
    val query = s"DROP DATABASE ${db};"
    SQL(query).executeUpdate().apply()
  }

  def changeColumnParameter(meta: ListMap[String, Option[String]], param: String, value: String): Int = {
    // Accepts metadata keyed either Field or field; if neither key exists, meta("field") throws
    // NoSuchElementException.
    val column = if (meta.isDefinedAt("Field")) {
      quote(meta("Field").getOrElse(""))
    } else {
      quote(meta("field").getOrElse(""))
    }
    // The edited key overrides the old value while the column is still named by its old name, so
    // param Field with value b on column a gives CHANGE COLUMN `a` `b` followed by the other
    // parts.
    val newMeta: ListMap[String, Option[String]] = meta + (param -> Some(value))
    // The whole definition is rebuilt from the merged metadata, because CHANGE COLUMN replaces
    // every attribute, not just the changed one.
    val definition = columnDefinition(newMeta.toMap)
    val query = s"ALTER TABLE ${table} CHANGE COLUMN ${column} ${definition}"
    SQL(query).executeUpdate().apply()
  }

  def createColumn(meta: Map[String, Option[String]]): Int = {
    val definition = columnDefinition(meta)
    val query = s"ALTER TABLE ${table} ADD COLUMN ${definition}"
    SQL(query).executeUpdate().apply()
  }

  def createIndex(name: String, indextype: String, columns: String): Int = {
    // PRIMARY KEY ignores the name; any type other than primary, unique or fulltext becomes a
    // plain INDEX.
    val indexDef = indextype match {
      case "primary"  => "PRIMARY KEY"
      case "unique"   => s"UNIQUE ${quote(name)}"
      case "fulltext" => s"FULLTEXT ${quote(name)}"
      case _          => s"INDEX ${quote(name)}"
    }
    // Names are trimmed before quoting, so "a, b" becomes `a`,`b`.
    val quotedColumns = columns.split(",").map(c => quote(c.trim)).mkString(",")
    val query = s"ALTER TABLE ${table} ADD ${indexDef} (${quotedColumns})"
    SQL(query).executeUpdate().apply()
  }

  def deleteIndex(name: String): Int = {
    // Matching is case-insensitive, so PRIMARY or primary drops the primary key instead of an
    // index of that name.
    val query = name.toLowerCase match {
      case "primary" => s"ALTER TABLE ${table} DROP PRIMARY KEY"
      case _         => s"ALTER TABLE ${table} DROP INDEX ${quote(name)}"
    }
    SQL(query).executeUpdate().apply()
  }

  def deleteFK(name: String): Int = {
    val query = s"ALTER TABLE ${table} DROP FOREIGN KEY ${quote(name)}"
    SQL(query).executeUpdate().apply()
  }

  def createFK(fk: FK): Int = {
    // Names are not trimmed here, so a space after a comma stays inside the quoted name.
    val columns = fk.columns.split(",").map(quote(_)).mkString(",")
    val refColumns = fk.referenced_columns.split(",").map(quote(_)).mkString(",")
    val query = s"""
      ALTER TABLE ${table}
      ADD CONSTRAINT ${quote(fk.name)}
      FOREIGN KEY (${columns})
      REFERENCES ${quote(fk.referenced_table)} (${refColumns})
      ON DELETE ${fk.on_delete}
      ON UPDATE ${fk.on_update}
    """
    SQL(query).executeUpdate().apply()
  }

  def columnMeta(field: String): Option[ListMap[String, Option[String]]] = {
    // Loads every column of the table and compares names exactly; returns None when no column
    // matches.
    columnsMeta().find(m => m("Field") == Some(field))
  }

  def columnsMeta(): List[ListMap[String, Option[String]]] = {
    val query = """
        SELECT
          C.COLUMN_NAME as `Field`,
          C.DATA_TYPE as `Type`,
          C.COLUMN_TYPE as `RawType`,
          IF(C.NUMERIC_PRECISION IS NULL, 'false', 'true') as `IsNumeric`,
          C.CHARACTER_SET_NAME as `CharacterSet`,
          C.COLLATION_NAME as `Collation`,
          IF(C.IS_NULLABLE = 'YES', 'true', 'false') as `Null`,
          C.COLUMN_DEFAULT as `Default`,
          C.EXTRA as `Extra`,
          C.COLUMN_COMMENT as `Comment`
        FROM information_schema.COLUMNS C
        WHERE
          table_schema = ?
          AND table_name = ?
       """
    // information_schema values are bound as parameters with the raw names, not the quoted ones.
    SQL(query).bind(_db, _table).map{rs => toMap(rs) }.list.apply.map { row =>
      val rawType = row.getOrElse("RawType", Some("")).getOrElse("")
      // Takes the text inside the first parentheses of the raw type: decimal(10,2) unsigned gives
      // 10,2, enum('a','b') gives 'a','b', and plain text gives None.
      val length = """(?<=\()[\w\,\'\"\s]+(?=\))""".r.findFirstIn(rawType)
      // Non-numeric columns get None, so columnDefinition emits no UNSIGNED or ZEROFILL for them;
      // int(10) unsigned gives Some("true").
      val unsigned = if (row("IsNumeric") == Some("true"))
                       Some("""\s+unsigned""".r.findFirstIn(rawType).isDefined.toString) else None
      val zerofill = if (row("IsNumeric") == Some("true"))
                       Some("""\s+zerofill""".r.findFirstIn(rawType).isDefined.toString) else None

      // Adds the derived keys to the end of the row so a row can be passed straight back to
      // columnDefinition or changeColumnParameter.
      row + ("Length" -> length, "Unsigned" -> unsigned, "Zerofill" -> zerofill)
    }
  }

  def indexes(): List[ListMap[String, Option[String]]] = {
    val query = """
        SELECT
          S.INDEX_NAME as `Name`,
          IF(S.NON_UNIQUE = 0, "true", "false") as `Unique`,
          GROUP_CONCAT(S.COLUMN_NAME ORDER BY seq_in_index) AS `Columns`,
          S.INDEX_TYPE as `Type`,
          S.CARDINALITY as `Cardinality`,
          S.SUB_PART as `Sub_Part`,
          S.COMMENT as `Comment`
        FROM information_schema.statistics S
        WHERE
          table_schema = ?
          AND table_name = ?
        GROUP BY S.INDEX_NAME
       """
    SQL(query).bind(_db, _table).map{ rs => toMap(rs) }.list.apply
  }

  def triggers(): List[ListMap[String, Option[String]]] = {
    val query = """
        SHOW TRIGGERS WHERE `Table` = ?
       """
    SQL(query).bind(_table).map(toMap).list.apply
  }

  def foreignKeys(): List[ListMap[String, Option[String]]] = {
    // A composite foreign key produces one row per column, all sharing the same Constraint value.
    val query = """
        SELECT
          U.TABLE_NAME as `Table`,
          U.COLUMN_NAME as `Column`,
          U.CONSTRAINT_NAME as `Constraint`,
          U.REFERENCED_TABLE_NAME as `Referenced_Table`,
          U.REFERENCED_COLUMN_NAME as `Referenced_Column`
        FROM information_schema.key_column_usage U
        WHERE
          U.TABLE_SCHEMA = ?
          AND U.TABLE_NAME = ?
          AND U.REFERENCED_COLUMN_NAME IS NOT NULL;
       """
    SQL(query).bind(_db, _table).map{ rs => toMap(rs) }.list.apply
  }

  def columnDefinition(meta: Map[String, Option[String]]): String = {
    // Only keys present in meta are used, ordered by colDefOrder; collect then drops None values
    // and values that match no case.
    val orderedMeta: List[(String, Option[String])] = colDefOrder.filter { k => meta.isDefinedAt(k) }.map { x => x -> meta(x) }
    // Example: Field age, Type int, Length 11, Unsigned true, Null false gives `age` int (11)
    // UNSIGNED NOT NULL; a blank Default, CharacterSet, Extra or Comment adds nothing.
    val fullMeta = orderedMeta.collect {
      case ("Field", Some(v: String)) => quote(v)
      case ("Type", Some(v: String)) => v
      case ("Length", Some(v: String)) => s"(${v})"
      case ("Unsigned", Some("true")) => "UNSIGNED"
      case ("Zerofill", Some("true")) => "ZEROFILL"
      case ("CharacterSet", Some(v: String)) if v.nonEmpty => s"CHARACTER SET ${v}"
      case ("Null", Some("false")) => "NOT NULL"
      case ("Null", Some("true")) => "NULL"
      // The default is always written as a quoted string literal; Extra on the next case is pasted
      // as raw SQL.
      case ("Default", Some(v: String)) if v.nonEmpty => s"DEFAULT '${sillyEscape(v)}'"
      case ("Extra", Some(v: String)) if v.nonEmpty => v
      case ("Comment", Some(v: String)) if v.nonEmpty => s"COMMENT '${sillyEscape(v)}'"
    }

    fullMeta.mkString(" ")
  }

  def characterSets(): List[String] = {
    val query = "SHOW CHARACTER SET"
    SQL(query).map { rs =>
      rs.string("Charset")
    }.list.apply.sorted
  }

  def listTables(): List[String] = {
    val query = "SHOW TABLES"
    // SHOW TABLES lists the current database, which may differ from the db given to this object.
    SQL(query).map(_.string(1)).list.apply.sorted
  }

}

class PostgresTable(_db: String, _table: String, _schema: String = "public")(implicit session: DBSession) extends BaseTable(_db, _table) {

  /**
   * Only these four keys are turned into SQL; columnDefinition below looks up every one of them.
   */
  val colDefOrder = List("Field", "Type", "Null", "Default")

  /**
   * Quoted schema name that the column-editing methods put in front of the table.
   */
  def schema = quote(_schema)

  def createTable: Int = {
    val query = s"CREATE TABLE ${table} (id integer NOT NULL, PRIMARY KEY (id));"
    SQL(query).executeUpdate().apply()
  }

  def renameTable(new_table_name: String): Int = {
    val quoted_name = quote(new_table_name)
    val query = s"ALTER TABLE ${table} RENAME TO ${quoted_name};"
    SQL(query).executeUpdate().apply()
  }

  def deleteTable: Int = {
    val query = s"DROP TABLE ${table};"
    SQL(query).executeUpdate().apply()
  }
  def deleteColumn(column: String): Int = {
    val quoted_name = quote(column)
    val query = s"ALTER TABLE ${table} DROP COLUMN ${quoted_name};"
    SQL(query).executeUpdate().apply()
  }

  def createDatabase(charset: Option[String]): Int = {
    val charsetStr = charset.map{ " CHARSET "+_ }.getOrElse("")
    val query = s"CREATE DATABASE ${db}${charsetStr};"
    SQL(query).executeUpdate().apply()
  }

  def dropDatabase: Int = {
    val query = s"DROP DATABASE ${db};"
    SQL(query).executeUpdate().apply()
  }

  /**
   * Returns one ALTER TABLE fragment for a single attribute; Null only produces SQL for "true" or
   * "false", and any other parameter gives an empty string.
   */
  def paramDef(param: String, value: String, column: String) = param match {
    // The new name is inserted without quoting, unlike the old name, which arrives already quoted.
    case "Field" => s"RENAME COLUMN ${column} TO ${value}"
    case "Type" => s"ALTER COLUMN ${column} TYPE ${value}"
    case "Null" if value == "true" => s"ALTER COLUMN ${column} DROP NOT NULL"
    case "Null" if value == "false" => s"ALTER COLUMN ${column} SET NOT NULL"
    case "Default" => s"ALTER COLUMN ${column} SET DEFAULT '${sillyEscape(value)}'"
    case _ => ""
  }

  def changeColumnParameter(meta: ListMap[String, Option[String]], param: String, value: String): Int = {
    // Same Field or field lookup as the MySQL version; the name comes from the metadata, not from
    // the value being set.
    val column = if (meta.isDefinedAt("Field")) quote(meta("Field").getOrElse("")) else quote(meta("field").getOrElse(""))
    val alterSQL = paramDef(param, value, column)
    // Example: param Null with value false on column age in public.t gives ALTER TABLE
    // "public"."t" ALTER COLUMN "age" SET NOT NULL.
    val query = s"ALTER TABLE $schema.${table} ${alterSQL}"
    SQL(query).executeUpdate().apply()
  }

  def createColumn(meta: Map[String, Option[String]]): Int = {
    val definition = columnDefinition(meta)
    val query = s"ALTER TABLE $schema.${table} ADD COLUMN ${definition}"
    SQL(query).executeUpdate().apply()
  }

  def createIndex(name: String, indextype: String, columns: String): Int = {
    return 1
  }

  def deleteIndex(name: String) = 1
  def deleteFK(name: String) = 1

  def createFK(fk: FK) = 1

  /**
   * Queries one column directly and returns None when none matches; Null here holds the raw YES or
   * NO, whereas columnsMeta maps it to true or false.
   */
  def columnMeta(field: String): Option[ListMap[String, Option[String]]] = {
    val query = """
        SELECT
          C.COLUMN_NAME as "Field",
          C.DATA_TYPE as "Type",
          C.COLLATION_NAME as "Collation",
          C.IS_NULLABLE as "Null",
          C.COLUMN_DEFAULT as "Default"
        FROM information_schema.COLUMNS C
        WHERE
          table_catalog = ?
          AND table_name = ?
          AND column_name = ?
          AND table_schema = ?
        LIMIT 1
       """
    SQL(query).bind(_db, _table, field, _schema).map(toMap).single.apply
  }

  def columnsMeta(): List[ListMap[String, Option[String]]] = {
    val query = """
        SELECT
          C.COLUMN_NAME as "Field",
          C.DATA_TYPE as "Type",
          C.COLLATION_NAME as "Collation",
          CASE
            WHEN C.IS_NULLABLE = 'YES' THEN 'true'
            ELSE 'false'
          END AS "Null",
          C.COLUMN_DEFAULT as "Default"
        FROM information_schema.COLUMNS C
        WHERE
          table_catalog = ?
          AND table_name = ?
          AND table_schema = ?
      """
    // Bind order follows the placeholders: catalog (the database), table, then schema.
    SQL(query).bind(_db, _table, _schema).map{rs => toMap(rs)}.list.apply
  }

  def indexes(): List[ListMap[String, Option[String]]] = {
    // Only objects of relkind i (indexes) are kept. The attribute join uses the index relation
    // itself, and the grouping gives one row per index with its columns joined by commas.
    val query = """
        SELECT
        	n.nspname as "Schema",
        	c.relname as "Name",
        	string_agg(a.attname, ',') as "Columns",
        	CASE c.relkind
        		WHEN 'r' THEN 'table'
        		WHEN 'v' THEN 'view'
        		WHEN 'm' THEN 'materialized view'
        		WHEN 'i' THEN 'index'
        		WHEN 'S' THEN 'sequence'
        		WHEN 's' THEN 'special'
        		WHEN 'f' THEN 'foreign table'
        	END as "Type",
        	pg_catalog.pg_get_userbyid(c.relowner) as "Owner",
        	c2.relname as "Table",
        	pg_catalog.pg_size_pretty(pg_catalog.pg_table_size(c.oid)) as "Size",
	        CASE bool_or(i.indisunique)
            WHEN 't' THEN 'true'
            WHEN 'f' THEN 'false'
          END as "Unique",
        	pg_catalog.obj_description(c.oid, 'pg_class') as "Description",
	        max(pg_catalog.pg_get_indexdef(i.indexrelid, 0, true)) as "Definition"
        FROM pg_catalog.pg_class c
        	LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
        	LEFT JOIN pg_catalog.pg_index i ON i.indexrelid = c.oid
        	LEFT JOIN pg_catalog.pg_class c2 ON i.indrelid = c2.oid
        	LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid
        WHERE
        	1=1
        	AND c.relkind IN ('i','')
        	AND n.nspname <> 'pg_catalog'
        	AND n.nspname <> 'information_schema'
        	AND n.nspname !~ '^pg_toast'
        	AND pg_catalog.pg_table_is_visible(c.oid)
        	AND c2.relname = ?
        	AND n.nspname = ?
        GROUP BY
        	n.nspname,
        	c.relname,
        	c.relkind,
        	pg_catalog.pg_get_userbyid(c.relowner),
        	c2.relname,
        	c.oid
        ORDER BY 1,2;
      """
    SQL(query).bind(_table, _schema).map{ rs => toMap(rs) }.list.apply
 }

  def foreignKeys(): List[ListMap[String, Option[String]]] = {
    val query = """
        SELECT
          tc.constraint_name "Constraint",
          tc.table_name as "Table",
          kcu.column_name as "Column",
          ccu.table_name AS "Referenced_Table",
          ccu.column_name AS "Referenced_Column"
        FROM
            information_schema.table_constraints AS tc
            JOIN information_schema.key_column_usage AS kcu
              ON tc.constraint_name = kcu.constraint_name
            JOIN information_schema.constraint_column_usage AS ccu
              ON ccu.constraint_name = tc.constraint_name
        WHERE
          constraint_type = 'FOREIGN KEY'
          AND tc.table_name = ?
          AND tc.table_schema = ?
      """
    SQL(query).bind(_table,_schema).map{ rs => toMap(rs) }.list.apply
  }

  def triggers(): List[ListMap[String, Option[String]]] = List.empty[ListMap[String,Option[String]]]

  def columnDefinition(meta: Map[String, Option[String]]): String = {
    // Every key in colDefOrder must be in meta; a missing one makes meta(x) throw
    // NoSuchElementException.
    val orderedMeta: List[(String, Option[String])] = colDefOrder.map { x => x -> meta(x) }
    val fullMeta = orderedMeta.collect {
      case ("Field", Some(v: String)) => quote(v)
      case ("Type", Some(v: String)) => v
      // Null emits SQL only for the values NO or YES; other values, including true and false, add
      // nothing.
      case ("Null", Some("NO")) => "NOT NULL"
      case ("Null", Some("YES")) => "DEFAULT NULL"
      case ("Default", Some(v: String)) if v.nonEmpty => s"DEFAULT '${sillyEscape(v)}'"
    }

    fullMeta.mkString(" ")
  }

  def characterSets(): List[String] = List.empty[String]

  def listTables(): List[String] = {
    // Tables in public are listed bare and others as schema.table, e.g. users and sales.orders, a
    // form that Table.instance splits on the dot.
    val query = """
         |SELECT
         |  CASE
         |    WHEN table_schema = 'public' THEN table_name
         |    ELSE table_schema || '.' || table_name
         |  END as table
         |FROM information_schema.tables
         |WHERE table_schema <> 'information_schema'
         |AND table_schema !~ E'^pg_'
       """.stripMargin
    SQL(query).map(_.string(1)).list.apply.sorted
  }
}

/**
 * No schema is passed, so the inherited default public is used by every schema-qualified
 * statement.
 */
class RedshiftTable(_db: String, _table: String)(implicit session: DBSession) extends PostgresTable(_db, _table) {

  override def foreignKeys(): List[ListMap[String, Option[String]]] = List.empty

  override def indexes(): List[ListMap[String, Option[String]]] = {
     // Joins each attribute whose number appears in the index key vector, giving one row per
     // indexed column rather than one per index.
     val query = s"""
         |SELECT
         |    c.relname  as "Name",
         |    pg_get_indexdef(indexrelid) as "Definition",
         |    a.attname as "Columns"
         |FROM pg_catalog.pg_class c
         |    JOIN pg_catalog.pg_namespace n ON n.oid        = c.relnamespace
         |    JOIN pg_catalog.pg_index i ON i.indexrelid = c.oid
         |    JOIN pg_catalog.pg_class t ON i.indrelid   = t.oid
         |    JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND
         |  	a.attnum = ANY(string_to_array(textin(int2vectorout(i.indkey)), ' '))
         |WHERE c.relkind = 'i'
         |    and n.nspname not in ('pg_catalog', 'pg_toast')
         |    and pg_catalog.pg_table_is_visible(c.oid)
         |    and t.relname = ?
         |ORDER BY
         |     n.nspname,
         |     t.relname,
         |     c.relname
       """.stripMargin
    SQL(query).bind(_table).map{ rs => toMap(rs) }.list.apply
 }

   override def listTables(): List[String] = {
    // Reads Redshift's stv_tbl_perm for the named database and trims relation names; distinct
    // collapses repeated entries of the same name.
    val query = """
         |select distinct trim(relname)
         |from pg_class, pg_namespace, pg_database, stv_tbl_perm
         |where pg_namespace.oid = relnamespace
         |and pg_class.oid = stv_tbl_perm.id
         |and pg_database.oid = stv_tbl_perm.db_id
         |and datname = ?
         |order by relname
       """.stripMargin
    SQL(query).bind(_db).map(_.string(1)).list.apply.sorted
  }

}

object Table {
  def instance(driver: String, db: String, fqTable: String)(implicit session: DBSession): BaseTable = {
    // The last dotted part is the table: sales.orders gives table orders and schema sales, a.b.c
    // gives table c and schema a, and orders alone gives schema public.
    val table = fqTable.split('.').last
    val schema = if (fqTable.split('.').length > 1) fqTable.split('.').headOption.getOrElse("public") else "public"
    // Any other driver string throws a MatchError, and the redshift case drops the parsed schema.
    driver match {
      case "mysql" => new MySQLTable(db, table)
      case "postgresql" => new PostgresTable(db, table, schema)
      case "redshift" => new RedshiftTable(db, table)
    }
  }
}
