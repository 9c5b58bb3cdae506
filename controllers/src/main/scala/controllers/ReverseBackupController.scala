/*
 * Builds reverse-routing Call values for the backup endpoints: each method joins the router's two
 * prefixes with a fixed path and, where it takes an id, appends that id through Play's Long path
 * binder.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseBackupController {

  def delete(id:Long): Call = {
    // The id becomes the last path segment.
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "backup/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def download(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "backup/download/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * The path uses conn, written in decimal like the other Long segments.
   */
  def list(conn:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "backup/list/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("conn", conn))
  }

  def exportDatabase(): Call = {
    // No path arguments are encoded here.
    Call("POST", Routes.prefix + Routes.defaultPrefix + "backup")
  }

  def socket(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "ws")
  }

  def exportQuery(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "backup/query")
  }

}
