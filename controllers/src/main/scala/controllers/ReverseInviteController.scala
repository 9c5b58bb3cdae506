/*
 * Gives the POST Call that sends an invite and the GET Call that lists invites, both under the
 * route prefixes.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseInviteController {

  def inviteMember(): Call = {
    Call("POST", Routes.prefix + Routes.defaultPrefix + "invite/send")
  }

  def list(): Call = {
    Call("GET", Routes.prefix + Routes.defaultPrefix + "invite/list")
  }

}
