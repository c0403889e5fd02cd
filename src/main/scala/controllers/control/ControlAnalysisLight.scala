/*
 * Holds one analysis row together with the data of its operation and its parameter. Anorm reads it
 * by column position, and it is written to JSON through Jsonx. Jsonx supports case classes with
 * more than 22 fields; this one has 26.
 */
package controllers.control

import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Analysis of a qualitometer as read for the controls, with the date, support and status of its
 * operation and the nature and type of its parameter
 */
case class ControlAnalysisLight(
  qualitometer: Double,
  id: Double,
  sample: Double,
  operation: Option[Double],
  sampleDate: Option[DateTime],
  analysisDate: Option[DateTime],
  parameter: Option[String],
  unit: Option[String],
  result: Option[Double],
  remark: Option[String],
  support: Option[Double],
  localization: Option[String],
  lq: Option[Double],
  ld: Option[Double],
  saturationThreshold: Option[Double],
  qualification: Option[String],
  status: Option[String],
  fraction: Option[String],
  labo: Option[String],
  nature: Option[String],
  typeParam: Option[String],
  jobExecutionId: Option[Double],
  creationDate: Option[DateTime],
  updateDate: Option[DateTime],
  updateLogin: Option[String],
  numSampling: Option[Double]
)

object ControlAnalysisLight {
  implicit val format: Format[ControlAnalysisLight] = Jsonx.formatCaseClass[ControlAnalysisLight]

  /**
   * Columns are read by position 1 to 26, not by name, so the SELECT that feeds this parser must
   * list its columns in exactly the field order of the case class. Columns 1 to 3 are read as
   * plain Double, so a NULL qualitometer, id or sample makes the row fail to parse. Every other
   * column accepts NULL as None.
   */
  val parser: RowParser[ControlAnalysisLight] = {
    SqlParser.get[Double](1) ~
      SqlParser.get[Double](2) ~
      SqlParser.get[Double](3) ~
      SqlParser.get[Option[Double]](4) ~
      SqlParser.get[Option[DateTime]](5) ~
      SqlParser.get[Option[DateTime]](6) ~
      SqlParser.get[Option[String]](7) ~
      SqlParser.get[Option[String]](8) ~
      SqlParser.get[Option[Double]](9) ~
      SqlParser.get[Option[String]](10) ~
      SqlParser.get[Option[Double]](11) ~
      SqlParser.get[Option[String]](12) ~
      SqlParser.get[Option[Double]](13) ~
      SqlParser.get[Option[Double]](14) ~
      SqlParser.get[Option[Double]](15) ~
      SqlParser.get[Option[String]](16) ~
      SqlParser.get[Option[String]](17) ~
      SqlParser.get[Option[String]](18) ~
      SqlParser.get[Option[String]](19) ~
      SqlParser.get[Option[String]](20) ~
      SqlParser.get[Option[String]](21) ~
      SqlParser.get[Option[Double]](22) ~
      SqlParser.get[Option[DateTime]](23) ~
      SqlParser.get[Option[DateTime]](24) ~
      SqlParser.get[Option[String]](25) ~
      SqlParser.get[Option[Double]](26) map {
      // The nested ~ results are taken apart left to right in the same order as the columns, so
      // adding a field means changing the parser chain, this pattern and the constructor call
      // together.
      case qualitometer ~ id ~ sample ~ operation ~ sampleDate ~ analysisDate ~ parameter ~ unit ~ result ~ remark ~
        support ~ localization ~ lq ~ ld ~ saturationThreshold ~ qualification ~ status ~ fraction ~ labo ~ nature ~
        typeParam ~ jobExecutionId ~ creationDate ~ updateDate ~ updateLogin ~ numSampling =>
        ControlAnalysisLight(qualitometer, id, sample, operation, sampleDate, analysisDate, parameter, unit, result,
          remark, support, localization, lq, ld, saturationThreshold, qualification, status, fraction, labo, nature,
          typeParam, jobExecutionId, creationDate, updateDate, updateLogin, numSampling)
    }
  }
}
