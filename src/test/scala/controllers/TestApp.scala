/*
 * Builds one Guice application lazily and gives tests JDBC helpers over its Database and a way to
 * call its routes. reset empties the quality tables. insert and select bind values as positional
 * parameters through prepare. call runs a FakeRequest through the router and reads the response as
 * JSON.
 */
package controllers

import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.JsValue
import play.api.test.FakeRequest
import play.api.test.Helpers._

import java.sql.{Connection, PreparedStatement}

/**
 * The application as Guice builds it from Module and conf, shared by the tests, with helpers to
 * write and read rows and to call the routes
 */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder().build()

  def db: Database = app.injector.instanceOf[Database]

  def reset(): Unit = db.withConnection(_.createStatement().execute(
    """truncate qualitometres, qualitometres_points, reseaux, lien_qualito_reseaux, qualitometres_points_operations,
      |qualitometres_points_operations_reseaux, prelevements, prelevements_echantillons, chroniques_analyses,
      |analyses_parametres""".stripMargin))

  private def prepare(c: Connection, sql: String, params: Seq[Any]): PreparedStatement = {
    val statement = c.prepareStatement(sql)
    // JDBC parameters start at 1, hence i + 1.
    params.zipWithIndex.foreach { case (value, i) => statement.setObject(i + 1, value) }
    statement
  }

  def insert(table: String, row: (String, Any)*): Unit = db.withConnection { c =>
    // Only values are bound; table and column names go into the SQL text as given, so
    // insert("reseaux", "a" -> 1, "b" -> "x") gives insert into reseaux (a,b) values (?,?).
    prepare(c, s"insert into $table (${row.map(_._1).mkString(",")}) values (${row.map(_ => "?").mkString(",")})",
      row.map(_._2)).executeUpdate()
  }

  def select(sql: String, params: Any*): Seq[Seq[Any]] = db.withConnection { c =>
    val rs = prepare(c, sql, params).executeQuery()
    // toList forces the rows to be read before withConnection closes the connection.
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to r.getMetaData.getColumnCount).map(r.getObject)).toList
  }

  def call(method: String, path: String, body: Option[JsValue] = None): (Int, JsValue) = {
    val request = FakeRequest(method, path)
    // route gives None when no route matches, and .get then throws.
    val result = body.map(b => route(app, request.withJsonBody(b))).getOrElse(route(app, request)).get
    (status(result), contentAsJson(result))
  }
}
