/*
 * Keeps each user's SQL query texts per connection in the "queries" table through Slick, splitting
 * history from favorites by the is_favorite flag. QueryCase is the row, the Query class maps its
 * columns, and the Query object runs reads and writes on an implicit Session supplied by the
 * caller. Lookups by id, updates and deletes also match user_id, so another user's row is never
 * touched. create hashes the text so that rerunning it updates one history row.
 */
package models

import java.sql.Timestamp

import helpers.Hash
import play.api.db.slick.Config.driver.simple._

/**
 * hash is a var because create replaces it with the SHA-1 of query before any lookup.
 */
case class QueryCase(id: Option[Long], conn_id: Long, var hash: String, db: Option[String],
                      table: Option[String], query: String, user_id: Long, created_at: Timestamp,
                      name: Option[String], is_favorite: Boolean, team_shared: Boolean = false)

object Query {

  lazy val queries = TableQuery[Query]

  def findById(id: Long, user_id: Long)(implicit s: Session): Option[QueryCase] = {
    queries.filter(q => q.id === id && q.user_id === user_id).firstOption
  }

  def findByHash(conn_id: Long, user_id: Long, hash: String)(implicit s: Session): Option[QueryCase] = {
    // Favorites are excluded, so create never overwrites one; a favorite and a history row with
    // the same text stay separate.
    queries.filter(q => q.conn_id === conn_id && q.user_id === user_id && q.hash === hash && q.is_favorite === false).firstOption
  }

  /**
   * Returns the count of deleted rows, which is 0 when the id is missing or owned by someone else.
   */
  def deleteById(id: Long, user_id: Long)(implicit s: Session): Int = {
    queries.filter(q => q.id === id && q.user_id === user_id).delete
  }

  def findRecentByDB(user_id: Long, conn_id: Long, db: String)(implicit s: Session): List[QueryCase] = {
    queries.filter(q => q.conn_id === conn_id && q.user_id === user_id && q.is_favorite === false && q.db === db).sortBy(_.created_at.desc).take(20).list
  }

  def listFavorites(user_id: Long, conn_id: Long, db: String)(implicit s: Session): List[QueryCase] =
    // Includes other users' rows when team_shared is set.
    queries.filter(q => (q.user_id === user_id || q.team_shared === true) && q.conn_id === conn_id && q.is_favorite === true && q.db === db)
      .sortBy(_.created_at.desc)
      .take(100)
      .list

  def save(id: Long, user_id: Long, query: QueryCase)(implicit s: Session): Int = {
    queries.filter(q => q.id === id && q.user_id === user_id).update(query)
  }

  def create(query: QueryCase)(implicit s: Session): QueryCase = {
    // This mutates the caller's object as well.
    query.hash = Hash.sha1(query.query)
    findByHash(query.conn_id, query.user_id, query.hash).map({ f: QueryCase =>
      // already stored: overwrite the existing row instead of inserting a duplicate
      save(f.id.get, query.user_id, query.copy(id = f.id))
      // Running the same text twice on one connection returns the first row's id both times.
      query.copy(id = f.id)
    }).getOrElse({
      // The insert yields the auto-increment id, which replaces the None id in the result.
      val id = (queries returning queries.map(_.id)) += query
      query.copy(id = Some(id))
    })
  }
}

class Query(tag: Tag) extends Table[QueryCase](tag, "queries") {

  def id = column[Long]("id", O.PrimaryKey, O.AutoInc)

  def conn_id = column[Long]("conn_id")

  def hash = column[String]("hash")

  def db = column[String]("db")

  def table = column[String]("table")

  def query = column[String]("query")

  def user_id = column[Long]("user_id")

  def created_at = column[Timestamp]("created_at", O.Default(new Timestamp(System.currentTimeMillis)))

  def name = column[String]("name")

  def is_favorite = column[Boolean]("is_favorite")

  def team_shared = column[Boolean]("team_shared", O.Default(false))

  /**
   * A None id lets the database assign one on insert.
   */
  def * =
    (id.?, conn_id, hash, db.?, table.?, query, user_id, created_at, name.?, is_favorite, team_shared) <>(QueryCase.tupled, QueryCase.unapply _)

  /**
   * Speeds up the lookup by hash; the same query is stored once per user, connection and kind.
   */
  def idx = index("idx_h", hash, unique = false)

}
