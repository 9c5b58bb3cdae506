/*
 * Handles invitations for signed-in users. inviteMember checks the receiver email and stores an
 * invite with a random 42-character secret and the current time. It then posts the inviter, the
 * receiver and a signup link carrying that secret to a configured URL, and waits for the reply.
 * list returns the stored invites through the JSON writer below.
 */
package controllers
import play.api.libs.json._
import play.api.mvc._
import play.api.db.slick._
import play.api.Play.current
import play.api.data._
import play.api.data.Forms._

import scala.concurrent.Await
import concurrent.duration._

import play.api.libs.ws._

import java.sql.Timestamp

import models._

object InviteController extends Controller with Secured {

  /**
   * The secret is left out of the JSON, so responses show only the id, email, creation time and
   * user.
   */
  implicit val inviteCaseWrites = new Writes[InviteCase] {
    def writes(invite: InviteCase) = Json.obj(
      "id" -> invite.id,
      "receiver_email" -> invite.receiver_email,
      "created_at" -> invite.created,
      "user_id" -> invite.user
    )
  }

  val inviteForm = Form(single("receiver_email" -> email))

  // invite secrets come from a cryptographically strong source
  def randomString(length: Int): String = new scala.util.Random(new java.security.SecureRandom()).alphanumeric.take(length).mkString
  
  def inviteMember = IsAuthenticated{ user_id => implicit rs =>

    inviteForm.bindFromRequest().fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson, "status" -> "error")),
      receiver_email => {
        val protocol = if(rs.request.secure) "https" else "http"

        val secret = randomString(42)
        val datazenit_url = s"${protocol}://${rs.request.host}/signup?invite=${secret}"

        // If the user lookup finds nothing, an empty inviter email is sent.
        val inviter_email = user(rs).map(_.email).getOrElse("")
        
        val ts = new Timestamp(System.currentTimeMillis)
        val invite_data = new InviteCase(None, receiver_email, secret, ts, user_id)
        // The invite is stored before the remote post, so a failed or timed-out post still leaves
        // it saved.
        val invite = Invite.create(invite_data)

        val server_url = current.configuration.getString("app.invite_url").getOrElse("https://vendor.example/store/invite")

        val ws = WS.url(server_url)
        val data = Map("inviter_email" -> Seq(inviter_email), "receiver_email" -> Seq(receiver_email), "datazenit_url" -> Seq(datazenit_url))
        
        val timeout = 10000
        val future = ws.withRequestTimeout(timeout).post(data)

        try{
          // This blocks the request for up to 10 seconds, the same as the 10000 ms request
          // timeout. Any failure, including a body that is not JSON, becomes a 400 reply carrying
          // the exception message.
          val response = Await.result(future, 10.seconds)
          Ok(Json.obj("status" -> "success", "response" -> response.json, "invite" -> invite, "invite_url" -> datazenit_url))
        }catch{
          case e: Throwable => BadRequest(Json.obj("status" -> "error", "error" -> e.getMessage))
        }
      })
  }

  def list() = IsAuthenticated{ user => implicit rs =>

    val invites = Invite.findAll
    Ok(Json.toJson(invites))
  }

}
