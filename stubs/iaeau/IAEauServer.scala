// Stand-in for the IAEau analysis-chain server, which can't be had here: Play's embedded server,
// listening on the port of IAEAU_URL, that answers each chain with one result table computed from
// the request. Started by its main, or by the tests.
package iaeau

import play.api.libs.json._
import play.api.mvc.Results._
import play.api.routing.sird._
import play.core.server.{PekkoHttpServer, Server, ServerConfig}
import utils.QualityConstants.IAEAU_CHAIN_URL

object IAEauServer {
  private case class Table(columns: Seq[JsValue], rows: Seq[IndexedSeq[JsValue]]) {
    private val names = columns.map(c => (c \ "name").as[String])

    def value(row: IndexedSeq[JsValue], name: String): Option[Double] = row(names.indexOf(name)).asOpt[Double]
  }

  private def input(request: JsValue, format: String): Table = {
    val table = (request \ "inputs").as[Seq[JsObject]].find(i => (i \ "idFormat").as[String] == format).get
    Table((table \ "dataColumns").as[Seq[JsValue]], (table \ "data").as[Seq[IndexedSeq[JsValue]]])
  }

  /**
   * One row per analysis: its station, sample and analysis, then the code that the rule gives it
   */
  private def codes(request: JsValue)(rule: Table => IndexedSeq[JsValue] => String): JsValue = {
    val analysis = input(request, "analysis")
    val code = rule(analysis)
    Json.arr(Json.obj(
      "dataColumns" -> Seq("idStation", "numSample", "numAnalyse", "code").zipWithIndex.map { case (name, i) =>
        Json.obj("column" -> (i + 1), "name" -> name) },
      "data" -> analysis.rows.map(row => row.take(3) :+ JsString(code(row)))))
  }

  private def conformity(table: Table)(row: IndexedSeq[JsValue]): String =
    (table.value(row, "result"), table.value(row, "lq")) match {
      case (None, _) => "NO_RESULT"
      case (Some(result), Some(lq)) if result < lq => "UNDER_LQ"
      case _ => "CONFORM"
    }

  /**
   * The mean and standard deviation of each parameter's results are computed once for the table
   */
  private def outlier(table: Table): IndexedSeq[JsValue] => String = {
    val statistics = table.rows.groupBy(table.value(_, "parameter")).map { case (parameter, rows) =>
      val results = rows.flatMap(table.value(_, "result"))
      val mean = results.sum / results.size
      parameter -> (mean, math.sqrt(results.map(r => math.pow(r - mean, 2)).sum / results.size))
    }
    row => {
      val (mean, deviation) = statistics(table.value(row, "parameter"))
      if (table.value(row, "result").exists(r => math.abs(r - mean) > 2 * deviation)) "OUTLIER" else "NORMAL"
    }
  }

  /**
   * Per current row, the date then 1 for a value outside the history's range of its parameter, 0
   * inside, null without value or history
   */
  private def outsideHistory(request: JsValue): JsValue = {
    val (history, current) = (input(request, "data_histo"), input(request, "data_oper"))
    val past = current.columns.indices.map(i => history.rows.flatMap(_(i).asOpt[Double]))
    val rows = current.rows.map(row => row.head +: row.indices.tail.map { i =>
      row(i).asOpt[Double].filter(_ => past(i).nonEmpty)
        .map(v => JsNumber(if (v < past(i).min || v > past(i).max) 1 else 0)).getOrElse(JsNull)
    })
    Json.arr(Json.obj("dataColumns" -> current.columns, "data" -> rows))
  }

  def start(): Server = PekkoHttpServer.fromRouterWithComponents(
    ServerConfig(port = Some(new java.net.URI(IAEAU_CHAIN_URL).getPort))) { components =>
    {
      case POST(p"/chains/$chain") => components.defaultActionBuilder(components.playBodyParsers.json) { request =>
        chain match {
          case "CONFORMITE_QUALITE" => Ok(codes(request.body)(conformity))
          case "ABERRANCE_MULTIPARAM" => Ok(codes(request.body)(outlier))
          case "IDENT_ABERRANTE" => Ok(outsideHistory(request.body))
          case other => NotFound(s"unknown chain $other")
        }
      }
    }
  }

  def main(args: Array[String]): Unit = start()
}
