/*
 * Tests the quality routes over a seeded database: stats, quantification counts, full and light
 * operation lists, the network links of an operation, and analysis filters. Each test starts from
 * reset() and the same fixture, with one point, two operations, two samples and four analyses on
 * qualitometer 1. Some tests add rows of their own.
 */
package controllers

import controllers.TestApp._
import controllers.operations.OperationListSpecific
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

import java.sql.Timestamp

class QualityControllerTest {
  val t1 = 1577836800000L
  val t2 = 1590969600000L

  @Before
  def setUp(): Unit = {
    reset()
    // The point's identifier X, name P, code C and start depth 1.5 make up the text expected in
    // operationsLight.
    insert("qualitometres_points", "codequalitometre" -> 1, "codepoint" -> 1, "identifiant" -> "X", "nom" -> "P",
      "code" -> "C", "profdebut" -> 1.5)
    // Operation 1 has both its own producer (7) and a sample producer (9). Operation 2 has a
    // biological support (4) and no sample producer.
    insert("qualitometres_points_operations", "codequalitometre" -> 1, "codeoperation" -> 1, "codepoint" -> 1,
      "datedebut" -> new Timestamp(t1), "statut" -> 2, "qualification" -> 1, "codepreleveur" -> 5.0, "codeproducteur" -> 7.0)
    insert("qualitometres_points_operations", "codequalitometre" -> 1, "codeoperation" -> 2, "codepoint" -> 1,
      "datedebut" -> new Timestamp(t2), "statut" -> 3, "supportbiologique" -> 4.0, "codeproducteur" -> 8.0)
    insert("prelevements", "codequalitometre" -> 1, "codeoperation" -> 1, "numprelevement" -> 10,
      "codesupportprincipal" -> "3", "codeproducteurprincipal" -> "9", "numlaboprincipal" -> "12345",
      "referencelaboprincipal" -> "ABCDEF")
    insert("prelevements", "codequalitometre" -> 1, "codeoperation" -> 2, "numprelevement" -> 20,
      "codesupportprincipal" -> "3", "numlaboprincipal" -> "LAB")
    insert("prelevements_echantillons", "codequalitometre" -> 1, "numprelevement" -> 20, "referencelabo" -> "REFLAB1",
      "reference" -> "OTHER1")
    // Each tuple is (analysis, sample, operation, parameter, remark, status, labo), and the result
    // is analysis × 1.5.
    Seq((1, 10, 1, "1340", "1", "2", "3"), (2, 10, 1, "1301", "10", "1", "3"), (3, 10, 1, "1340", "1", "3", "4"),
      (4, 20, 2, "1302", "1", null, null)).foreach { case (analysis, sample, operation, parameter, remark, status, labo) =>
      insert("chroniques_analyses", "codequalitometre" -> 1, "numanalyse" -> analysis, "numprelevement" -> sample,
        "codeoperation" -> operation, "codeparametre" -> parameter, "coderemarque" -> remark, "statutmesure" -> status,
        "codequalification" -> "1", "codelabo" -> labo, "resultat" -> analysis * 1.5)
    }
  }

  @Test
  def stats(): Unit = {
    val (code, json) = call("GET", "/qualitometers/1/stats")
    assertEquals(200, code)
    // With two operations and four analyses, the expected stats show one operation counted under
    // qbrute and the other under qcorrecte, and one each under snv1 and snv2.
    assertEquals(Json.obj("firstOperationDate" -> t1, "lastOperationDate" -> t2, "nbSamples" -> 2, "nbAnalysis" -> 4,
      "lastValidatedOperationDate" -> t2, "lastLevel2ValidatedOperationDate" -> t2, "qbrute" -> 1, "qincertaine" -> 0,
      "qincorrecte" -> 0, "qcorrecte" -> 1, "sbrute" -> 0, "snv1" -> 1, "snv2" -> 1, "sinterpretee" -> 0), json)
  }

  @Test
  def quantifications(): Unit = {
    // Remark "1" counts as quantified and "10" does not, so 1301 gives [1,0]. 1302 comes before
    // 1301, and nbParameters=1 keeps only the first row, 1340.
    assertEquals(Json.parse("""[["1340",2,2],["1302",1,1],["1301",1,0]]"""),
      call("GET", "/qualitometers/1/quantifications?nbParameters=10")._2)
    assertEquals(Json.parse("""[["1340",2,2]]"""), call("GET", "/qualitometers/1/quantifications?nbParameters=1")._2)
    assertEquals(Json.parse("""[["1302",1,1],["1301",1,0]]"""),
      call("GET", "/qualitometers/1/quantifications?nbParameters=10&excludedParams=1340")._2)
    assertEquals(Json.parse("""[["1340",2,2],["1301",1,0]]"""),
      call("GET", "/qualitometers/1/quantifications?nbParameters=10&selectedParams=1340,1301")._2)
  }

  @Test
  def operationsWithTheirSupportProducerAndRefLabo(): Unit = {
    // Rows are sorted by operationId because the test does not rely on the order the route
    // returns.
    val operations = call("GET", "/qualitometers/1/operations")._2.as[Seq[JsObject]].sortBy(o => (o \ "operationId").as[Double])
    assertEquals(Seq(1.0, 2.0), operations.map(o => (o \ "operationId").as[Double]))
    // the sample's support only when the operation has none; the sample's producer first
    assertEquals(Seq(3.0, 4.0), operations.map(o => (o \ "support").as[Double]))
    assertEquals(Seq(9.0, 8.0), operations.map(o => (o \ "producer").as[Double]))
    // the shorter of the sample's numbers, then the references of its echantillons first
    assertEquals(Seq(Seq("12345"), Seq("REFLAB1")), operations.map(o => (o \ "refLabo").as[Seq[String]]))
    // Operation 1's analyses have statuses 2, 1 and 3, of which 2 are counted as validated.
    // Operation 2 has none, and its field may be absent, hence the asOpt default of 0.
    assertEquals(Seq(3, 1), operations.map(o => (o \ "nbAnalysis").as[Int]))
    assertEquals(Seq(2, 0), operations.map(o => (o \ "nbAnalysisValidated").asOpt[Int].getOrElse(0)))
  }

  @Test
  def operationsLight(): Unit = {
    val light = call("GET", "/qualitometers/1/operations/light")._2.as[Seq[JsArray]].sortBy(_(0).as[Double])
    // The light row is positional. The missing end depth of the point shows as "(...)m" in the
    // text.
    assertEquals(Json.parse(s"""[1,$t1,3,2,2,1,3,5,[3,4],9,"P [X] C - 1.5m -> (...)m",["12345"],"",1]"""), light.head)
  }

  @Test
  def lightRowRules(): Unit = {
    // The labo values 3.0, 3.7 and 4.0 give the two codes [3,4]. The end depth 2.456 is shown
    // rounded as 2.46.
    val operation = OperationListSpecific(1, None, None, None, None, None, None, None, Some(Array(3.0, 3.7, 4.0)), None,
      None, Some("X"), Some("P"), Some("C"), None, Some(2.456), Array())
    assertEquals(Seq(3, 4), operation.toLight(8).get.asInstanceOf[Array[Int]].toSeq)
    assertEquals("P [X] C - (...)m -> 2.46m", operation.qpToString)
    assertEquals(Seq(), operation.copy(labo = None).toLight(8).get.asInstanceOf[Array[Int]].toSeq)
    // With neither depth set, the depth part is dropped and the text ends in a space. A missing
    // identifier leaves empty brackets.
    assertEquals("P [X] C ", operation.copy(pointEndDepth = None).qpToString)
    assertEquals("P [] C ", operation.copy(pointIdentifier = None, pointEndDepth = None).qpToString)
  }

  @Test
  def networks(): Unit = {
    // The PUT replaces the links rather than adding to them: after an empty list, the GET returns
    // nothing. A body that is not a string array gets a 400.
    assertEquals((200, JsNumber(2)), call("PUT", "/qualitometers/1/operations/1/networks", Some(Json.arr("R1", "R2"))))
    assertEquals(Set("R1", "R2"), call("GET", "/qualitometers/1/operations/1/networks")._2.as[Set[String]])
    assertEquals((200, JsNumber(0)), call("PUT", "/qualitometers/1/operations/1/networks", Some(Json.arr())))
    assertEquals(Json.arr(), call("GET", "/qualitometers/1/operations/1/networks")._2)
    assertEquals(400, call("PUT", "/qualitometers/1/operations/1/networks", Some(Json.obj("a" -> 1)))._1)
  }

  @Test
  def analysisOfAFilter(): Unit = {
    // Analysis 5 on station 2 has no operation, and its parameter 1340 gets nature N and type T
    // from analyses_parametres.
    insert("chroniques_analyses", "codequalitometre" -> 2, "numanalyse" -> 5, "numprelevement" -> 30, "codeparametre" -> "1340")
    insert("analyses_parametres", "code" -> "1340", "nature" -> "N", "type" -> "T")
    def analyses(filter: JsObject) =
      call("POST", "/analysis", Some(filter))._2.as[Seq[JsObject]].map(a => (a \ "id").as[Double]).toSet
    // An empty filter returns every analysis.
    assertEquals(Set(1.0, 2.0, 3.0, 4.0, 5.0), analyses(Json.obj()))
    assertEquals(Set(1.0, 3.0), analyses(Json.obj("stations" -> Seq(1), "parameters" -> Seq("1340"))))
    // A startDate of t1 + 1 drops operation 1 at t1, which leaves only analysis 4. An endDate of
    // t1 includes t1.
    assertEquals(Set(4.0), analyses(Json.obj("startDate" -> (t1 + 1))))
    assertEquals(Set(1.0, 2.0, 3.0), analyses(Json.obj("stations" -> Seq(1), "endDate" -> t1)))
    val first = call("POST", "/analysis", Some(Json.obj("stations" -> Seq(2))))._2(0)
    assertEquals((JsString("N"), JsString("T")), ((first \ "nature").get, (first \ "typeParam").get))
    // stations given as a string instead of an array fails QualityFilter validation.
    assertEquals(400, call("POST", "/analysis", Some(Json.obj("stations" -> "1")))._1)
  }
}
