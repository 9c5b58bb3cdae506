/*
 * Exports data from a user's database connection into backup files, then lists, deletes and serves
 * those files as JSON or file responses. Each export follows the same path: bind the request,
 * record a backup row with Backup.create, then run a runBackup closure through
 * DBConnection.connect, where a BaseBackup writes the file. After that, updateBackup stamps the
 * filename and finish time onto the record. Query exports run inside the request and return the
 * download URL. Database and table exports are handed to the Akka scheduler, so their response
 * carries the record before it has a finish time.
 */
package controllers

import java.sql.Timestamp

import play.api.mvc._
import play.api.data.Form
import play.api.data.Forms._
import play.api.libs.json._
import play.api.libs.concurrent._
import play.api.db.slick._

import akka.actor._

import scala.concurrent.duration._

import models._
import play.api.Play.current

import schema._

object BackupController extends Controller with Secured {
  /**
   * Only conn and db come from the request; the user is always the authenticated caller, and
   * created is evaluated each time backupForm is called.
   */
  def backupForm(user:Long) = Form(
    mapping(
      "id" -> ignored(None:Option[Long]),
      "filename" -> ignored(""),
      "created" -> ignored(new java.sql.Timestamp(System.currentTimeMillis())),
      "finished" -> ignored(None:Option[Timestamp]),
      "user" -> ignored(user),
      "conn" -> longNumber,
      "db" -> nonEmptyText
    )(BackupCase.apply)(BackupCase.unapply)
  )

  def exportQueryForm = Form(
    tuple(
      "conn" -> longNumber,
      "db" -> nonEmptyText,
      "query" -> nonEmptyText
    )
  )

  /**
   * Builds the finished record from the file BaseBackup chose and the current time, and returns it
   * even when nothing is saved.
   */
  def updateBackup(backupData:BackupCase, backup:BaseBackup, user:Long):BackupCase = {
    val timestamp = new java.sql.Timestamp(System.currentTimeMillis())
    val backupData2 = backupData.copy( filename=backup.filename, finished=Some(timestamp) )
    // A record without an id is not saved; the returned copy still shows a finish time.
    backupData.id.map { Backup.save(_, user, backupData2) }
    backupData2
  }

  /**
   * Gives the JSON shape for every "backup" field in these responses; the names differ from the
   * case class fields, for example created becomes created_at.
   */
  implicit val backupCaseWrites = new Writes[BackupCase] {
    def writes(backup: BackupCase): JsObject = Json.obj(
      "id" -> backup.id,
      "filename" -> backup.filename,
      "created_at" -> backup.created,
      "finished_at" -> backup.finished,
      "user_id" -> backup.user,
      "conn" -> backup.conn,
      "db" -> backup.db
    )
  }

  object MyWebSocketActor {
    def props(out: ActorRef) = Props(new MyWebSocketActor(out))
  }

  /**
   * Incoming JSON messages match but trigger no action.
   */
  class MyWebSocketActor(out: ActorRef) extends Actor {
    def receive = {
      case msg: JsValue =>
    }
  }

  /**
   * Each WebSocket connection gets its own actor, built with that connection's out ref.
   */
  def socket = WebSocket.acceptWithActor[JsValue, JsValue] { request => out =>
    MyWebSocketActor.props(out)
  }

  def exportQuery = IsAuthenticated { user => implicit rs =>
    exportQueryForm.bindFromRequest.fold(
      errors => BadRequest(Json.obj("status"->"error","errors"->errors.errorsAsJson)),
      { case (conn_id, db, query) =>
        val data = BackupCase(None, "", new java.sql.Timestamp(System.currentTimeMillis()), None, user, conn_id, db)
        val backupData = Backup.create(data)

        // Returns a function needing an implicit scalikejdbc session, which DBConnection.connect
        // supplies once connected.
        def runBackup(dbinst:scalikejdbc.DB, conn:ConnectionCase) = { implicit s: scalikejdbc.DBSession =>
          val b = new BaseBackup(conn_id, user, db, conn, backupData, "csv", "-query-export")
          b.exportQueryCSV(query)
          updateBackup(backupData, b, user)
        }

        val backup = DBConnection.connect(conn_id, user, Some(db))(runBackup)

        // Links to the download action; a result without an id falls back to id 0, which download
        // will not find.
        val url = backup.map { b =>
          routes.BackupController.download(b.id.getOrElse(0L)).toString
        }

        Ok(Json.obj("type" -> "backup", "status" -> "finished", "backup" -> backup, "url" -> url))
      }
    )
  }

  def exportDatabase = IsAuthenticated { user => implicit rs =>
    backupForm(user).bindFromRequest.fold(
      errors => BadRequest(Json.obj("status"->"error","errors"->errors.errorsAsJson)),
      data => {

        val backupData = Backup.create(data)

        // Scheduling with a tiny delay moves the full export off the request thread, so the reply
        // below does not wait for it.
        Akka.system.scheduler.scheduleOnce(1 microsecond) {

          def runBackup(dbinst:scalikejdbc.DB, conn:ConnectionCase) = { implicit s: scalikejdbc.DBSession =>
            val backup = new BaseBackup(data.conn, user, data.db, conn, backupData, _fnsuffix = "-database-export")
            backup.exportAllTables(true, true)
            val backupData2 = updateBackup(backupData, backup, user)

            val msg = Json.obj("type" -> "backup", "status" -> "finished", "backup" -> backupData2)
            // broadcast message to all connected websocket clients
            Akka.system.actorSelection("/system/websockets/*") ! msg
          }

          // The result is discarded; completion is reported only through the WebSocket message.
          DBConnection.connect(data.conn, user, Some(data.db))(runBackup)
        }

        Ok(Json.obj("status" -> "success", "backup" -> backupData))
      }
    )
  }

  def exportTable(id:Long, db:String, table:String) = IsAuthenticated { user => implicit rs =>
    val timestamp = new java.sql.Timestamp(System.currentTimeMillis())

    val data = BackupCase(None, "", timestamp, None, user, id, db)
    val backupData = Backup.create(data)

    // Runs as in exportDatabase, but here no completion message is sent.
    Akka.system.scheduler.scheduleOnce(10 microsecond) {

      def runBackup(dbinst:scalikejdbc.DB, conn:ConnectionCase) = { implicit s: scalikejdbc.DBSession =>
        val backup = new BaseBackup(id, user, db, conn, backupData, _fnsuffix = "-table-export")
        backup.exportTable(table, true, true)
        updateBackup(backupData, backup, user)
      }

      DBConnection.connect(id, user, Some(db))(runBackup)
    }

    Ok(Json.obj("status" -> "success", "backup" -> backupData))
  }

  def list(conn:Long) = IsAuthenticated { user => implicit rs =>
    // findAll yields ((backup, user), connection) tuples, so each row can carry the connection
    // title and the user name.
    val backups = Backup.findAll(conn, user).map { case ((b, u), c) =>
      Json.obj("id" -> Json.toJson(b.id), "filename" -> Json.toJson(b.filename), "conn" -> Json.toJson(b.conn),
               "conn_title" -> Json.toJson(c.title), "db" -> Json.toJson(b.db),
               "created_at" -> Json.toJson(b.created), "finished_at" -> Json.toJson(b.finished),
               "user" -> Json.toJson(u.name), "user_id" -> Json.toJson(u.id))
    }
    Ok(Json.toJson(backups))
  }

  def delete(id:Long) = IsAuthenticated { user => implicit rs =>
    // The lookup is scoped to the caller, so another user's backup id gives 404 rather than a
    // deletion.
    Backup.findById(id, user).map { backup =>
      val res = Backup.deleteById(id, user)
      Ok(Json.obj("status" -> "success", "res" -> res))      
    }.getOrElse(NotFound)
  }

  def download(id:Long) = IsAuthenticated { user => implicit rs =>
    Backup.findById(id, user).map { backup =>
      // The stored filename is resolved under BaseBackup.backupDir, so a record whose file is
      // missing gives 400.
      val file = new java.io.File(BaseBackup.backupDir, backup.filename)
      if( file.isFile() ) {
        Ok.sendFile(file)
      } else {
        BadRequest("Error: Local backup file not found.")
      }
    }.getOrElse(BadRequest("Error: Backup not found."))
  }
}
