/*
 * Serves the user-account, login, licensing and update endpoints of a Play application, answering
 * mostly in JSON and sometimes with HTML views. Forms bind and validate request data, then the
 * Users and License models read and persist it. Signed-in state is the session key "user_id",
 * which login and sign-up set and which isRoot, account, save and the update form read back. Calls
 * to the remote store (license check, update check, feedback) go through WS and return Futures,
 * which the async actions map to responses. The implicit JSON formats declared here shape those
 * responses and parse the store's replies.
 */
package controllers

import play.api._
import play.api.mvc._
import play.api.mvc.Cookie
import models._
import play.api.db.slick._
import helpers.Version

import play.api.data._
import play.api.data.Forms._

import play.api.libs.json._
import play.api.libs.json.Json._

import play.api.libs.functional.syntax._
import play.api.Play.current
import play.api.libs.concurrent.Execution.Implicits.defaultContext

import play.api.libs.ws._
import scala.concurrent._
import java.net.ConnectException
import duration._
import scala.language.postfixOps

import java.sql.Timestamp
import java.text.SimpleDateFormat

object UserController extends Controller with Secured {

  /**
   * The JSON has no password key; created is rendered as "yyyy-MM-dd HH:mm:ss".
   */
  implicit val userCaseWrites = new Writes[User] {
    // A def builds a new SimpleDateFormat on each call, so no instance of this non-thread-safe
    // class is shared between requests.
    def formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    def writes(user: User): JsObject = {
      Json.obj(
        "id" -> user.id,
        "name" -> user.name,
        "email" -> user.email,
        "created" -> formatter.format(user.created),
        "license" -> user.license,
        "is_root" -> user.is_root,
        "approved" -> user.approved
      )
    }
  }

  /**
   * The form is rebuilt on each request because its ignored values are computed at construction:
   * is_root is true only while the users table is empty, so the first account to sign up becomes
   * root.
   */
  def userForm()(implicit rs: DBSessionRequest[_]) = {
    // A missing key counts as true, so the ignored signup_approval value is true only for the
    // first user or when app.signup_approval is explicitly false.
    val signup_approval = Play.current.configuration.getBoolean("app.signup_approval").getOrElse(true)
    Form(
      mapping(
        "id" -> optional(longNumber),
        "name" -> nonEmptyText,
        "password" -> text(minLength = 6),
        "email" -> email.verifying("Email address already in use", Users.isEmailUnique _),
        "created" -> ignored(new Timestamp((new java.util.Date()).getTime)),
        "is_root" -> ignored(Users.isEmptyTable),
        "signup_approval" -> ignored(Users.isEmptyTable || !signup_approval),
        "license" -> optional(text).verifying(
          "License key is not valid",
          license => license match {
            // The request thread blocks up to 30 seconds on the store. Any exception, including a
            // timeout, a LicenseException for an invalid key or too many users, or a network
            // failure, is logged and fails validation.
            case Some(license_key) => {
              try{
                Await.result(checkLicenseRequest(license_key), 30 seconds)
                true
              } catch {
                case e: Exception => {
                  Logger.warn("License Request Error: "+e.getMessage)
                  false
                }
              }
            }
            // The first sign-up without a key creates a trial license as a side effect of
            // validation.
            case None if Users.isEmptyTable => {
              License.createTrial
              true
            }
            // No key while users already exist is accepted and leaves the license untouched.
            case _ => true
          }
        )
      )(User.apply)(User.unapply)
    )
  }

  /**
   * The current-password check looks up the account from the session's user_id, whose .get throws
   * if the session has none. new_password may be omitted, but if given it needs at least 6
   * characters.
   */
  def updateForm()(implicit rs: DBSessionRequest[_]) = Form(
    mapping(
      "name" -> nonEmptyText,
      "email" -> email,
      "password" -> text.verifying(
        "Password doesn't match your user account", password => Users.find(rs.request.session.get("user_id").get.toLong).exists(_.checkPassword(password))
      ),
      "new_password" -> optional(text(minLength = 6))
    )(UserAccount.apply)(UserAccount.unapply)
  )

  /**
   * A credential failure becomes a global form error, not an error on a single field.
   */
  def loginForm()(implicit rs: DBSessionRequest[_]) = Form(
    tuple(
      "email" -> text,
      "password" -> text
    ).verifying(
      "Invalid email or password",
      result => result match {
        case (email, password) => {
          Users.authenticate(email, password)(rs.dbSession).isDefined
        }
      }
    )
  )

  /**
   * An approved new user is signed in at once by writing user_id to the session. An unapproved one
   * gets status "unapproved" and no session.
   */
  def create = DBAction { implicit rs =>
    userForm().bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson, "status" -> "error")),
      userData => {
        val user = Users.create(userData)
        if(user.approved == true) {
          // If the created user has no id, "0" is stored as the session user_id.
          Ok(Json.obj("status" -> "ok")).withSession("user_id" -> user.id.getOrElse(0).toString)
        } else {
          Ok(Json.obj("status" -> "unapproved"))
        }
      }
    )
  }

  /**
   * Saves the account of the session's user_id and returns it serialized by userCaseWrites.
   */
  def save(id: Long) = DBAction { implicit rs =>
    updateForm().bindFromRequest.fold(
      errors => BadRequest(Json.obj("errors" -> errors.errorsAsJson, "status" -> "error")),
      userData => {
        val user = Users.save(rs.request.session.get("user_id").get.toLong, userData)
        Ok(Json.obj("status" -> "ok", "user" -> user))
      }
    )
  }

  /**
   * Any signed-in user may list every account; userCaseWrites keeps passwords out of the output.
   */
  def list = IsAuthenticated { username => implicit request =>
    Ok(Json.toJson(Users.findAll))
  }

  def get(id: Long) = IsAuthenticated { username => implicit request =>
    Users.find(id).map(u => {
      Ok(Json.toJson(u))
    }).getOrElse(NotFound)
  }

  /**
   * Returns 401 when the session has no user_id, and 404 when that id no longer matches a user.
   */
  def account = IsAuthenticated { username => implicit request =>
    request.request.session.get("user_id").map(user_id => {
      Users.find(user_id.toLong).map(user => {
        Ok(Json.toJson(user))
      }).getOrElse(NotFound)
    }).getOrElse(
      Unauthorized("Access denied, you are not logged in!")
    )
  }

  /**
   * Used by licenseReads for the store's created_at and expires_at. A non-string value or a string
   * not matching the pattern throws from reads instead of returning JsError.
   */
  implicit object timestampFormat extends Format[Timestamp] {
    val format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    def reads(json: JsValue) = {
      val str = json.as[String]
      JsSuccess(new Timestamp(format.parse(str).getTime))
    }
    def writes(ts: Timestamp) = JsString(format.format(ts))
  }

  /**
   * All ten fields combine into LicenseCase.apply; only id and expires_at may be absent from the
   * store's reply.
   */
  implicit val licenseReads: Reads[LicenseCase] = (
    (JsPath \ "id").readNullable[Long] and
    (JsPath \ "title").read[String] and
    (JsPath \ "license").read[String] and
    (JsPath \ "user_count").read[Int] and
    (JsPath \ "app_type").read[Int] and
    (JsPath \ "is_active").read[Boolean] and
    (JsPath \ "token").read[String] and
    (JsPath \ "license_type").read[Int] and
    (JsPath \ "created_at").read[Timestamp] and
    (JsPath \ "expires_at").readNullable[Timestamp]
  )(LicenseCase.apply _)

  /**
   * Output omits the license key and token; expires_at is formatted only when present.
   */
  implicit val licenseWrites= new Writes[LicenseCase] {
    def formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    def writes(license: LicenseCase): JsObject = {
      Json.obj(
        "id" -> license.id,
        "user_count" -> license.user_count,
        "app_type" -> license.app_type,
        "title" -> license.title,
        "created_at" -> formatter.format(license.created_at),
        "expires_at" -> { license.expires_at map { e => { formatter.format(e) }} },
        "is_active" -> license.is_active,
        "license_type" -> license.license_type
      )
    }
  }

  /**
   * An update reply needs only a "version" string.
   */
  implicit val updateReads: Reads[UpdateCase] = (JsPath \ "version").read[String].map(UpdateCase.apply _)
  implicit val updateWrites = new Writes[UpdateCase] {
    def writes(update: UpdateCase): JsObject = {
      Json.obj(
        "version" -> update.version
      )
    }
  }

  /**
   * Returns false when the session has no user_id or that user no longer exists; a non-numeric id
   * makes toLong throw.
   */
  def isRoot()(implicit rs: DBSessionRequest[_]): Boolean = {
    rs.request.session.get("user_id").map(user_id => {
      Users.find(user_id.toLong).map(_.is_root).getOrElse(false)
    }).getOrElse(false)
  }

  def licenses = IsAuthenticated { username => implicit request =>
    if(isRoot) {
      Ok(Json.toJson(License.findAll))
    } else {
      Unauthorized("Access denied, you are not admin user.")
    }
  }

  /**
   * Only root may delete; the model's returned status is echoed back as JSON.
   */
  def deleteLicense(id: Long) = IsAuthenticated { username => implicit request =>
    if(isRoot) {
      val status = License.deleteById(id, username)
      Ok(Json.toJson(Map("status" -> status)))
    } else {
      Unauthorized("Access denied, you are not admin user.")
    }
  }

  /**
   * Any signed-in user may read the latest license along with the current user count, so a client
   * can compare them.
   */
  def license = IsAuthenticated { username => implicit request =>
    val license = License.findLatest
    val user_count = Users.count
    Ok(Json.obj( "license" -> license, "current_user_count" -> user_count ))
  }

  /**
   * Approval is refused once the user count reaches the license's user_count, or 999 with no
   * license. For example, a limit of 5 with 5 users counted refuses, while 4 users approves; the
   * refusal still returns HTTP 200.
   */
  def approve(id: Long) = IsAuthenticated { username => implicit request =>
    if(isRoot) {
      val max_default = 999
      val license = License.findLatest
      val user_count = Users.count
      val max_user_count = license.map(_.user_count).getOrElse(max_default)

      if (user_count >= max_user_count) {
        Ok(Json.toJson(Map("status" -> "error", "error" -> "User limit exceeded, please upgrade your license.")))
      } else {
        Users.approve(id)
        Ok(Json.toJson(Map("status" -> "success")))
      }
    } else {
      Unauthorized("Access denied, you are not admin user.")
    }
  }

  def delete(id: Long) = IsAuthenticated { username => implicit request =>
    if(isRoot && id != username) {
      val status = Users.delete(id)
      Ok(Json.toJson(Map("status" -> status)))
    } else {
      Unauthorized("Access denied, you can't delete this user.")
    }
  }

  /**
   * Returns a failed Future on a non-200 status, an unparseable body or too many users. For
   * example, a license for 10 users with 12 counted throws. On success the license is stored, and
   * the stored copy is returned when create yields one.
   */
  def checkLicenseRequest(license_key: String): Future[LicenseCase] = {
    val url: String = Play.current.configuration.getString("app.license_url").getOrElse("https://examplesoft.example/store/license")

    val ws: WSRequestHolder = WS.url(url).withQueryString(("license", license_key))
    ws.get.map {
      response => response.status match {
        case 200 => response.json.validate[LicenseCase] match {
          case JsSuccess(license: LicenseCase, _) => {
            val current_count = Users.count
            if ( current_count > license.user_count ) {
              throw new LicenseException(s"You have too many users for this license. Max user count: ${license.user_count}. Current: ${current_count}.")
            }
            License.create(license) match {
              case Some(lc) => lc
              case None => license
            }
          }
          case e: JsError => {
            throw new LicenseException("License key is not valid.")
          }
        }
        case _ => {
          throw new LicenseException("Invalid response from Examplesoft Store.")
        }
      }
    }
  }

  /**
   * A missing JSON body sends an empty key to the store. Only LicenseException becomes a 400;
   * other failures, such as connection errors, propagate.
   */
  def checkLicense = Action.async { implicit request =>
    val license_key = request.body.asJson.map { json =>
      (json \ "license").as[String]
    }.getOrElse("")
    val future: Future[LicenseCase] = checkLicenseRequest(license_key)

    future.map { license =>
      Ok(Json.obj( "license" -> license ))
    } recover {
      case e: LicenseException => {
        BadRequest(Json.obj( "status" -> "error", "error" -> e.message ))
      }
    }
  }

  /**
   * Sends the latest license key, or null if there is none, plus the user count and the admin's
   * email, or "" if there is no admin.
   */
  def checkUpdateRequest: Future[UpdateCase] = {
    val license: String = License.findLatest.map(_.license).orNull
    val user_email: String = Users.findAdmin.map(_.email).getOrElse("")
    val url: String = Play.current.configuration.getString("app.update_url").getOrElse("https://examplesoft.example/store/update")

    val ws: WSRequestHolder = WS.url(url).withQueryString(("license", license), ("count", Users.count.toString), ("email", user_email))
    ws.get.map {
      response => response.status match {
        case 200 => response.json.validate[UpdateCase] match {
          case JsSuccess(update: UpdateCase, _) => {
            update
          }
          case e: JsError => {
            throw new UpdateException("Invalid response from Examplesoft Store.")
          }
        }
        case _ => {
          throw new UpdateException(s"Unable to connect to Examplesoft store (${url}).")
        }
      }
    }
  }

  /**
   * The current version falls back to "0.0.0", and Version.isGreaterThan compares the store's
   * version to it.
   */
  def checkUpdates = Action.async { implicit request =>
    val currVer = Play.current.configuration.getString("application.version").getOrElse("0.0.0")
    val future: Future[UpdateCase] = checkUpdateRequest

    future.map { upd =>
      val newUpdate = (new Version(upd.version)).isGreaterThan(currVer)
      Ok(Json.obj( "new_update" -> newUpdate, "latest_version" -> upd.version, "status" -> "success", "current_version" -> currVer ))
    } recover {
      // Both a bad store reply and an unreachable store are answered with 400 and an error
      // message.
      case e: UpdateException => {
        BadRequest(Json.obj( "status" -> "error", "error" -> e.message ))
      }
      case cone: ConnectException => {
        BadRequest(Json.obj( "status" -> "error", "error" -> "Unable to connect to Examplesoft store." ))
      }
    }
  }

  /**
   * Posts the text as form fields together with the latest license key, or "" if there is none.
   * Any non-200 reply becomes a generic 400.
   */
  def feedback = Action.async { implicit request =>
    val body = request.body.asJson.map { json =>
      (json \ "body").as[String]
    }.getOrElse("")
    val license: String = License.findLatest.map(_.license).getOrElse("")
    val url: String = Play.current.configuration.getString("app.feedback_url").getOrElse("https://examplesoft.example/store/feedback")

    val ws: WSRequestHolder = WS.url(url)
    val data = Map("body" -> Seq(body), "license" -> Seq(license))

    ws.post(data) map { response =>
      response.status match {
        case 200 => {
          Ok(Json.obj( "status" -> "success"))
        }
        case _ => {
          BadRequest(Json.obj( "status" -> "error", "error" -> "Bad response from server, please try again later."))
        }
      }
    } recover {
      case cone: ConnectException => {
        BadRequest(Json.obj( "status" -> "error", "error" -> "Unable to connect to examplesoft.example." ))
      }
    }
  }

  def autoUpdate = IsAuthenticated { username => implicit request =>
    // The installation's updater stops this server, copies the latest release over it and starts it
    // again: it runs in its own session, writing to update.log, so that it outlives this server.
    val home = Play.current.path
    // setsid detaches the script into a new session. Running from the app's home lets the script's
    // relative paths resolve against the installation.
    val updater = new ProcessBuilder("setsid", new java.io.File(home, "bin/update").getPath, "--auto-start").directory(home)
    // The release download URL comes from app.release_url when configured.
    updater.environment.put("UPDATE_URL", Play.current.configuration.getString("app.release_url").getOrElse("https://updates.example/store/latest?type=zip"))
    // stderr is merged into stdout and appended to update.log. start() does not wait for the
    // process.
    updater.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File(home, "update.log"))).start()
    // The reply is sent right away, since the updater will stop this server.
    Ok(Json.obj( "status" -> "updating" ))
  }

  /**
   * With no users yet, login sends the visitor to sign-up, which will create the root account.
   */
  def login = DBAction { implicit rs =>
    if(Users.isEmptyTable) {
      Redirect(routes.UserController.signup)
    } else {
      Ok(views.html.login(loginForm()))
    }
  }

  def unapproved = DBAction { implicit rs =>
    Ok(views.html.unapproved())
  }

  /**
   * After the form validates, authenticate is called again to get the User. Its license details go
   * into non-httpOnly cookies so page scripts can read them: expiry as MM/dd/yyyy or "" if none,
   * and user_count "0" when no license exists.
   */
  def authenticate = DBAction { implicit rs =>
    loginForm().bindFromRequest.fold(
      formWithErrors => {
        BadRequest(views.html.login(formWithErrors))
      },
      result => {
        val (email, password) = result
        val user = Users.authenticate(email, password)(rs.dbSession)
        val license = License.findLatest
        val formatter = new SimpleDateFormat("MM/dd/yyyy")
        val expires_at = license flatMap { _.expires_at.map(e => { formatter.format(e) }) }
        val user_count = (license map { _.user_count }).getOrElse(0).toString

        val expires_at_cookie: Cookie = new Cookie(name= "license_expires_at", value= expires_at.getOrElse(""), httpOnly= false)
        val user_count_cookie: Cookie = new Cookie(name= "user_count", value= user_count, httpOnly= false)

        user.map { u =>
          // An unapproved user is redirected without any session being set.
          if( u.approved != true ) {
            Redirect(routes.UserController.unapproved)
          } else {
            Redirect(routes.MainController.index).withSession("user_id" -> u.id.get.toString).withCookies(expires_at_cookie, user_count_cookie)
          }
        }.getOrElse(
          BadRequest(views.html.login(loginForm().withGlobalError("Invalid email or password")))
        )
      }
    )
  }

  def signup = DBAction { implicit rs =>
    // The view is told whether this sign-up will create the first, root account.
    Ok(views.html.signup(userForm(), Users.isEmptyTable))
  }

  def logout = Action {
    // withNewSession drops user_id, ending the signed-in state.
    Redirect(routes.UserController.login).withNewSession.flashing(
      "success" -> "You've been logged out"
    )
  }
}
