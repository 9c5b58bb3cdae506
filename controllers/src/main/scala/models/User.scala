/*
 * Stores user accounts in the "users" table through Slick and keeps passwords only as bcrypt
 * hashes. User is the row type, Users maps its columns, and the Users object holds the queries.
 * create and save hash the plain password before writing, and authenticate finds a row by email,
 * then checks the plain password against the stored hash with checkPassword. Most queries run in a
 * session the caller supplies, while saveLicense, count and findAdmin open their own.
 */
package models

import java.sql.Timestamp
import org.mindrot.jbcrypt.BCrypt
import play.api.Play.current
import play.api.db.slick.Config.driver.simple._
import play.api.db.slick._

case class User(id: Option[Long], name: String, password: String,
  email: String, created: Timestamp, is_root: Boolean,
  approved: Boolean, license: Option[String]) {

  /**
   * Any exception from the check, such as one caused by a stored value that is not a bcrypt hash,
   * gives false instead of propagating.
   */
  def checkPassword(plain: String): Boolean = try {
    BCrypt.checkpw(plain, password)
  } catch {
    case e: Throwable => false
  }

}

case class UserAccount(name: String, email: String, password: String, new_password: Option[String])
case class UserAccountUpdate(name: String, email: String, password: String)

class Users(tag: Tag)
  extends Table[User](tag, "users") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)
  def name = column[String]("name", O.NotNull)
  def email = column[String]("email", O.NotNull)
  def password = column[String]("password", O.NotNull)
  def created = column[Timestamp]("created_at", O.NotNull)
  def is_root = column[Boolean]("is_root", O.NotNull, O.Default(false))
  def approved = column[Boolean]("approved", O.NotNull, O.Default(false))
  def license = column[String]("license", O.Nullable)
  /**
   * The tuple must follow the User constructor's field order, which puts password before email,
   * unlike the column definitions above.
   */
  def * = (id.?, name, password, email, created, is_root, approved, license.?) <>
    (User.tupled, User.unapply)
}

object Users {
  lazy val users = TableQuery[Users]

  def create(data: User)(implicit s: Session): User = {
    // The plain password in data is replaced by its hash with a fresh salt, and the returned copy
    // carries the id the database generated.
    val pass = BCrypt.hashpw(data.password, BCrypt.gensalt())
    val user: User = data.copy(password = pass)
    val id = (users returning users.map(_.id)) += user
    user.copy(id = Option(id))
  }

  def save(id: Long, data: UserAccount)(implicit s: Session) = {
    // When new_password is None, the current password is hashed again with a new salt, so the
    // password column is rewritten on every save.
    val plain_pass = data.new_password.getOrElse(data.password)
    val pass = BCrypt.hashpw(plain_pass, BCrypt.gensalt())
    val user = new UserAccountUpdate(data.name, data.email, pass)
    users.filter(_.id === id)
      .map(u => (u.name, u.email, u.password))
      .update(UserAccountUpdate.unapply(user).get)
  }

  def approve(id: Long)(implicit s: Session) = {
    users.filter(_.id === id).map(_.approved).update(true)
  }

  /**
   * Root users never match the filter, so a delete aimed at one removes zero rows.
   */
  def delete(id: Long)(implicit s: Session) = users.filter(c => c.id === id && c.is_root === false).delete

  def saveLicense(id: Long, license: String) = DB.withSession { implicit s =>
    users.filter(_.id === id).map(_.license).update(license)
  }

  def findAll()(implicit s: Session): List[User] = users.list

  def find(id: Long)(implicit s: Session): Option[User] = {
    users.filter(_.id === id).firstOption
  }

  def isEmailUnique(email: String)(implicit s: Session): Boolean = {
    users.filter(_.email === email).length.run == 0
  }

  def isEmptyTable()(implicit s: Session): Boolean = {
    users.length.run == 0
  }

  def authenticate(email: String, password: String)(implicit s: Session): Option[User] = {
    // Takes the first row with that email; None is returned both when no row matches and when the
    // password check fails.
    val user = users.filter(_.email === email).firstOption
    if (user.isDefined && user.get.checkPassword(password))
      user
    else
      None
  }

  /**
   * Counts approved users only.
   */
  def count: Int = DB.withSession { implicit s =>
    users.filter(_.approved === true).length.run
  }

  def findAdmin = DB.withSession { implicit s =>
    users.filter(_.is_root === true).firstOption
  }

}
