/*
 * Builds Call values for the query endpoints. Each binds the Long id into the path, then adds the
 * db and table names as further segments, or db as an optional query parameter, depending on the
 * method.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseQueryController {

  def getEmbedData(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "embed/data/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * db is bound as an Option query parameter, so insertData(5, Some("sales")) gives POST
   * query/insert/5?db=sales, while None adds no query string.
   */
  def insertData(id:Long, db:Option[String]): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "query/insert/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + play.core.Router.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Option[String]]].unbind("db", db)))))
  }

  def listTables(id:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "query/tables/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  /**
   * Uses the same verb and Option-typed db parameter as insertData, but on the path query/{id}.
   */
  def getQueryData(id:Long, db:Option[String]): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "query/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + play.core.Router.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Option[String]]].unbind("db", db)))))
  }

  def listDatabases(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "query/databases/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * Three segments follow in the order id, db, table, and each string passes through
   * Router.dynamicString before unbinding.
   */
  def getMeta(id:Long, db:String, table:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "query/meta/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("table", play.core.Router.dynamicString(table)))
  }

}
