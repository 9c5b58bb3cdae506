/*
 * Builds Call values for the account, login, licensing, update-check and user-management
 * endpoints. Every URL is the route prefixes plus a fixed path and, for methods taking an id, that
 * Long rendered by its PathBindable.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseUserController {

  def feedback(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "feedback")
  }

  /**
   * delete, get and save share user/{id} and are told apart only by DELETE, GET and PUT; delete(9)
   * gives DELETE user/9.
   */
  def delete(id:Long): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "user/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def approve(id:Long): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "user/approve/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * Targets user/license/{id}, one segment deeper than the user/license path used by license and
   * checkLicense.
   */
  def deleteLicense(id:Long): Call = {
    Call("DELETE", Routes.prefix + Routes.defaultPrefix + "user/license/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def create(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "user/create")
  }

  def licenses(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "user/licenses")
  }

  def autoUpdate(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "auto-update")
  }

  def signup(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "signup")
  }

  def get(id:Long): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "user/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  def logout(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "logout")
  }

  /**
   * account targets the bare user path, whereas get adds the id segment.
   */
  def account(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "user")
  }

  def unapproved(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "unapproved")
  }

  def list(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "user/list")
  }

  def checkUpdates(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "check-updates")
  }

  def save(id:Long): Call = {
    Call("PUT", Routes.prefix + Routes.defaultPrefix + "user/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id))
  }

  /**
   * checkLicense POSTs to user/license, the same path that license() requests with GET.
   */
  def checkLicense(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "user/license")
  }

  /**
   * authenticate and login share the login path; authenticate uses POST and login uses GET.
   */
  def authenticate(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "login")
  }

  def license(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "user/license")
  }

  def login(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "login")
  }

}
