/*
 * Renders the app and dev pages, each action wrapped in Secured's IsAuthenticated.
 */
package controllers

import play.api.mvc._
object MainController extends Controller with Secured {

  def index = IsAuthenticated { user => implicit rs =>
    Ok(views.html.app())
  }

  def dev = IsAuthenticated { user => _ =>
    Ok(views.html.dev())
  }
}
