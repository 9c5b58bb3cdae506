/*
 * Maps license records onto the "licenses" table with Slick and offers lookups, updates, deletes
 * and inserts, each run in its own Play database session except one delete overload that uses the
 * caller's session. New rows go through create, which checks that the license key string is unused
 * before inserting. createTrial builds a two-week trial record and passes it through the same
 * create path.
 */
package models

import java.sql.Timestamp
import java.util.{Calendar, Date}
import play.api.Play.current
import play.api.db.slick.Config.driver.simple._
import com.github.tototoshi.slick.JdbcJodaSupport._

case class LicenseCase(id: Option[Long], title: String, license: String, user_count: Int, app_type: Int,
                       is_active: Boolean, token: String, license_type: Int, created_at: Timestamp,
                       expires_at: Option[Timestamp])

class License(tag: Tag) extends Table[LicenseCase](tag, "licenses") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)

  def title = column[String]("title")

  def license = column[String]("license")

  def user_count = column[Int]("user_count")

  def app_type = column[Int]("app_type")

  def is_active = column[Boolean]("is_active")

  def token = column[String]("token")

  def license_type = column[Int]("license_type")

  def created_at = column[Timestamp]("created_at", O.NotNull)

  def expires_at = column[Timestamp]("expires_at")

  /**
   * The id and expires_at columns are read and written as Options, so a record with id None lets
   * the database assign the auto-increment key.
   */
  def * = (id.?, title, license, user_count, app_type, is_active, token, license_type, created_at,
    expires_at.?) <>(LicenseCase.tupled, LicenseCase.unapply)
}

object License {

  val PersonalType = 1
  val CommercialType = 2
  val BetaType = 3

  lazy val licenses = TableQuery[License]

  def findById(id: Long): Option[LicenseCase] = {
    play.api.db.slick.DB.withSession { implicit session =>
      licenses.filter(_.id === id).firstOption
    }
  }

  /**
   * Runs inside the caller's session, so the delete joins whatever transaction that caller holds;
   * returns the number of deleted rows.
   */
  def deleteById(id: Long, user: Long)(implicit s: Session): Int = {
    licenses.filter(_.id === id).delete
  }

  def findLatest: Option[LicenseCase] = {
    play.api.db.slick.DB.withSession { implicit session =>
      // Highest id stands in for newest; returns None when no row is active.
      licenses.filter(_.is_active === true).sortBy(_.id.desc).firstOption
    }
  }

  def deleteById(id: Long): Int = {
    play.api.db.slick.DB.withSession { implicit session =>
      licenses.filter(_.id === id).delete
    }
  }

  def findAll: List[LicenseCase] = {
    play.api.db.slick.DB.withSession { implicit session =>
      licenses.sortBy(_.id.desc).list
    }
  }

  def save(id: Long, license: LicenseCase) = {
    play.api.db.slick.DB.withSession { implicit session =>
      // Overwrites every mapped column of the matching row and returns the updated count, 0 if no
      // row has this id.
      licenses.filter(_.id === id).update(license)
    }
  }

  // Inserts only when no license with the same key exists yet
  def create(license: LicenseCase): Option[LicenseCase] = {
    play.api.db.slick.DB.withSession { implicit session =>
      if (licenses.filter(_.license === license.license).firstOption.isEmpty) {
        // Returns the generated id, which copy places into the first field.
        val id = (licenses returning licenses.map(_.id)) += license
        return Some(license.copy(Option(id)))
      }
      return None
    }
  }

  def createTrial: Option[LicenseCase] = {
    val now = new Timestamp(new Date().getTime())
    val date = Calendar.getInstance()
    date.setTimeInMillis(new Date().getTime)
    // Expiry falls two weeks after the current time.
    date.add(Calendar.WEEK_OF_YEAR, 2)
    val expires = new Timestamp(date.getTimeInMillis)

    // The fixed key "TRIAL" means only the first call inserts; later calls get None from create.
    val license = new LicenseCase(None, "Trial License", "TRIAL", 10, 2, is_active = true, "TRIAL", 1, now, Some
    (expires))
    create(license)
  }

}
