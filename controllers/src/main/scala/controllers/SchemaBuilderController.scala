/*
 * Serves JSON endpoints that read and change a connection's schema. Each action checks sign-in
 * through IsAuthenticated and binds a form where it takes input. A form that fails to bind answers
 * BadRequest with the form's errors before any connection is opened. Otherwise the action opens
 * the connection through QueryController.withConnection and builds a schema.Table for the database
 * and table named in the path. Write actions go through change, which wraps the Int returned by
 * the table operation as {"status": n}. Database-wide actions build the Table with an empty table
 * name.
 */
package controllers

import play.api.data.Form
import play.api.data.Forms._
import play.api.db.slick._
import play.api.libs.json.Json
import play.api.mvc._
import schema.{BaseTable, FK, Table}

/**
 * Schema builder: reads and changes databases, tables, columns, indexes and foreign keys of a
 * connection's server through schema.Table.
 */
object SchemaBuilderController extends Controller with Secured {

  /**
   * Only Field and Type are required here. createColumn reads the full column definition from the
   * raw form data rather than from this form's result, so keys such as Length or Null need no
   * field in this form.
   */
  val columnForm = Form(tuple("Field" -> nonEmptyText, "Type" -> nonEmptyText))

  /**
   * value uses text rather than nonEmptyText, so an empty value binds while an empty field or
   * param is refused.
   */
  val columnParameterForm = Form(tuple("field" -> nonEmptyText, "param" -> nonEmptyText, "value" -> text))

  val tableForm = Form(single("table" -> nonEmptyText))

  val renameForm = Form(single("new_table_name" -> nonEmptyText))

  /**
   * charset is optional, so a request without it reaches createDatabase as None.
   */
  val databaseForm = Form(tuple("db" -> nonEmptyText, "charset" -> optional(text)))

  /**
   * columns is one string passed on unchanged; the tests send "code, order" and read the index
   * columns back as "code,order".
   */
  val indexForm = Form(tuple("name" -> nonEmptyText, "indextype" -> nonEmptyText, "columns" -> nonEmptyText))

  /** The actions ON DELETE and ON UPDATE take: keywords, which the statement can't quote. */
  val referentialActions = Set("RESTRICT", "CASCADE", "SET NULL", "NO ACTION", "SET DEFAULT")

  /**
   * The referential actions are matched after toUpperCase, so "cascade" passes the check, but
   * FK.apply receives the string exactly as it was sent.
   */
  val fkForm = Form(
    mapping(
      "name" -> nonEmptyText,
      "columns" -> nonEmptyText,
      "referenced_table" -> nonEmptyText,
      "referenced_columns" -> nonEmptyText,
      "on_delete" -> nonEmptyText.verifying("Unknown action", a => referentialActions(a.toUpperCase)),
      "on_update" -> nonEmptyText.verifying("Unknown action", a => referentialActions(a.toUpperCase))
    )(FK.apply)(FK.unapply)
  )

  /**
   * Runs a change on a table of the connection's server and answers its status.
   */
  def change(id: Long, user: Long, db: String, table: String)(f: BaseTable => Int)(implicit s: play.api.db.slick.Session): Result =
    // The db argument becomes the connection's database (Some(db)), and f runs against a Table
    // bound to that database and table; f's Int becomes the status field of the reply.
    QueryController.withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
      Ok(Json.obj("status" -> f(Table.instance(conn.driver, db, table))))
    }

  /**
   * Returns columns, indexes, foreign keys and triggers in one object; the tests read these
   * entries by their Field, Name, Constraint and Trigger keys.
   */
  def table(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    QueryController.withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
      val st = Table.instance(conn.driver, db, table)
      Ok(Json.obj("columns" -> st.columnsMeta, "indexes" -> st.indexes, "foreign_keys" -> st.foreignKeys, "triggers" -> st.triggers))
    }
  }

  /**
   * Listing tables works on the whole database, so the Table is built with an empty table name.
   */
  def listTables(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    QueryController.withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
      Ok(Json.toJson(Table.instance(conn.driver, db, "").listTables))
    }
  }

  /**
   * The column is looked up before it is changed, so an unknown field answers NotFound and never
   * reaches changeColumnParameter; for example, field "nothing" gives 404.
   */
  def updateColumn(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    columnParameterForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      { case (field, param, value) =>
        QueryController.withConnection(id, user, Some(db)) { (dbinst, conn) => implicit s =>
          val st = Table.instance(conn.driver, db, table)
          st.columnMeta(field).map { meta =>
            Ok(Json.obj("status" -> st.changeColumnParameter(meta, param, value)))
          }.getOrElse(NotFound)
        }
      }
    )
  }

  def createColumn(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    // The bound form is kept because its raw data supplies the column definition. Each key in
    // colDefOrder maps to form.data.get(key), so a key the request leaves out becomes None instead
    // of failing. For example, Field=title, Type=varchar and Length=30 with no other keys gives
    // Some values for those three keys and None for the rest.
    val form = columnForm.bindFromRequest
    form.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      column => change(id, user, db, table) { st =>
        st.createColumn(st.colDefOrder.map(key => key -> form.data.get(key)).toMap)
      }
    )
  }

  def deleteColumn(id: Long, db: String, table: String, column: String) = IsAuthenticated { user => implicit rs =>
    change(id, user, db, table)(_.deleteColumn(column))
  }

  /**
   * The table name comes from the form rather than the path, and change then binds the Table to it
   * before createTable runs.
   */
  def createTable(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    tableForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      table => change(id, user, db, table)(_.createTable)
    )
  }

  def renameTable(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    renameForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      newName => change(id, user, db, table)(_.renameTable(newName))
    )
  }

  def deleteTable(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    change(id, user, db, table)(_.deleteTable)
  }

  def createDatabase(id: Long) = IsAuthenticated { user => implicit rs =>
    databaseForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      { case (db, charset) =>
        // This opens the connection with no database selected, since the database it creates does
        // not exist yet.
        QueryController.withConnection(id, user) { (dbinst, conn) => implicit s =>
          Ok(Json.obj("status" -> Table.instance(conn.driver, db, "").createDatabase(charset)))
        }
      }
    )
  }

  def dropDatabase(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    // This also opens the connection with no database selected, so the session is not bound to the
    // database being dropped.
    QueryController.withConnection(id, user) { (dbinst, conn) => implicit s =>
      Ok(Json.obj("status" -> Table.instance(conn.driver, db, "").dropDatabase))
    }
  }

  def createIndex(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    indexForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      { case (name, indextype, columns) => change(id, user, db, table)(_.createIndex(name, indextype, columns)) }
    )
  }

  def deleteIndex(id: Long, db: String, table: String, name: String) = IsAuthenticated { user => implicit rs =>
    change(id, user, db, table)(_.deleteIndex(name))
  }

  /**
   * FK.apply receives the six fields in mapping order: name, columns, referenced_table,
   * referenced_columns, on_delete and on_update.
   */
  def createFK(id: Long, db: String, table: String) = IsAuthenticated { user => implicit rs =>
    fkForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
      fk => change(id, user, db, table)(_.createFK(fk))
    )
  }

  def deleteFK(id: Long, db: String, table: String, name: String) = IsAuthenticated { user => implicit rs =>
    change(id, user, db, table)(_.deleteFK(name))
  }
}
