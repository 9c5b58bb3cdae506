/*
 * Builds reverse-routing Call values for the chart endpoints, each pairing an HTTP verb with a URL
 * made from Routes.prefix, Routes.defaultPrefix, a fixed path and any bound arguments. Nothing is
 * sent here; callers use the Call as a link or form target.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseChartController {

  /**
   * get, save and delete all target chart/{id} and differ only in verb, so delete(42) gives DELETE
   * chart/42 after both prefixes.
   */
  def delete(id:Long): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "chart/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def create(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "chart/create")
  }

  def getEmbedChart(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "embed/chart/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def list(conn:Long, db:String): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "chart/list/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("conn", conn) + "/" + implicitly[play.api.mvc.PathBindable[String]].unbind("db", play.core.Router.dynamicString(db)))
  }

  def get(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "chart/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def embed(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "embed")
  }

  def save(id:Long): Call = {
    Call("PUT", Routes.prefix + Routes.defaultPrefix + "chart/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

}
