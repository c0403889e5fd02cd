package domain.aqua6bo

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * Sandre network of the 6aqua referential
 */
case class Network(code: String, name: String)

object Network {
  implicit val format: Format[Network] = Json.format[Network]
}

/**
 * Link between a 6aqua station and a network over a period
 */
case class LinkNetwork(network: Option[Network], beginDate: DateTime, endDate: Option[DateTime])

object LinkNetwork {
  implicit val format: Format[LinkNetwork] = Json.format[LinkNetwork]
}
