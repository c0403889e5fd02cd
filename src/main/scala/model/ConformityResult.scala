package model

import fr.aquasys.daeau.iaeau.model.IAVal
import play.api.libs.json.{Format, Json}

/**
 * Codes given by IAEau to one analysis of a sample of a station
 */
case class ConformityResult(stationId: Double, sampleId: Double, analysisId: Double, codes: Seq[String])

object ConformityResult {
  implicit val format: Format[ConformityResult] = Json.format[ConformityResult]

  /**
   * Reads one reply row: station, sample and analysis, then the codes
   */
  def toResult(row: Seq[IAVal]): ConformityResult =
    ConformityResult(row(0).value.get.asInstanceOf[Double], row(1).value.get.asInstanceOf[Double],
      row(2).value.get.asInstanceOf[Double], row.drop(3).flatMap(_.value.map(_.toString)))
}
