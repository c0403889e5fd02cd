package dao.itf

import domain.aqua6bo.{LinkNetwork, SamplingPoint, StationSurfaceWaterMeasure}

/**
 * Synchronisation of a daeau station with its 6aqua version
 */
trait SynchroDao {
  def updateQualito(id: Double, newQualito: StationSurfaceWaterMeasure, shouldReplace: Boolean): Int

  def updateNetworks(id: Double, linkNetworks: Seq[LinkNetwork], shouldReplace: Boolean): Int

  def updateSamplePoints(id: Double, samplePoints: Seq[SamplingPoint], shouldReplace: Boolean): Int
}
