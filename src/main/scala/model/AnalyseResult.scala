package model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Past result of a parameter, sent as history to the outlier check
 */
case class AnalyseResult(date: DateTime, parameter: String, result: Option[Double])

object AnalyseResult {
  implicit val format: Format[AnalyseResult] = Json.format[AnalyseResult]
}
