/*
 * Builds Call values for the history endpoints; three of them add the Long id and the db name as
 * path segments, with db passed through Router.dynamicString before binding.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseHistoryController {

  /**
   * Segment order is fixed as id then db, so listFavorites(7, "sales") yields GET
   * history/favorites/7/sales after the prefixes; recentQueries and recentFilters follow the same
   * shape.
   */
  def listFavorites(id:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "history/favorites/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  def recentQueries(id:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "history/query/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  def createFavorite(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "history/favorite")
  }

  def recentFilters(id:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "history/filter/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

}
