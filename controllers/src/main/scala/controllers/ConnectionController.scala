/*
 * Serves authenticated JSON endpoints that list, read, create, update and delete a user's database
 * connection records. Each action runs inside IsAuthenticated, which supplies the caller's user
 * id, and reads or writes through the Connection model using that id. Request bodies are bound
 * with connectionForm, and connections are rendered with connectionCaseWrites.
 */
package controllers

import models.{Connection, ConnectionCase, Users}
import play.api.Play.current
import play.api.data.Form
import play.api.data.Forms._
import play.api.libs.json.{JsObject, Json, Writes}
import play.api.mvc._
import play.api.db.slick._

object ConnectionController extends Controller with Secured {

  import schema.Table.instance
  import UserController.userCaseWrites

  /**
   * The password field is left out, so connection JSON never carries it.
   */
  implicit val connectionCaseWrites = new Writes[ConnectionCase] {
    def writes(conn: ConnectionCase): JsObject = {
      Json.obj(
        "id" -> conn.id,
        "title" -> conn.title,
        "hostname" -> conn.hostname,
        "port" -> conn.port,
        "username" -> conn.username,
        "driver" -> conn.driver,
        "ssl" -> conn.ssl,
        "db" -> conn.db,
        "user_id" -> conn.user_id,
        "team_shared" -> conn.team_shared
      )
    }
  }

  /**
   * Missing fields take defaults: a body without port binds 3306, and one without db binds
   * "information_schema". user_id is ignored in the request and always set to the given user.
   */
  def connectionForm(user: Long) = Form(
    mapping(
      "id" -> optional(longNumber),
      "hostname" -> nonEmptyText,
      "port" -> default(number, 3306),
      "username" -> nonEmptyText,
      "password" -> optional(text),
      "driver" -> nonEmptyText,
      "ssl" -> default(boolean, false),
      "db" -> default(nonEmptyText, "information_schema"),
      "user_id" -> ignored(user),
      "title" -> default(nonEmptyText, "Default"),
      "team_shared" -> default(boolean, false)
    )(ConnectionCase.apply)(ConnectionCase.unapply)
  )

  def save(id: Long) = IsAuthenticated {
    user => implicit rs =>
      // The lookup uses both id and user, so a connection not found for this caller gives NotFound
      // before any form binding.
      Connection.findById(id, user).map { conn =>
        connectionForm(user).bindFromRequest.fold(
          errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
          data => {
            val status = Connection.save(id, user, data)
            Ok(Json.obj("status" -> status))
          }
        )
      }.getOrElse(NotFound)
  }

  def create = IsAuthenticated {
    user => implicit rs =>
      connectionForm(user).bindFromRequest.fold(
        errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
        data => {
          val conn = Connection.create(data)
          Ok(Json.toJson(conn))
        }
      )
  }

  def list = IsAuthenticated {
    user_id => implicit rs =>
      val conns = Connection.findAll(user_id)
      val user = Users.find(user_id)
      // When app.signup_approval is absent from configuration, the flag defaults to true.
      val signup_approval = current.configuration.getBoolean("app.signup_approval").getOrElse(true)
      Ok(Json.obj("connections" -> conns, "user" -> user, "signup_approval" -> signup_approval))
  }

  def get(id: Long) = IsAuthenticated {
    user_id => implicit rs =>
      Connection.findById(id, user_id).map { conn =>
        QueryController.withConnection(id, user_id, None) { (dbinst, conn) => implicit s =>
          val db = ""
          val table = ""
          // The empty db and table names are passed because only the driver's character sets are
          // read here.
          val m = instance(conn.driver, db, table)
          Ok(Json.obj("connection" -> conn, "charsets" -> m.characterSets, "user" -> user(rs)))
        }
      }.getOrElse(NotFound)
  }

  def delete(id: Long) = IsAuthenticated {
    user => implicit rs =>
      // There is no prior lookup here, so the model's status is returned with Ok.
      val status = Connection.deleteById(id, user)
      Ok(Json.toJson(Map("status" -> status)))
  }
}
