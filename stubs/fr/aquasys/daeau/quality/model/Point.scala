// Stand-in for the maker's daeau quality models, which are not served: a sampling point of a
// qualitometer and the qualitometer itself, as the qualitometres tables hold them.
package fr.aquasys.daeau.quality.model

import anorm.{RowParser, SqlParser, ~}
import org.joda.time.DateTime

case class Point(
  idPoint: Double,
  name: Option[String],
  startDate: Option[DateTime],
  endDate: Option[DateTime],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Int],
  codeSupport: Option[Float],
  startDepth: Option[Double],
  endDepth: Option[Double]
)

object Point {
  val parser: RowParser[Point] = {
    SqlParser.get[Double]("codepoint") ~
      SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[DateTime]]("datedebut") ~
      SqlParser.get[Option[DateTime]]("datefin") ~
      SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[Int]]("typeprojection") ~
      SqlParser.get[Option[Float]]("codesupportdefaut") ~
      SqlParser.get[Option[Double]]("profdebut") ~
      SqlParser.get[Option[Double]]("proffin") map {
      case idPoint ~ name ~ startDate ~ endDate ~ x ~ y ~ projection ~ codeSupport ~ startDepth ~ endDepth =>
        Point(idPoint, name, startDate, endDate, x, y, projection, codeSupport, startDepth, endDepth)
    }
  }
}

case class Qualitometer(
  name: Option[String],
  stationType: Option[String],
  creation: Option[DateTime],
  close: Option[DateTime],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Int],
  comment: Option[String],
  finality: Option[String],
  location: Option[String],
  townCode: Option[String]
)

object Qualitometer {
  val parser: RowParser[Qualitometer] = {
    SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[String]]("typestation") ~
      SqlParser.get[Option[DateTime]]("datecreation") ~
      SqlParser.get[Option[DateTime]]("datefermeture") ~
      SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[Int]]("typeprojection") ~
      SqlParser.get[Option[String]]("commentaires") ~
      SqlParser.get[Option[String]]("finalite") ~
      SqlParser.get[Option[String]]("adresse") ~
      SqlParser.get[Option[String]]("codecommune") map {
      case name ~ stationType ~ creation ~ close ~ x ~ y ~ projection ~ comment ~ finality ~ location ~ townCode =>
        Qualitometer(name, stationType, creation, close, x, y, projection, comment, finality, location, townCode)
    }
  }
}
