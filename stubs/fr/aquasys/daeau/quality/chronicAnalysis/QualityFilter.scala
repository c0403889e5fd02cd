// Stand-in for the maker's analysis filter, which is not served: the stations, parameters and
// sample dates that the analyses are read for.
package fr.aquasys.daeau.quality.chronicAnalysis

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class QualityFilter(
  stations: Option[Seq[Double]] = None,
  parameters: Option[Seq[String]] = None,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None
)

object QualityFilter {
  implicit val format: Format[QualityFilter] = Json.format[QualityFilter]
}
