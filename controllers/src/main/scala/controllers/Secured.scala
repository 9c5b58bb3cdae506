package controllers

import play.api.mvc._
import play.api.db.slick._
import play.api.Play.current
import models.{User, Users}

/**
 * Sign-in check shared by the controllers. Sign-in and sign-up keep the user's id in the session
 * under user_id; without it, the request is sent to the sign-in page.
 */
trait Secured {

  private def userId(request: RequestHeader): Option[Long] = request.session.get("user_id").map(_.toLong)

  private def onUnauthorized(request: RequestHeader): Result = Results.Redirect(routes.UserController.login)

  def IsAuthenticated[A](parser: BodyParser[A])(f: Long => DBSessionRequest[A] => Result): EssentialAction =
    Security.Authenticated(userId, onUnauthorized) { user => DBAction(parser)(rs => f(user)(rs)) }

  def IsAuthenticated(f: Long => DBSessionRequest[AnyContent] => Result): EssentialAction =
    IsAuthenticated(BodyParsers.parse.anyContent)(f)

  /**
   * The signed-in user, if the session holds one.
   */
  def user(rs: DBSessionRequest[_]): Option[User] = userId(rs).flatMap(Users.find(_)(rs.dbSession))
}
