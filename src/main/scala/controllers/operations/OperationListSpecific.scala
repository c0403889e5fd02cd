package controllers.operations

import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.MathUtil
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Class of an operation that is used in the lists
 *
 * @param operationId Id of the operation
 * @param date Date of the operation
 * @param nbAnalysis Nb of analysis related to the operation
 * @param nbAnalysisValidated Nb of validated analysis related to the operation
 * @param qualification Current qualification of the operation
 * @param support Current support of the operation
 * @param sampler Current sampler of the operation
 * @param labo Labo that has realized the operation
 * @param producer Producer that will realize the operation
 * @param idPoint Point related to the operation
 * @param pointName Name of this point
 * @param pointCode Code of this point
 * @param pointStartDepth Start depth of this operation on the point
 * @param pointEndDepth End depth of this operation on the point
 * @param refLabo Reflabo of all the analysis related to this operation
 * @param pathPdf Pdf path associated to this operation
*/
case class OperationListSpecific(
  operationId: Double,
  date: Option[DateTime],
  nbAnalysis: Option[Int],
  nbAnalysisValidated: Option[Int],
  status: Option[Double],
  qualification: Option[Double],
  support: Option[Double],
  sampler: Option[Double],
  labo: Option[Array[Double]],
  producer: Option[Double],
  idPoint: Option[Double],
  pointIdentifier: Option[String],
  pointName: Option[String],
  pointCode: Option[String],
  pointStartDepth: Option[Double],
  pointEndDepth: Option[Double],
  refLabo: Array[String],
  pathPdf: Option[String] = None
) {

  /**
   * Positional row for list views, so the order matters: idPoint comes last, pathPdf sits before
   * it, and the point fields are folded into one label by qpToString.
   */
  def toLight: Seq[Option[Any]] =
    // labo values are cut to Int and then deduplicated, so Some(Array(3.0, 3.7, 4.0)) gives [3,
    // 4]; a missing labo gives an empty array, never None.
    Seq(
      Some(operationId),
      date,
      nbAnalysis,
      nbAnalysisValidated,
      status,
      qualification,
      support,
      sampler,
      Some(labo.getOrElse(Array()).map(_.toInt).distinct),
      producer,
      Some(qpToString),
      Some(refLabo),
      pathPdf,
      idPoint)

  /**
   * With no depths the label keeps its trailing space: name "P", identifier "X", code "C" gives "P
   * [X] C ".
   */
  def qpToString: String = {
    pointName.getOrElse("") + " [" + pointIdentifier.getOrElse("") + "] " + pointCode.getOrElse("") + " " +
      { if(pointStartDepth.isDefined || pointEndDepth.isDefined)
        // Depths are shown when either one is set; the missing side prints "(...)", as in "- 1.5m
        // -> (...)m".
        s"- ${pointStartDepth.map(d => MathUtil.roundAt2(d).toString).getOrElse("(...)")}m" +
        s" -> ${pointEndDepth.map(d => MathUtil.roundAt2(d).toString).getOrElse("(...)")}m"
      else
        ""}
  }
}

/**
 * Companion object of [[OperationListSpecific]]
 * Contains its implicit json parser and its sql parser
 */
object OperationListSpecific {
  /**
   * Implicit attribute containing the json parser of [[controllers.operations.OperationListSpecific]] objects
   */
  implicit val format: Format[OperationListSpecific] = Jsonx.formatCaseClass[OperationListSpecific]

  /**
   * Attribute containing the sql parser of [[controllers.operations.OperationListSpecific]] objects
   */
  val parser: RowParser[OperationListSpecific] = {
    // Column indexes are 1-based and must follow the SELECT order; columns 1 and 17 are not
    // optional, so a null there fails the row.
    SqlParser.get[Double](1) ~
      SqlParser.get[Option[DateTime]](2) ~
      SqlParser.get[Option[Int]](3) ~
      SqlParser.get[Option[Int]](4) ~
      SqlParser.get[Option[Double]](5) ~
      SqlParser.get[Option[Double]](6) ~
      SqlParser.get[Option[Double]](7) ~
      SqlParser.get[Option[Double]](8) ~
      SqlParser.get[Option[Array[Double]]](9) ~
      SqlParser.get[Option[Double]](10) ~
      SqlParser.get[Option[Double]](11) ~
      SqlParser.get[Option[String]](12) ~
      SqlParser.get[Option[String]](13) ~
      SqlParser.get[Option[String]](14) ~
      SqlParser.get[Option[Double]](15) ~
      SqlParser.get[Option[Double]](16) ~
      SqlParser.get[Array[String]](17) ~
      SqlParser.get[Option[String]](18)  map {
      // The pattern must list the columns in the same order as the getters above.
      case operationId ~ date ~ nbAnalysis ~ nbAnalysisValidated ~ status ~ qualification ~ support ~ sampler ~ labo ~
        producer ~ idPoint ~ pointIdentifier ~ pointName ~ pointCode ~ pointStartDepth ~ pointEndDepth ~ refLabo ~ pathPdf =>
        OperationListSpecific(operationId, date, nbAnalysis, nbAnalysisValidated, status, qualification, support,
          sampler, labo, producer, idPoint, pointIdentifier, pointName, pointCode, pointStartDepth, pointEndDepth,
          refLabo, pathPdf)
    }
  }
}
