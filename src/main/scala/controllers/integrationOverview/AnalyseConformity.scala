package controllers.integrationOverview

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Analysis sent by the integration overview for a conformity or outlier check, with the
 * qualification and status of its operation
 */
case class AnalyseConformity(
  stationId: Double,
  numSample: Double,
  numAnalyse: Double,
  parameter: Option[String],
  result: Option[Double],
  qualification: Option[String],
  status: Option[String],
  operationQualification: Option[Int],
  operationStatus: Option[Int],
  remark: Option[String],
  lq: Option[Double],
  ld: Option[Double],
  sampleDate: Option[DateTime],
  analyseDate: Option[DateTime],
  unit: Option[String],
  localization: Option[String],
  nature: Option[String],
  typeParam: Option[String],
  support: Option[String],
  fraction: Option[String]
)

object AnalyseConformity {
  implicit val format: Format[AnalyseConformity] = Json.format[AnalyseConformity]
}
