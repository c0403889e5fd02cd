package domain.aqua6bo

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Town of a 6aqua station
 */
case class City(code: String)

object City {
  implicit val format: Format[City] = Json.format[City]
}

/**
 * Surface water station as the 6aqua referential describes it
 */
case class StationSurfaceWaterMeasure(
  nameStation: Option[String],
  `type`: String,
  beginDate: DateTime,
  endDate: Option[DateTime],
  x: Double,
  y: Double,
  projection: Int,
  location: String,
  comment: Option[String],
  finality: Option[String],
  city: Option[City]
)

object StationSurfaceWaterMeasure {
  implicit val format: Format[StationSurfaceWaterMeasure] = Json.format[StationSurfaceWaterMeasure]
}
