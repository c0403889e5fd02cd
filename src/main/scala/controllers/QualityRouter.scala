/*
 * Maps each HTTP method and path to a QualityController action using Play's sird extractors.
 * double, int and bool only match a segment or value that parses as that type, and q"" parameters
 * must be present. A request that fails every case matches no route here.
 */
package controllers

import jakarta.inject.Inject
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

/**
 * Routes of the service; `id` is a qualitometer, `op` an operation
 */
class QualityRouter @Inject()(controller: QualityController) extends SimpleRouter {
  override def routes: Routes = {
    case GET(p"/qualitometers/${double(id)}/stats") => controller.getQualitometerStats(id)
    // nbParameters is a required q"", so a request without it falls through every case.
    // selectedParams and excludedParams are optional q_? values and reach the controller as
    // Option[String].
    case GET(p"/qualitometers/${double(id)}/quantifications" ? q"nbParameters=${int(nbParameters)}" &
      q_?"selectedParams=$selectedParams" & q_?"excludedParams=$excludedParams") =>
      controller.getQuantifications(id, selectedParams, excludedParams, nbParameters)
    case GET(p"/qualitometers/${double(id)}/operations") => controller.getOperationsListSpecific(id)
    case GET(p"/qualitometers/${double(id)}/operations/light") => controller.getOperationsListLight(id)
    case GET(p"/qualitometers/${double(id)}/operations/${int(op)}/networks") => controller.getOperationNetworks(id, op)
    case PUT(p"/qualitometers/${double(id)}/operations/${int(op)}/networks") => controller.setOperationNetworks(id, op)
    case POST(p"/analysis") => controller.getControlAnalysisLight
    // replace must parse as a boolean, otherwise this case does not match.
    case POST(p"/qualitometers/${double(id)}/synchro" ? q"replace=${bool(replace)}") => controller.synchronize(id, replace)
    case POST(p"/analysis/conformity" ? q"user=$user") => controller.getConformityResult(user)
    case POST(p"/analysis/multiparam" ? q"user=$user") => controller.getOutlierMultiParamResult(user)
    case POST(p"/qualitometers/${double(id)}/outliers" ? q"user=$user") => controller.getOutlierResult(id, user)
    // The /integration routes take analyses straight in the body and feed the old* actions.
    case POST(p"/integration/conformity" ? q"user=$user") => controller.oldGetConformityResult(user)
    case POST(p"/integration/multiparam" ? q"user=$user") => controller.oldGetMultiParamResult(user)
    case POST(p"/integration/qualitometers/${double(id)}/outliers" ? q"user=$user") =>
      controller.oldGetOutlierResult(id, user)
  }
}
