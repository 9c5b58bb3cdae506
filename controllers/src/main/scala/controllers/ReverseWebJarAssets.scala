/*
 * Builds the GET Call for a webjars/ file; unlike the other string segments, file skips
 * Router.dynamicString.
 */
package controllers

import play.api.mvc.Call

import unnamed.Routes

class ReverseWebJarAssets {


  def at(file:String): Call = Call("GET", Routes.prefix + Routes.defaultPrefix + "webjars/" + implicitly[play.api.mvc.PathBindable[String]].unbind("file", file))

}
