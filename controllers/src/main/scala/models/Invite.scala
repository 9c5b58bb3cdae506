/*
 * Maps invite rows in the "invites" table to InviteCase values with Slick, and looks them up by id
 * together with the owning user's id. findById and create run in the caller's implicit session,
 * while findAll and save open their own through DB.withSession.
 */
package models

import play.api.Play.current
import play.api.db.slick.DB
import play.api.db.slick.Config.driver.simple._

case class InviteCase(
                       id: Option[Long],
                       receiver_email: String,
                       secret: String,
                       created: java.sql.Timestamp,
                       user: Long)

object Invite {

  lazy val invites = TableQuery[Invite]

  /**
   * Both id and user must match, so another user's invite id yields None.
   */
  def findById(id: Long, user: Long)(implicit s: Session): Option[InviteCase] = invites.filter(c => c.id === id && c.user === user).firstOption

  def findAll: List[InviteCase] = DB.withSession {
    implicit s: Session =>
      invites.sortBy(_.created.desc).list
  }

  def save(id: Long, user: Long, invite: InviteCase) = DB.withSession {
    implicit s: Session =>
      // Returns the count of updated rows, which is zero when no row matches.
      invites.filter(c => c.id === id && c.user === user).update(invite)
  }

  def create(invite: InviteCase)(implicit s: Session): InviteCase = {
    val id = (Invite.invites returning Invite.invites.map(_.id)) += invite
    // The generated key fills the first field, id.
    invite.copy(Option(id))
  }

}

class Invite(tag: Tag) extends Table[InviteCase](tag, "invites") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)

  def receiver_email = column[String]("receiver_email")

  def secret = column[String]("secret")

  def created = column[java.sql.Timestamp]("created_at", O.NotNull)

  def user = column[Long]("user_id")

  /**
   * id.? lets unsaved invites carry None until the database assigns a key.
   */
  def * = (id.?, receiver_email, secret, created, user) <>(InviteCase.tupled, InviteCase.unapply)

}
