/*
 * Runs end-to-end tests of the conformity and outlier routes against a local IAEau stub. It also
 * checks the fallbacks used when no server listens on the IAEau port or the server answers 503.
 * Before each test the database is reset and seeded, then the stub starts; after each test,
 * whatever server is held is stopped.
 */
package controllers

import controllers.TestApp._
import iaeau.IAEauServer
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json._
import play.api.mvc.Results
import play.core.server.{PekkoHttpServer, Server, ServerConfig}
import utils.QualityConstants.IAEAU_CHAIN_URL

import java.sql.Timestamp

class IAEauTest {
  /**
   * These are three epoch-millis instants with t0 < t1 < t2, used as operation start dates.
   */
  val (t0, t1, t2) = (1546300800000L, 1577836800000L, 1590969600000L)
  var server: Option[Server] = None
  /**
   * Selects station 1 from t2 onward, which is operation 2 only, so analyses 4, 5 and 6.
   */
  val current = Json.obj("stations" -> Seq(1), "startDate" -> t2)
  /**
   * The history covers station 1 up to t1, which is operations 1 (at t1) and 3 (at t0).
   */
  val outliers = Json.obj("analysis" -> current, "history" -> Json.obj("stations" -> Seq(1), "endDate" -> t1),
    "parameters" -> Seq("1340", "1301", "1302"))
  /**
   * The first analysis has result 0.5 under lq 1, and the second has no result at all.
   */
  val sent = Json.arr(Json.obj("stationId" -> 1, "numSample" -> 2, "numAnalyse" -> 3, "result" -> 0.5, "lq" -> 1),
    Json.obj("stationId" -> 1, "numSample" -> 2, "numAnalyse" -> 4))

  @Before
  def setUp(): Unit = {
    reset()
    Seq((1, t1), (2, t2), (3, t0)).foreach { case (operation, date) =>
      insert("qualitometres_points_operations", "codequalitometre" -> 1, "codeoperation" -> operation,
        "datedebut" -> new Timestamp(date))
    }
    // Each tuple is (analysis, operation, parameter, result, lq), and the operation number doubles
    // as the sample number.
    Seq((1, 1, "1340", 5.0, null), (2, 1, "1301", 1.0, null), (3, 3, "1340", 10.0, null), (4, 2, "1340", 20.0, 1.0),
      (5, 2, "1301", 1.0, 2.0), (6, 2, "1302", null, null)).foreach { case (analysis, operation, parameter, result, lq) =>
      insert("chroniques_analyses", "codequalitometre" -> 1, "numanalyse" -> analysis, "numprelevement" -> operation,
        "codeoperation" -> operation, "codeparametre" -> parameter, "resultat" -> result, "limitequantification" -> lq)
    }
    // The stub starts only after the data is inserted, and the server var lets tearDown and the
    // fallback test stop it.
    server = Some(IAEauServer.start())
  }

  @After
  def tearDown(): Unit = server.foreach(_.stop())

  /**
   * Maps each analysisId to its codes joined by commas.
   */
  def codes(json: JsValue): Map[Double, String] =
    json.as[Seq[JsObject]].map(r => (r \ "analysisId").as[Double] -> (r \ "codes").as[Seq[String]].mkString(",")).toMap

  def outlierValues(json: JsValue): Seq[(Long, String, Option[Double])] =
    json.as[Seq[JsObject]].map(r => ((r \ "date").as[Long], (r \ "parameter").as[String], (r \ "value").asOpt[Double]))

  @Test
  def conformity(): Unit =
    // Analysis 4 (20 with lq 1) is expected CONFORM, analysis 5 (1 with lq 2) UNDER_LQ, and
    // analysis 6 (no result) NO_RESULT.
    assertEquals(Map(4.0 -> "CONFORM", 5.0 -> "UNDER_LQ", 6.0 -> "NO_RESULT"),
      codes(call("POST", "/analysis/conformity?user=u", Some(current))._2))

  @Test
  def multiParameterOutliers(): Unit = {
    (11 to 18).foreach(i => insert("chroniques_analyses", "codequalitometre" -> 1, "numanalyse" -> i,
      "numprelevement" -> 1, "codeparametre" -> "1340", "resultat" -> (if (i == 18) 100.0 else 10.0)))
    val results = codes(call("POST", "/analysis/multiparam?user=u", Some(Json.obj("parameters" -> Seq("1340"))))._2)
    assertEquals(Seq(18.0), results.filter(_._2 == "OUTLIER").keys.toSeq)
    assertEquals(10, results.count(_._2 == "NORMAL"))
  }

  @Test
  def outliersAgainstHistory(): Unit =
    // There is one value per requested parameter at the current operation's date t2. 1302 has no
    // result there, so its value is None.
    assertEquals(Seq((t2, "1340", Some(1.0)), (t2, "1301", Some(0.0)), (t2, "1302", None)),
      outlierValues(call("POST", "/qualitometers/1/outliers?user=u", Some(outliers))._2))

  @Test
  def integrationConformity(): Unit =
    assertEquals(Map(3.0 -> "UNDER_LQ", 4.0 -> "NO_RESULT"), codes(call("POST", "/integration/conformity?user=u", Some(sent))._2))

  @Test
  def integrationMultiParameterOutliers(): Unit = {
    val analysis = (1 to 8).map(i => Json.obj("stationId" -> 1, "numSample" -> 1, "numAnalyse" -> i, "parameter" -> "1340",
      "result" -> (if (i == 8) 100 else 10)))
    assertEquals(((1 to 7).map(_.toDouble -> "NORMAL") :+ (8.0 -> "OUTLIER")).toMap,
      codes(call("POST", "/integration/multiparam?user=u", Some(Json.toJson(analysis)))._2))
  }

  @Test
  def integrationOutliers(): Unit = {
    val body = Json.obj("analysis" -> Json.arr(Json.obj("stationId" -> 1, "numSample" -> 1, "numAnalyse" -> 1,
      "parameter" -> "1340", "result" -> 1, "sampleDate" -> 1000)), "parameters" -> Seq("1340", "1301"),
      "history" -> Json.arr(Json.obj("date" -> 10, "parameter" -> "1340", "result" -> 5),
        Json.obj("date" -> 20, "parameter" -> "1340", "result" -> 6)))
    // 1301 has no analysis in the body, so its value is None.
    assertEquals(Seq((1000L, "1340", Some(1.0)), (1000L, "1301", None)),
      outlierValues(call("POST", "/integration/qualitometers/1/outliers?user=u", Some(body))._2))
  }

  @Test
  def fallbacksWhenTheServerIsDownOrFails(): Unit = {
    // The failing server reuses the stub's port so that the service still calls the same URL.
    val port = new java.net.URI(IAEAU_CHAIN_URL).getPort
    server.foreach(_.stop())
    server = None
    // Two cases are run: no server at all, then a server answering 503 to every request.
    for (failing <- Seq(() => None, () => Some(PekkoHttpServer.fromRouterWithComponents(ServerConfig(port = Some(port))) {
      components => { case _ => components.defaultActionBuilder(Results.ServiceUnavailable) } }))) {
      server = failing()
      // In both cases every analysis is expected to get UNDEFINED_CONFORMITY, and the outlier
      // route returns an empty array.
      assertEquals(Map(4.0 -> "UNDEFINED_CONFORMITY", 5.0 -> "UNDEFINED_CONFORMITY", 6.0 -> "UNDEFINED_CONFORMITY"),
        codes(call("POST", "/analysis/conformity?user=u", Some(current))._2))
      assertEquals(Map(3.0 -> "UNDEFINED_CONFORMITY", 4.0 -> "UNDEFINED_CONFORMITY"),
        codes(call("POST", "/integration/multiparam?user=u", Some(sent))._2))
      assertEquals(Json.arr(), call("POST", "/qualitometers/1/outliers?user=u", Some(outliers))._2)
    }
  }
}
