/*
 * Builds Call values for the schema editing endpoints, covering databases, tables, columns,
 * indexes and foreign keys. Each URL is the route prefixes and a fixed path, then the Long
 * connection id and up to three string segments. Those segments come in the order db, table, then
 * name or column, and every string passes through Router.dynamicString and its PathBindable.
 * Several methods share a path and differ only in verb, so changing one path can collide with
 * another route.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseSchemaBuilderController {

  /**
   * Sends DELETE to schema/db/{id}/{db}, while createDatabase POSTs to schema/db/{id} with no db
   * segment, so a new database's name is not in its URL.
   */
  def dropDatabase(id:Long, db:String): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "schema/db/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  /**
   * POSTs to schema/table/{id}/{db}; deleteTable uses the same path with a table segment added and
   * the DELETE verb.
   */
  def createTable(id:Long, db:String): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/table/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  /**
   * renameTable(3, "shop", "orders") gives PUT schema/table/rename/3/shop/orders after both
   * prefixes; no other value appears in the URL.
   */
  def renameTable(id:Long, db:String, table:String): Call = {
    Call("PUT", Routes.prefix + Routes.defaultPrefix + "schema/table/rename/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  def createDatabase(id:Long): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/db/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * createIndex POSTs to schema/index/{id}/{db}/{table}; deleteIndex adds a fourth name segment to
   * the same path and uses DELETE.
   */
  def createIndex(id:Long, db:String, table:String): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/index/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  /**
   * Four segments: deleteFK(3, "shop", "orders", "fk_user") yields DELETE
   * schema/fk/3/shop/orders/fk_user, the last being the name argument. createFK POSTs to the same
   * path without name.
   */
  def deleteFK(id:Long, db:String, table:String, name:String): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "schema/fk/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("name", play.core.Router.dynamicString(name)))
  }

  /**
   * Posts to schema/{id}/{db}/{table}, the same path that table() reads with GET, so the verb
   * alone separates an update from a read.
   */
  def updateColumn(id:Long, db:String, table:String): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  /**
   * Uses the same id and db segments as ReverseQueryController.listTables, but under
   * schema/tables/ rather than query/tables/.
   */
  def listTables(id:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "schema/tables/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  def deleteIndex(id:Long, db:String, table:String, name:String): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "schema/index/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("name", play.core.Router.dynamicString(name)))
  }

  /**
   * The fourth segment is bound under the key column rather than name, matching this method's
   * parameter.
   */
  def deleteColumn(id:Long, db:String, table:String, column:String): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "schema/column/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("column", play.core.Router.dynamicString(column)))
  }

  def createColumn(id:Long, db:String, table:String): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/column/create/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  def deleteTable(id:Long, db:String, table:String): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "schema/table/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  def createFK(id:Long, db:String, table:String): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "schema/fk/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

  /**
   * The method and its third parameter are both named table; inside the body, table refers to the
   * String argument.
   */
  def table(id:Long, db:String, table:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "schema/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

}
