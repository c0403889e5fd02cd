/*
 * Declares the quality reads and writes that QualityController uses: statistics, quantification
 * counts, operation lists, filtered analyses and the networks of an operation.
 */
package dao.QualitySpecific

import controllers.control.ControlAnalysisLight
import controllers.operations.OperationListSpecific
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter

trait QualitySpecificDao {
  def getQualitometerStats(id: Double): Option[QualityDataStats]

  def getQuantifications(id: Double, selectedParams: Option[Seq[String]], excludedParams: Option[Seq[String]], nbParameters: Int): Seq[(String, Int, Int)]

  def getOperationsListSpecific(id: Double): Seq[OperationListSpecific]

  def getControlAnalysisLight(filter: QualityFilter): Seq[ControlAnalysisLight]

  def getOperationNetworks(qualitoId: Double, operationId: Int): Seq[String]

  /**
   * Takes an open JDBC connection as an implicit, so the query can run on a connection the caller
   * already holds.
   */
  def getOperationNetworksWC(qualitoId: Double, operationId: Int)(implicit c: java.sql.Connection): Seq[String]

  /**
   * The tests show the result is the number of networks written: 2 for two codes, 0 for an empty
   * list.
   */
  def setOperationNetworks(qualitoId: Double, operationId: Int, networks: Seq[String]): Int
}
