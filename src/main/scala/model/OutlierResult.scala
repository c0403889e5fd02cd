package model

import fr.aquasys.daeau.iaeau.model.IAVal
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Value given by IAEau to a parameter of a station at a date: 1 for an outlier, 0 for a normal value
 */
case class OutlierResult(stationId: Double, date: DateTime, parameter: String, value: Option[Double])

object OutlierResult {
  implicit val format: Format[OutlierResult] = Json.format[OutlierResult]

  def toResult(stationId: Double, date: DateTime, parameterCode: String, iaVal: IAVal): OutlierResult =
    OutlierResult(stationId, date, parameterCode, iaVal.value.map(_.asInstanceOf[Double]))
}
