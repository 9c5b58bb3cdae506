/*
 * Builds Calls for the dev page and for index, which is Routes.prefix alone.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseMainController {

  def dev(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "dev")
  }

  def index(): Call = {
    Call("GET", Routes.prefix)
  }

}
