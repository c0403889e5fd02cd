/*
 * Serves the quality data of qualitometers as JSON: each action takes the path and query values
 * that QualityRouter extracts, validates a JSON body when it needs one, calls QualitySpecificDao,
 * SynchroDao or IAEauDao, and wraps the result in Ok. Every action with a body goes through
 * withBody, so a body that fails validation gets a 400 and never reaches a DAO. The conformity and
 * outlier actions chain two DAOs: the filter is first turned into ControlAnalysisLight rows by
 * getControlAnalysisLight, and those rows are passed to IAEauDao. The old* actions skip the
 * database and take the analyses straight from the body.
 */
package controllers

import controllers.integrationOverview.AnalyseConformity
import dao.QualitySpecific.QualitySpecificDao
import dao.itf.SynchroDao
import dao.rpc.IAEauDao
import domain.aqua6bo.{LinkNetwork, SamplingPoint, StationSurfaceWaterMeasure}
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.util.LogUtil
import jakarta.inject.Inject
import model.AnalyseResult
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.WSClient
import play.api.mvc._

/**
 * Reads the path, query and body of each route, calls the DAO and answers JSON
 */
class QualityController @Inject()(cc: ControllerComponents, qualitySpecificDao: QualitySpecificDao,
                                  synchroDao: SynchroDao, iaEauDao: IAEauDao)
                                 (implicit logUtil: LogUtil, ws: WSClient)
  extends AbstractController(cc) {

  /**
   * Play's JSON parser reads the body first, then it is validated against T's Reads. A failure
   * answers BadRequest with the validation errors as JSON, and success runs f. For example, PUT
   * networks with {"a":1} fails Seq[String] and gets a 400.
   */
  private def withBody[T: Reads](f: T => Result): Action[JsValue] = Action(parse.json) { request =>
    request.body.validate[T].fold(errors => BadRequest(JsError.toJson(errors)), f)
  }

  /**
   * Turns the untyped values of OperationListSpecific.toLight into JSON: Double and Int become
   * numbers, a DateTime becomes its epoch millis, and an array is converted element by element
   * through this same method. None and any type not listed here become JsNull.
   */
  private def toJson(value: Option[Any]): JsValue = value match {
    case Some(d: Double) => JsNumber(d)
    case Some(i: Int) => JsNumber(i)
    case Some(s: String) => JsString(s)
    case Some(date: DateTime) => JsNumber(date.getMillis)
    case Some(values: Array[_]) => JsArray(values.map(v => toJson(Some(v))))
    case _ => JsNull
  }

  def getQualitometerStats(id: Double): Action[AnyContent] = Action {
    Ok(Json.toJson(qualitySpecificDao.getQualitometerStats(id)))
  }

  def getQuantifications(id: Double, selectedParams: Option[String], excludedParams: Option[String],
                         nbParameters: Int): Action[AnyContent] = Action {
    // The comma lists are split into sequences, so "1340,1301" becomes Seq("1340","1301"). An
    // absent parameter stays None instead of becoming an empty list.
    val quantifications = qualitySpecificDao.getQuantifications(id, selectedParams.map(_.split(",").toSeq),
      excludedParams.map(_.split(",").toSeq), nbParameters)
    // Each (parameter, total, quantified) tuple is written as a positional array such as
    // ["1340",2,2], not as an object.
    Ok(Json.toJson(quantifications.map { case (parameter, total, quantified) => Json.arr(parameter, total, quantified) }))
  }

  def getOperationsListSpecific(id: Double): Action[AnyContent] = Action {
    Ok(Json.toJson(qualitySpecificDao.getOperationsListSpecific(id)))
  }

  def getOperationsListLight(id: Double): Action[AnyContent] = Action {
    // This makes the same DAO call as getOperationsListSpecific, but each operation is flattened
    // by toLight into a JSON array with no field names.
    Ok(Json.toJson(qualitySpecificDao.getOperationsListSpecific(id).map(o => JsArray(o.toLight.map(toJson)))))
  }

  def getOperationNetworks(id: Double, op: Int): Action[AnyContent] = Action {
    Ok(Json.toJson(qualitySpecificDao.getOperationNetworks(id, op)))
  }

  def setOperationNetworks(id: Double, op: Int): Action[JsValue] = withBody[Seq[String]] { networks =>
    Ok(Json.toJson(qualitySpecificDao.setOperationNetworks(id, op, networks)))
  }

  def getControlAnalysisLight: Action[JsValue] = withBody[QualityFilter] { filter =>
    Ok(Json.toJson(qualitySpecificDao.getControlAnalysisLight(filter)))
  }

  /**
   * Reads for the synchro body, which must hold all three keys "station", "networks" and "points".
   * If any one is missing, withBody answers 400.
   */
  private implicit val synchroReads: Reads[(StationSurfaceWaterMeasure, Seq[LinkNetwork], Seq[SamplingPoint])] =
    ((__ \ "station").read[StationSurfaceWaterMeasure] and (__ \ "networks").read[Seq[LinkNetwork]] and
      (__ \ "points").read[Seq[SamplingPoint]]).tupled

  /**
   * The three updates are separate DAO calls that all receive the same replace flag. Json.obj
   * evaluates its arguments left to right, so the station is updated before the networks, and the
   * networks before the points.
   */
  def synchronize(id: Double, replace: Boolean): Action[JsValue] =
    withBody[(StationSurfaceWaterMeasure, Seq[LinkNetwork], Seq[SamplingPoint])] { case (station, networks, points) =>
      Ok(Json.obj(
        "qualitometer" -> synchroDao.updateQualito(id, station, replace),
        "networks" -> synchroDao.updateNetworks(id, networks, replace),
        "points" -> synchroDao.updateSamplePoints(id, points, replace)))
    }

  /**
   * One Reads serves both outlier routes: "analysis" and "history" are filters for the new route
   * and lists of analyses for the old one, while "parameters" is always a list of codes.
   */
  private def outlierReads[A: Reads, H: Reads]: Reads[(A, H, Seq[String])] =
    ((__ \ "analysis").read[A] and (__ \ "history").read[H] and (__ \ "parameters").read[Seq[String]]).tupled

  def getConformityResult(user: String): Action[JsValue] = withBody[QualityFilter] { filter =>
    Ok(Json.toJson(iaEauDao.getConformityResult(user, qualitySpecificDao.getControlAnalysisLight(filter))))
  }

  def getOutlierMultiParamResult(user: String): Action[JsValue] = withBody[QualityFilter] { filter =>
    Ok(Json.toJson(iaEauDao.getOutlierMultiParamResult(user, qualitySpecificDao.getControlAnalysisLight(filter))))
  }

  /**
   * The analysis filter and the history filter are each resolved to rows with their own query. The
   * tuple Reads is given in the second argument list because no implicit Reads for this tuple type
   * is in scope.
   */
  def getOutlierResult(id: Double, user: String): Action[JsValue] =
    withBody[(QualityFilter, QualityFilter, Seq[String])] { case (analysis, history, parameters) =>
      Ok(Json.toJson(iaEauDao.getOutlierResult(user, qualitySpecificDao.getControlAnalysisLight(analysis),
        qualitySpecificDao.getControlAnalysisLight(history), parameters, id)))
    }(outlierReads[QualityFilter, QualityFilter])

  /**
   * The analyses arrive ready-made as AnalyseConformity in the body, so no query runs.
   */
  def oldGetConformityResult(user: String): Action[JsValue] = withBody[Seq[AnalyseConformity]] { analysis =>
    Ok(Json.toJson(iaEauDao.oldGetConformityResult(user, analysis)))
  }

  def oldGetMultiParamResult(user: String): Action[JsValue] = withBody[Seq[AnalyseConformity]] { analysis =>
    Ok(Json.toJson(iaEauDao.oldGetMultiParamResult(user, analysis)))
  }

  def oldGetOutlierResult(id: Double, user: String): Action[JsValue] =
    withBody[(Seq[AnalyseConformity], Seq[AnalyseResult], Seq[String])] { case (analysis, history, parameters) =>
      Ok(Json.toJson(iaEauDao.oldGetOutlierResult(user, analysis, history, parameters, id)))
    }(outlierReads[Seq[AnalyseConformity], Seq[AnalyseResult]])
}
