package domain.aqua6bo

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Sandre support sampled at a point
 */
case class Support(code: String)

object Support {
  implicit val format: Format[Support] = Json.format[Support]
}

/**
 * Depths at which a point is sampled
 */
case class PointDepth(minDepth: String, maxDepth: String)

object PointDepth {
  implicit val format: Format[PointDepth] = Json.format[PointDepth]
}

/**
 * Sampling point of a 6aqua station
 */
case class SamplingPoint(
  code: String,
  LbPointEauxSurf: Option[String],
  beginDate: Option[DateTime],
  endDate: Option[DateTime],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Int],
  comment: Option[String],
  xUpstream: Option[Double],
  yUpstream: Option[Double],
  xDownstream: Option[Double],
  yDownstream: Option[Double],
  support: Option[Support],
  point: Option[PointDepth]
)

object SamplingPoint {
  implicit val format: Format[SamplingPoint] = Json.format[SamplingPoint]
}
