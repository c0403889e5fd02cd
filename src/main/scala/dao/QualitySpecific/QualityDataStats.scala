/*
 * Holds the summary statistics of one qualitometer. Its JSON format comes from Play's macro, with
 * dates written through DateTimeFormatUtil, which the tests show as epoch millis. Its row parser
 * reads one SQL row by column position.
 */
package dao.QualitySpecific

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Statistics of a qualitometer: its operation dates, its sample and analysis counts, the last
 * dates of its validated operations, and its operations counted by qualification and status
 */
case class QualityDataStats(
  firstOperationDate: Option[DateTime],
  lastOperationDate: Option[DateTime],
  nbSamples: Int,
  nbAnalysis: Int,
  lastValidatedOperationDate: Option[DateTime],
  lastLevel2ValidatedOperationDate: Option[DateTime],
  qbrute: Int,
  qincertaine: Int,
  qincorrecte: Int,
  qcorrecte: Int,
  sbrute: Int,
  snv1: Int,
  snv2: Int,
  sinterpretee: Int
)

object QualityDataStats {
  implicit val format: Format[QualityDataStats] = Json.format[QualityDataStats]

  /**
   * Columns 1 to 14 must follow the field order exactly. The counts are read as plain Int, so the
   * query has to return 0 rather than NULL for them or the row fails to parse. The dates accept
   * NULL as None.
   */
  val parser: RowParser[QualityDataStats] = {
    SqlParser.get[Option[DateTime]](1) ~
      SqlParser.get[Option[DateTime]](2) ~
      SqlParser.get[Int](3) ~
      SqlParser.get[Int](4) ~
      SqlParser.get[Option[DateTime]](5) ~
      SqlParser.get[Option[DateTime]](6) ~
      SqlParser.get[Int](7) ~
      SqlParser.get[Int](8) ~
      SqlParser.get[Int](9) ~
      SqlParser.get[Int](10) ~
      SqlParser.get[Int](11) ~
      SqlParser.get[Int](12) ~
      SqlParser.get[Int](13) ~
      SqlParser.get[Int](14) map {
      case firstOperationDate ~ lastOperationDate ~ nbSamples ~ nbAnalysis ~ lastValidatedOperationDate ~
        lastLevel2ValidatedOperationDate ~ qbrute ~ qincertaine ~ qincorrecte ~ qcorrecte ~ sbrute ~ snv1 ~ snv2 ~ sinterpretee =>
        QualityDataStats(firstOperationDate, lastOperationDate, nbSamples, nbAnalysis, lastValidatedOperationDate,
          lastLevel2ValidatedOperationDate, qbrute, qincertaine, qincorrecte, qcorrecte, sbrute, snv1, snv2, sinterpretee)
    }
  }
}
