/*
 * Maps the backups table to BackupCase rows through Slick and offers queries scoped to one owning
 * user. Lookup, delete and update by id filter on both the row id and the user id, so another
 * user's row is neither returned nor changed. Most methods use a Session supplied by the caller,
 * while save opens its own through DB.withSession.
 */
package models

import java.sql.Timestamp
import play.api.db.slick.Config.driver.simple._
import play.api.db.slick.DB
import play.api.Play.current

case class BackupCase(id: Option[Long], filename: String, created: Timestamp, finished: Option[Timestamp], user: Long, conn: Long, db: String)

/** Table description of table backups. Objects of this class serve as prototypes for rows in queries. */
class Backup(tag: Tag) extends Table[BackupCase](tag, "backups") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)

  def filename = column[String]("filename")

  def created = column[Timestamp]("created_at", O.NotNull)

  def finished = column[Timestamp]("finished_at", O.Nullable)

  def user = column[Long]("user_id")

  def conn = column[Long]("conn_id")

  /** Database name */
  def db = column[String]("db")

  /**
   * The .? projections turn the auto-increment id and the nullable finished column into the Option
   * fields of BackupCase.
   */
  def * = (id.?, filename, created, finished.?, user, conn, db) <>(BackupCase.tupled, BackupCase.unapply)
}

object Backup {

  lazy val backups = TableQuery[Backup]
  private val users = TableQuery[Users]
  private val conns = TableQuery[Connection]

  def findById(id: Long, user: Long)(implicit s: Session): Option[BackupCase] = {
    backups.filter(c => c.id === id && c.user === user).firstOption
  }

  def deleteById(id: Long, user: Long)(implicit s: Session): Int = {
    backups.filter(c => c.id === id && c.user === user).delete
  }

  /**
   * Inner joins drop any backup whose user or connection row is missing; the result is up to ten
   * ((backup, user), connection) tuples, newest created first.
   */
  def findAll(conn: Long, user: Long)(implicit s: Session) = {
    backups
      .join(users).on(_.user === _.id)
      .join(conns).on(_._1.conn === _.id)
      .filter(c => c._1._1.user === user && c._1._1.conn === conn)
      .sortBy(_._1._1.created.desc)
      .take(10).list
  }

  def save(id: Long, user: Long, backup: BackupCase) = {
    // Returns the number of updated rows, which is 0 when the id does not belong to this user.
    DB.withSession(implicit s => backups.filter(c => c.id === id && c.user === user).update(backup))
  }

  def create(backup: BackupCase)(implicit s: Session): BackupCase = {
    // The insert reads back the key the database generated, and that key is copied into the
    // returned case.
    val id = backups returning backups.map(_.id) += backup
    backup.copy(id = Option(id))
  }
}
