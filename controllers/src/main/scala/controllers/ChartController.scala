/*
 * Serves chart data as JSON to signed-in users and to embedded pages. The authenticated actions
 * get the current user id from IsAuthenticated and pass it to the Chart lookups and into
 * chartForm, so a chart's owner is never read from the request. Create and save bind the request
 * to ChartCase, then hand it to Chart. Form errors come back as 400 with the errors as JSON, and
 * charts not found come back as 404. Two DBAction endpoints need no login: one renders the embed
 * page and one returns a reduced chart view.
 */
package controllers

import java.sql.Timestamp
import java.util.Date

import models.{Chart, ChartCase}
import play.api.data.Form
import play.api.data.Forms._
import play.api.db.slick._
import play.api.libs.json._
import play.api.mvc.Controller

/**
 * Controller for saving new charts and updating existing ones.
 * Also returns chart information for display and editing.
 */

object ChartController extends Controller with Secured {

  /**
   * Json serializer for chart object
   */
  implicit val chartCaseWrites = new Writes[ChartCase] {
    def writes(chart: ChartCase) = Json.obj(
      "id" -> chart.id,
      "title" -> chart.title,
      "query" -> chart.query,
      "settings" -> chart.settings,
      "db" -> chart.db,
      "user_id" -> chart.user,
      "conn" -> chart.conn,
      "team_shared" -> chart.team_shared,
      "public" -> chart.public
    )
  }

  /**
   * The form is built again on each request because user and created are fixed with ignored: user
   * is the caller's id, and created is the time chartForm is called. id is optional, so a create
   * request without an id still binds.
   */
  def chartForm(user: Long) = Form(
    //Mapping form to Chart Case Class
    mapping(
      "id" -> optional(longNumber),
      "title" -> nonEmptyText,
      "query" -> nonEmptyText,
      "settings" -> nonEmptyText,
      "db" -> nonEmptyText,
      "user" -> ignored(user),
      "conn" -> longNumber,
      "created" -> ignored(new Timestamp(new Date().getTime)),
      "team_shared" -> default(boolean, false),
      "public" -> default(boolean, false)
    )(ChartCase.apply)(ChartCase.unapply)

  )

  def save(id: Long) = IsAuthenticated {
    user => implicit rs =>
      // The chart is looked up with the user before binding, so an id that Chart.findById does not
      // return for this user gives 404 without binding the form.
      Chart.findById(id, user) map { chart =>
        chartForm(user).bindFromRequest.fold(
          errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
          data => {
            // The id from the path, not any id posted in the form, decides which chart Chart.save
            // updates.
            val status = Chart.save(id, user, data)
            Ok(Json.obj("status" -> status))
          }
        )
      } getOrElse NotFound
  }

  def create = IsAuthenticated {
    user => implicit rs =>
      chartForm(user).bindFromRequest.fold(
        errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson)),
        data => {
          val chart = Chart.create(data)
          Ok(Json.toJson(chart))
        }
      )
  }

  def list(conn: Long, db: String) = IsAuthenticated {
    user => implicit rs =>
      val charts = Chart.findAll(conn, db, user)
      Ok(Json.toJson(charts))
  }

  def get(id: Long) = IsAuthenticated {
    user => implicit rs =>
      Chart.findById(id, user).map { chart =>
          Ok(Json.toJson(chart))
      }.getOrElse(NotFound)
  }
  
  def delete(id: Long) = IsAuthenticated { 
    user => implicit rs =>
      val status = Chart.deleteById(id, user)
      Ok(Json.toJson(Map("status" -> status)))
  }

  /**
   * Unlike chartCaseWrites, this leaves out query, team_shared and public, so the unauthenticated
   * embed endpoint never returns the chart's query text.
   */
  val embedWrites = new Writes[ChartCase] {
    def writes(chart: ChartCase) = Json.obj(
      "id" -> chart.id,
      "title" -> chart.title,
      "settings" -> chart.settings,
      "db" -> chart.db,
      "user_id" -> chart.user,
      "conn" -> chart.conn
    )
  }
  
  def embed = DBAction {
    Ok(views.html.embed())
  }
  
  /**
   * There is no IsAuthenticated wrapper here, so only Chart.findEmbedById decides which charts
   * this returns.
   */
  def getEmbedChart(id: Long) = DBAction {
  
    implicit rs =>
      Chart.findEmbedById(id).map { chart =>
        // embedWrites is passed explicitly because the implicit chartCaseWrites would otherwise be
        // picked and expose every field.
        Ok(Json.toJson(chart)(embedWrites))
      }.getOrElse(NotFound)
  }

}
