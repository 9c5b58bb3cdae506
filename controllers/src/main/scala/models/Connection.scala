/*
 * Maps saved database connection settings to the "connections" table with Slick and offers
 * per-user lookup, listing, creation, update and deletion. Reads return rows the user owns or rows
 * marked team_shared, while update and delete also require ownership. findById decrypts the stored
 * password with Encryption; when that yields nothing, it encrypts the stored value, writes it back
 * through save, and returns the row as read.
 */
package models

import play.api.db.slick.Config.driver.simple._
import helpers.Encryption

case class ConnectionCase(id: Option[Long], hostname: String, port: Int, username: String, password: Option[String],
                        driver: String, ssl: Boolean, db: String, user_id: Long, title: String, team_shared: Boolean = false)

class Connection(tag: Tag) extends Table[ConnectionCase](tag, "connections") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)
  def hostname = column[String]("hostname")
  def port = column[Int]("port", O.Default(3306))
  def username = column[String]("username")
  def password = column[String]("password", O.Nullable)
  def driver = column[String]("driver")
  def ssl = column[Boolean]("ssl", O.Default(false))
  def db = column[String]("db", O.Default("test"))
  def user = column[Long]("user_id")
  def title = column[String]("title", O.Default("Default"))
  def team_shared = column[Boolean]("team_shared", O.Default(false))

  /**
   * id and password are lifted to Option, so an insert can leave id to auto-increment and a null
   * password reads as None.
   */
  def * = (id.?, hostname, port,username,password.?,driver,ssl,db,user, title, team_shared) <>
    (ConnectionCase.tupled, ConnectionCase.unapply)
}

object Connection {

  private val CONNECTION_KEY: String = "CONNECTION_KEY_PLACEHOLDER"
  lazy val connections = TableQuery[Connection]

  /* Find connection by id */
  def findById(id: Long, user: Long)(implicit s: Session): Option[ConnectionCase] = {
      val conn = connections.filter(c => c.id === id && (c.user === user || c.team_shared === true)).firstOption
      conn.map { c =>
        val dec = Encryption.decrypt(CONNECTION_KEY, c.password.getOrElse(""))
        if (dec.isDefined)
          c.copy(password = dec)
        else {
          // stored password could not be decrypted: encrypt it
          val enc = Encryption.encrypt(CONNECTION_KEY, c.password.getOrElse(""))
          // save the encrypted password
          c.id.map { id =>
            val enc_conn = c.copy(password = Some(enc))
            // The update filters on the row's own user_id, so it also matches team-shared rows
            // reached by another user.
            save(id, c.user_id, enc_conn)
          }
          c
        }
      }
  }

  /* Delete connection by id */
  def deleteById(id: Long, user: Long)(implicit s: Session): Int = {
      connections.filter(c => c.id === id && c.user === user).delete
  }

  def findAll(user: Long)(implicit s: Session): List[ConnectionCase] = {
      // Descending on team_shared puts shared rows first, then newest ids first within each group.
      connections.filter(c => (c.user === user || c.team_shared === true)).sortBy(c=>(c.team_shared.desc,c.id.desc)).list
  }

  def save(id: Long, user: Long, conn: ConnectionCase)(implicit s: Session): Int = {
      // Returns the count of rows changed, which is 0 when the id is not owned by this user.
      connections.filter(c => c.id === id && c.user === user).update(conn)
  }

  def create(conn: ConnectionCase)(implicit s: Session): ConnectionCase = {
      // The insert returns the generated id, which then fills the first field of the copy.
      val id = (connections returning connections.map(_.id)) += conn
      conn.copy(Option(id))
  }
}
