/*
 * Maps saved charts (title, query text, settings, database name, owner, connection, creation time,
 * sharing flags) between the Slick table "charts" and a case class, and offers queries over it.
 * Lookups, deletes and updates in the companion object match the id together with the owner's user
 * id, except the embed lookup, which requires the public flag instead. Every method needs an
 * implicit Session from its caller.
 */
package models

import play.api.db.slick.Config.driver.simple._
import java.sql.Timestamp

case class ChartCase(
  id: Option[Long],
  title: String,
  query: String,
  settings: String,
  db: String,
  user: Long,
  conn: Long,
  created: Timestamp,
  team_shared: Boolean = false,
  public: Boolean = false
)

class Chart(tag: Tag) extends Table[ChartCase](tag, "charts") {
  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)
  def title = column[String]("title")
  def query = column[String]("query")
  def settings = column[String]("settings")
  def db = column[String]("db")
  def user = column[Long]("user_id")
  def conn = column[Long]("conn_id")
  def created = column[Timestamp]("created_at", O.NotNull)
  def team_shared = column[Boolean]("team_shared", O.Default(false))
  def public = column[Boolean]("public", O.Default(false))

  /**
   * The id column is read through .? so that a chart with id None can be inserted and the database
   * assigns the key.
   */
  def * = (id.?, title, query, settings, db, user, conn, created, team_shared, public) <> (ChartCase.tupled, ChartCase.unapply)
}

object Chart {
  lazy val charts = TableQuery[Chart]

  def findById(id: Long, user: Long)(implicit s: Session) = {
    charts.filter { c => c.id === id && c.user === user }.firstOption
  }

  def findEmbedById(id: Long)(implicit s: Session) = {
    charts.filter { c => c.id === id && c.public === true }.firstOption
  }

  def deleteById(id: Long, user: Long)(implicit s: Session) = {
    charts.filter { c => c.id === id && c.user === user }.delete
  }

  /**
   * Lists one user's charts for a single connection and database, newest first.
   */
  def findAll(conn: Long, db: String, user: Long)(implicit s: Session): List[ChartCase] = {
    charts.filter { c =>
      c.user === user && c.conn === conn && c.db === db
    }.sortBy(_.created.desc).list
  }

  /**
   * Returns the number of rows updated, which is 0 when no chart with this id belongs to this
   * user.
   */
  def save(id: Long, user: Long, chart: ChartCase)(implicit s: Session): Int = {
    charts.filter { c => c.id === id && c.user === user }.update(chart)
  }

  def create(chart: ChartCase)(implicit s: Session): ChartCase = {
    // The insert returns the generated id, which is copied into the result because the chart that
    // was passed in may carry None.
    val id = charts.returning(charts.map(_.id)) += chart
    chart.copy(id = Option(id))
  }
}
