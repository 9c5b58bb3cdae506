/*
 * Produces Call values for the connection endpoints by joining the route prefixes, a fixed path
 * and, where given, the Long id rendered by its PathBindable.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseConnectionController {

  /**
   * Shares connection/{id} with get and save; only the DELETE verb tells them apart.
   */
  def delete(id:Long): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "connection/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def create(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "connection/create")
  }

  def get(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "connection/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def list(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "connection/list")
  }

  def save(id:Long): Call = {
    Call("PUT", Routes.prefix + Routes.defaultPrefix + "connection/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

}
