package controllers

import play.api.mvc._
import play.api.test._
import play.api.test.Helpers._
import play.api.Play.current
import scala.concurrent.Future

/**
 * Runs the program, as its router joins it, on an in-memory H2 and signs users up through it.
 */
object TestApp {

  def withApp[T](conf: (String, Any)*)(block: => T): T = withAppIn(new java.io.File("."), conf: _*)(block)

  /** path: the installation folder (in test mode the configuration is read from its conf/) */
  def withAppIn[T](path: java.io.File, conf: (String, Any)*)(block: => T): T = synchronized {
    play.api.Play.start(FakeApplication(path, additionalConfiguration = inMemoryDatabase() ++ conf))
    try block finally play.api.Play.stop()
  }

  def withServer[T](port: Int)(block: => T): T = synchronized {
    val server = TestServer(port, FakeApplication(additionalConfiguration = inMemoryDatabase()))
    server.start()
    try block finally server.stop()
  }

  /** Waits up to the timeout for work the program finishes after its reply. */
  def waitFor(done: => Boolean, millis: Long = 5000): Unit = {
    val deadline = System.currentTimeMillis + millis
    while (!done && System.currentTimeMillis < deadline) Thread.sleep(50)
  }

  def request(method: String, path: String, as: Option[String] = None) =
    as.fold(FakeRequest(method, path))(id => FakeRequest(method, path).withSession("user_id" -> id))

  def send(method: String, path: String, as: String, form: (String, String)*): Future[Result] =
    route(request(method, path, Some(as)).withFormUrlEncodedBody(form: _*)).get

  def signUp(email: String, password: String = "secret1", license: Option[String] = None): Future[Result] =
    route(FakeRequest(POST, "/user/create").withFormUrlEncodedBody(
      Seq("name" -> email.takeWhile(_ != '@'), "email" -> email, "password" -> password) ++ license.map("license" -> _): _*)).get

  /** The first user: root and approved. Answers its user id. */
  def root(): String = session(signUp("root@example.com")).get("user_id").get

  /** A user signed up after the first, approved by root. Answers its user id. */
  def member(root: String, email: String): String = {
    status(signUp(email))
    val id = play.api.db.slick.DB.withSession { implicit s => models.Users.findAll.find(_.email == email).get.id.get }.toString
    status(send(POST, s"/user/approve/$id", root)) // the root approves it
    id
  }

  /** The test servers: MariaDB and PostgreSQL on this machine, found through settings. */
  val host = sys.env.getOrElse("DB_HOST", "127.0.0.1")
  val dbUser = sys.env.getOrElse("DB_USER", "tester")
  val dbPassword = sys.env.getOrElse("DB_PASSWORD", "tester")
  val dbName = sys.env.getOrElse("DB_NAME", "testdb")
  val ports = Map("mysql" -> sys.env.getOrElse("MYSQL_PORT", "3306"), "postgresql" -> sys.env.getOrElse("PG_PORT", "5432"))
  val drivers = Seq("mysql", "postgresql")

  /** Saves a connection to the driver's test database; answers its id. */
  def connect(as: String, driver: String, fields: (String, String)*): String = {
    val form = Map("hostname" -> host, "port" -> ports(driver), "username" -> dbUser, "password" -> dbPassword,
      "driver" -> driver, "db" -> dbName) ++ fields
    (contentAsJson(send(POST, "/connection/create", as, form.toSeq: _*)) \ "id").as[Long].toString
  }

  /** Runs SQL on the driver's test database directly, beside the program (set-up and checks). */
  def direct[T](driver: String, db: String = dbName)(f: java.sql.Statement => T): T = {
    val c = java.sql.DriverManager.getConnection(s"jdbc:$driver://$host:${ports(driver)}/$db", dbUser, dbPassword)
    try f(c.createStatement()) finally c.close()
  }

  def sql(as: String, conn: String, query: String): Future[Result] = send(POST, s"/query/$conn?db=$dbName", as, "q" -> query)

  def json(method: String, path: String, as: String) = contentAsJson(send(method, path, as))
}
