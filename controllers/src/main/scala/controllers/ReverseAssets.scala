package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseAssets {

  /**
   * file skips dynamicString, so its slashes stay path separators: "css/theme.css" yields
   * .../assets/css/theme.css.
   */
  def at(file:String): Call = Call("GET", Routes.prefix + Routes.defaultPrefix + "assets/" + implicitly[play.api.mvc.PathBindable[String]].unbind("file", file))

}
