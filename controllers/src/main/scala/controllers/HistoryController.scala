/*
 * Serves JSON endpoints for the signed-in user's saved queries. Recent and favorite lists for a
 * connection id and database come from Query and are reversed before being serialized. New
 * favorites are bound from request data and stored through Query.create.
 */
package controllers

import play.api.mvc._
import play.api.db.slick._
import play.api.libs.json.{Json, Writes}

import models.{Query, QueryCase}

object HistoryController extends Controller with Secured {

  /**
   * Maps each QueryCase field to a snake_case key; the list responses depend on this implicit.
   */
  implicit val queryCaseWrites = new Writes[QueryCase] {
    def writes(query: QueryCase) : play.api.libs.json.JsObject = {
      Json.obj(
        "id" -> query.id,
        "query" -> query.query,
        "created_at" -> query.created_at,
        "conn_id" -> query.conn_id,
        "db" -> query.db,
        "table" -> query.table,
        "user_id" -> query.user_id,
        "name" -> query.name,
        "is_favorite" -> query.is_favorite,
        "team_shared" -> query.team_shared
      )
    }
  }

  def recentQueries(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    val queries = Query.findRecentByDB(user, id, db)
    // The reversal puts the response in the opposite order to what Query.findRecentByDB returns.
    Ok(Json.toJson(queries.reverse))
  }

  def recentFilters(id: Long, db: String) = TODO

  def listFavorites(id: Long, db: String) = IsAuthenticated { user => implicit rs =>
    val queries = Query.listFavorites(user, id, db)
    Ok(Json.toJson(queries.reverse))
  }

  import play.api.data._
  import play.api.data.Forms._
  import java.sql.Timestamp
  import java.util.Date

  /**
   * The ignored fields cannot be set by clients. created_at is fixed when the form is built, and
   * team_shared is false when absent.
   */
  def favoriteForm(user: Long) = Form(
    mapping(
      "id" -> optional(longNumber),
      "conn_id" -> longNumber,
      "hash" -> nonEmptyText,
      "db" -> optional(text),
      "table" -> optional(text),
      "query" -> nonEmptyText,
      "user_id" -> ignored(user),
      "created_at" -> ignored(new Timestamp(new Date().getTime)),
      "name" -> optional(text),
      "is_favorite" -> ignored(true),
      "team_shared" -> default(boolean, false)
    )(QueryCase.apply)(QueryCase.unapply)
  )

  def createFavorite = IsAuthenticated { user => implicit rs =>
    favoriteForm(user).bindFromRequest.fold(
      errors => {
        // For example, an empty "query" gives a 400 response with per-field errors.
        BadRequest(Json.obj("errors" -> errors.errorsAsJson))
      },
      data => {
        val query = Query.create(data)
        Ok(Json.toJson(query))
      }
    )
  }

}
