/*
 * Tests the synchro route against one seeded station, which has two network links and one point.
 * With replace=false, existing daeau values are kept and only empty ones are filled; with
 * replace=true, the 6aqua values overwrite them. A body missing a required key changes nothing and
 * answers 400; for an unknown station the call throws.
 */
package controllers

import controllers.TestApp._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

import java.sql.Timestamp
import scala.util.Try

class SynchroTest {
  val t1 = 1577836800000L
  val t2 = 1590969600000L
  /**
   * S1 already exists in reseaux and is sent twice in the body. S9 is unknown and is sent once.
   */
  val known = Json.obj("network" -> Json.obj("code" -> "S1", "name" -> "Known"), "beginDate" -> t1)
  val body = Json.obj(
    "station" -> Json.obj("nameStation" -> "New", "type" -> "1", "beginDate" -> t1, "x" -> 10, "y" -> 20,
      "projection" -> 16, "location" -> "Road", "comment" -> "c", "finality" -> "F", "city" -> Json.obj("code" -> "33000")),
    "networks" -> Json.arr(known, known,
      Json.obj("network" -> Json.obj("code" -> "S9", "name" -> "Unknown"), "beginDate" -> t2)),
    "points" -> Json.arr(
      Json.obj("code" -> "P1", "LbPointEauxSurf" -> "6aqua name", "beginDate" -> t1, "x" -> 6, "comment" -> "new",
        "xUpstream" -> 7, "support" -> Json.obj("code" -> "4"), "point" -> Json.obj("minDepth" -> "2", "maxDepth" -> "3")),
      Json.obj("code" -> "P2", "LbPointEauxSurf" -> "second", "beginDate" -> t2, "support" -> Json.obj("code" -> "5"),
        "point" -> Json.obj("minDepth" -> "0.5", "maxDepth" -> "1"))))

  @Before
  def setUp(): Unit = {
    reset()
    insert("qualitometres", "codequalitometre" -> 1, "nom" -> "Old", "x" -> 1.0, "finalite" -> "F0")
    insert("reseaux", "codereseau" -> 1, "libelle" -> "Known", "codesandre" -> "S1")
    insert("reseaux", "codereseau" -> 2, "libelle" -> "Other", "codesandre" -> "S2")
    // The station starts linked to networks 1 (S1) and 2 (S2).
    insert("lien_qualito_reseaux", "codequalitometre" -> 1, "codereseau" -> 1, "datedebut" -> new Timestamp(t1))
    insert("lien_qualito_reseaux", "codequalitometre" -> 1, "codereseau" -> 2, "datedebut" -> new Timestamp(t1))
    // P1 exists with daeau values (name, x 5.0, support 3, start depth 1), which the 6aqua point
    // P1 competes with.
    insert("qualitometres_points", "codequalitometre" -> 1, "codepoint" -> 1, "identifiant" -> "P1", "nom" -> "daeau name",
      "datedebut" -> new Timestamp(t1), "x" -> 5.0, "commentaires" -> "old", "codesupportdefaut" -> 3.0f, "profdebut" -> 1.0)
  }

  def station: Seq[Any] = select("select nom, typestation, x, finalite, codecommune from qualitometres where codequalitometre = ?", 1).head
  def links: Seq[Any] = select("select codereseau from lien_qualito_reseaux where codequalitometre = ? order by codereseau", 1).map(_.head)
  def points: Seq[Seq[Any]] = select(
    "select codepoint, identifiant, nom, x, commentaires, xamont, codesupportdefaut, profdebut, proffin from qualitometres_points order by codepoint")

  @Test
  def completes(): Unit = {
    // Three links are sent but "networks" reports 2, because S1 appears twice.
    assertEquals((200, Json.obj("qualitometer" -> 1, "networks" -> 2, "points" -> 2)),
      call("POST", "/qualitometers/1/synchro?replace=false", Some(body)))
    // Name, x and finality keep their daeau values, while the empty type and town are filled in.
    assertEquals(Seq("Old", "1", 1.0, "F0", "33000"), station)
    // the link to S2 stays, S1 is written again, S9 is created
    assertEquals(Seq(1, 2, 3), links)
    // The unknown S9 is created as network 3 with its 6aqua name and Sandre code.
    assertEquals(Seq(Seq("Unknown", "S9")), select("select libelle, codesandre from reseaux where codereseau = ?", 3))
    // P1 keeps its daeau values but takes the comment and upstream coordinates; P2 is new
    assertEquals(Seq(Seq(1, "P1", "daeau name", 5.0, "new", 7.0, 3.0f, 1.0, 3.0),
      Seq(2, "P2", "second", null, null, null, 5.0f, 0.5, 1.0)), points)
  }

  @Test
  def replaces(): Unit = {
    assertEquals((200, Json.obj("qualitometer" -> 1, "networks" -> 2, "points" -> 2)),
      call("POST", "/qualitometers/1/synchro?replace=true", Some(body)))
    // With replace, the 6aqua name, x and finality overwrite the daeau values, and the link to S2,
    // which is absent from the body, is dropped.
    assertEquals(Seq("New", "1", 10.0, "F", "33000"), station)
    assertEquals(Seq(1, 3), links)
    // P1 takes the 6aqua name, x, support 4 and depths 2 to 3.
    assertEquals(Seq(Seq(1, "P1", "6aqua name", 6.0, "new", 7.0, 4.0f, 2.0, 3.0),
      Seq(2, "P2", "second", null, null, null, 5.0f, 0.5, 1.0)), points)
  }

  @Test
  def changesNothingForAnUnknownStationOrABadBody(): Unit = {
    // For unknown station 9 the call throws instead of answering. The 400 for a body without
    // "station" leaves the links and points as seeded.
    assertTrue(Try(call("POST", "/qualitometers/9/synchro?replace=true", Some(body))).isFailure)
    assertEquals(400, call("POST", "/qualitometers/1/synchro?replace=true", Some(body - "station"))._1)
    assertEquals(Seq(1, 2), links)
    assertEquals(1, points.size)
  }
}
