/*
 * Sends water-quality analyses to a remote processing chain over HTTP and turns its table-shaped
 * answer into conformity or outlier results. Each method builds one JSON request that names a
 * chain code, declares column metadata and fills row arrays in the same column order. It posts the
 * request with a fixed Authorization header and blocks up to five minutes for the reply. The reply
 * is validated as a sequence of IAEauResult, and only the first element's rows are read. Any
 * validation error or exception is logged and turned into a fallback: the conformity-style methods
 * return one UNDEFINED_CONFORMITY entry per input analysis, and the outlier methods return an
 * empty sequence.
 */
package dao.rpc

import controllers.control.ControlAnalysisLight
import controllers.integrationOverview.AnalyseConformity
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormatOpt
import jakarta.inject.Singleton
import model.{AnalyseResult, ConformityResult, OutlierResult}
import org.joda.time.DateTime
import play.api.libs.json.{JsString, Json}
import play.api.libs.ws.WSClient
import utils.FunctionUtil.toInt
import utils.QualityConstants.IAEAU_CHAIN_URL

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Has no fields, so the shared instance carries no state between calls; the logger and HTTP client
 * come in as implicit parameters on each method.
 */
@Singleton
class IAEauDao {

  /**
   * Returns one ConformityResult per row of the chain's output, so a successful call's result
   * count follows the response; only the fallback guarantees exactly one entry per input analysis.
   */
  def getConformityResult(user: String, analysis: Seq[ControlAnalysisLight])(implicit logUtil: LogUtil,
                                                                             ws: WSClient): Seq[ConformityResult] = {
    // Building the request, the blocking wait and reading the reply all sit inside this try. A
    // timeout, a non-JSON body or an empty result list therefore ends in the fallback rather than
    // reaching the caller.
    try {
      val url = IAEAU_CHAIN_URL + "CONFORMITE_QUALITE"
      // The chain reads each row by position: every array in data must list its values in exactly
      // the order of dataColumns. Adding, removing or reordering a column means changing both
      // lists together.
      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "CONFORMITE_QUALITE",
        "overrideInputNodes" -> Json.arr(
          2
        ),
        "outputsToTake" -> Json.arr(
          3
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "analysis",
            "dataColumns" -> Json.arr(
              Json.obj("column" -> 1, "name" -> "idStation",     "dataFormat" -> "integer"),
              Json.obj("column" -> 2, "name" -> "numSample",     "dataFormat" -> "integer"),
              Json.obj("column" -> 3, "name" -> "numAnalyse",    "dataFormat" -> "integer"),
              Json.obj("column" -> 4, "name" -> "parameter",     "dataFormat" -> "integer"),
              Json.obj("column" -> 5, "name" -> "result",        "dataFormat" -> "number"),
              Json.obj("column" -> 6, "name" -> "qualification", "dataFormat" -> "integer"),
              Json.obj("column" -> 7, "name" -> "status",        "dataFormat" -> "integer"),
              Json.obj("column" -> 8, "name" -> "remark",        "dataFormat" -> "integer"),
              Json.obj("column" -> 9, "name" -> "lq",            "dataFormat" -> "number"),
              Json.obj("column" -> 10,"name" -> "ld",            "dataFormat" -> "number"),
              Json.obj("column" -> 11,"name" -> "sampleDate",    "dataFormat" -> "integer"),
              Json.obj("column" -> 12,"name" -> "AnalyseDate",   "dataFormat" -> "integer"),
              Json.obj("column" -> 13,"name" -> "unit",          "dataFormat" -> "text"),
              Json.obj("column" -> 14,"name" -> "lieu",          "dataFormat" -> "integer"),
              Json.obj("column" -> 15,"name" -> "nature",        "dataFormat" -> "integer"),
              Json.obj("column" -> 16,"name" -> "type",          "dataFormat" -> "integer"),
              Json.obj("column" -> 17,"name" -> "support",       "dataFormat" -> "integer"),
              Json.obj("column" -> 18,"name" -> "fraction",      "dataFormat" -> "integer")
            ),
            "data" -> Json.toJson(
              analysis.map(a => Json.arr(
                a.qualitometer,
                a.sample,
                a.id,
                a.parameter.flatMap(toInt),
                a.result,
                a.qualification.flatMap(toInt),
                a.status.flatMap(toInt),
                a.remark.flatMap(toInt),
                a.lq,
                a.ld,
                a.sampleDate,
                a.analysisDate,
                JsString(a.unit.getOrElse("")),
                a.localization.flatMap(toInt),
                a.nature.flatMap(toInt),
                a.typeParam.flatMap(toInt),
                a.support.map(_.toInt),
                a.fraction.flatMap(toInt)
              ))
            )
          )
        )
      )
      // Await.result blocks the calling thread until the POST completes or five minutes pass. A
      // timeout throws and is caught below, as does calling .json on a body that is not JSON.
      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      // validate reports shape mismatches as a JsError, which the first branch handles. read.head
      // on a parsed but empty list throws instead and lands in the catch.
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          // The fallback keeps the caller's station, sample and analysis identifiers, so every
          // input analysis still gets an entry, marked undefined.
          analysis.map(a => ConformityResult(a.qualitometer, a.sample, a.id, Seq("UNDEFINED_CONFORMITY")))
        },
        read => read.head.data.map(res => ConformityResult.toResult(res))
      )
    } catch{
      // Timeouts, HTTP client failures and the empty-list case all arrive here as Exception
      // subclasses.
      case e: Exception =>
        // Only the exception message is logged; the stack trace is dropped.
        logUtil.error(e.getMessage)
        analysis.map(a => ConformityResult(a.qualitometer, a.sample, a.id, Seq("UNDEFINED_CONFORMITY")))
    }
  }

  /**
   * Builds two date-by-parameter tables, one for history (prevAnalysis) and one for the analyses
   * under test, each with one column per parameter code. Returns one OutlierResult per value cell
   * of the chain's reply, each tagged with stationId.
   */
  def getOutlierResult(user: String, analysis: Seq[ControlAnalysisLight], prevAnalysis: Seq[ControlAnalysisLight],
                       parameterCodes: Seq[String], stationId: Double)(implicit logUtil: LogUtil, ws: WSClient): Seq[OutlierResult] = {
    try {
      val url = IAEAU_CHAIN_URL + "IDENT_ABERRANTE"
      // Counter for the column numbers. The date takes column 1 and each code increments the
      // counter before use, so codes [A, B] become columns 2 and 3.
      var cpt = 1
      // The same header list describes both inputs, so the history rows and the operational rows
      // share the date-then-codes layout.
      val headers = Json.toJson(
        (Json.obj("column" -> 1, "name" -> "date", "dataFormat" -> "date")
          +: parameterCodes.map {code => cpt += 1; Json.obj("column" -> cpt, "name" -> code, "dataFormat" -> "number")}
          )
      )

      // create two analysis array sort by param and sample
      val prevAnalysisGroup = prevAnalysis.filter(a => a.sampleDate.isDefined && a.parameter.isDefined).groupBy(a => a.sampleDate.get.toDate.getTime)
      // Rows are sorted by ascending sample time in milliseconds. The filter above drops analyses
      // without a sample date or parameter, and the .get calls here rely on that.
      val dataHisto = prevAnalysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map(code => {
          // Only the first analysis matching a code on that date is used; any later analysis with
          // the same parameter and date is ignored.
          val analyse = prevAnalysisGroup.getOrElse(key, Seq[ControlAnalysisLight]()).find(a =>
            a.parameter.get == code && a.sampleDate.get.toDate.getTime == key)
          // A code with no analysis on that date gives an empty Option, written as JSON null, so
          // every row keeps one cell per code.
          Json.toJson(analyse.map(_.result))
        })
        // Example: key 1000 with codes A and B, where only A was measured at 2.5, gives the row
        // [1000, 2.5, null].
        Json.toJson(key) +: paramValue
      })

      // Same filtering and grouping as the history table, applied to the analyses being checked.
      val analysisGroup = analysis.filter(a => a.sampleDate.isDefined && a.parameter.isDefined).groupBy(a => a.sampleDate.get.toDate.getTime)
      val dataOper = analysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map(code => {
          val analyse = analysisGroup.getOrElse(key, Seq[ControlAnalysisLight]()).find(a =>
            a.parameter.get == code && a.sampleDate.get.toDate.getTime == key
          )
          Json.toJson(analyse.map(_.result))
        })
        Json.toJson(key) +: paramValue
      })

      // Both tables go in a single request as inputs 1 and 2, each with its own idFormat label and
      // the shared headers.
      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "IDENT_ABERRANTE",
        "overrideInputNodes" -> Json.arr(
          2, 3
        ),
        "outputsToTake" -> Json.arr(
          3
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "data_histo",
            "dataColumns" -> headers,
            "data" -> Json.toJson(dataHisto)
          ),
          Json.obj(
            "id" -> 2,
            "idFormat" -> "data_oper",
            "dataColumns" -> headers,
            "data" -> Json.toJson(dataOper)
          )
        )
      )

      // Same blocking five-minute wait and error routing as the conformity call.
      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          // Unlike the conformity methods, an unreadable reply gives no outlier results at all
          // rather than one placeholder per analysis.
          Seq[OutlierResult]()
        },
        read => {
          // Parameter names are taken from the reply's own columns after the date column. Cell i
          // of a row's tail is paired with the chain's column i+1, whatever order the request
          // used.
          val headers = read.head.dataColumns.tail.map(c => c.name)
          read.head.data.flatMap(res => {
            // The first cell of each row must hold the timestamp in milliseconds as a Double. If
            // the value is absent or of another type, the cast throws and the whole call falls
            // back to an empty result.
            val date = new DateTime(res.head.value.get.asInstanceOf[Double].toLong)
            // Example: a row [1000.0, v1, v2] with column names [A, B] gives two results dated
            // 1000 ms: A with v1 and B with v2.
            res.tail.zipWithIndex.map { case (value, i) =>
              OutlierResult.toResult(stationId, date, headers(i), value)
            }
          })
        }
      )
    } catch {
      case e: Exception =>
        logUtil.error(e.getMessage)
        Seq[OutlierResult]()
    }
  }

  /**
   * Sends the same analysis fields as getConformityResult to the multiparameter chain, minus lieu,
   * nature, type, support and fraction. Each output row is read into a ConformityResult, and on
   * failure every input analysis gets UNDEFINED_CONFORMITY.
   */
  def getOutlierMultiParamResult(user: String, analysis: Seq[ControlAnalysisLight])(implicit logUtil: LogUtil,
                                                                                    ws: WSClient): Seq[ConformityResult] = {
    try {
      val url = IAEAU_CHAIN_URL + "ABERRANCE_MULTIPARAM"
      // Differs from the conformity request only in the chain code, the output it asks for and the
      // shorter 13-column layout; the row arrays below must stay in that 13-column order.
      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "ABERRANCE_MULTIPARAM",
        "overrideInputNodes" -> Json.arr(
          2
        ),
        "outputsToTake" -> Json.arr(
          2
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "analysis",
            "dataColumns" -> Json.arr(
              Json.obj("column" -> 1, "name" -> "idStation",     "dataFormat" -> "integer"),
              Json.obj("column" -> 2, "name" -> "numSample",     "dataFormat" -> "integer"),
              Json.obj("column" -> 3, "name" -> "numAnalyse",    "dataFormat" -> "integer"),
              Json.obj("column" -> 4, "name" -> "parameter",     "dataFormat" -> "integer"),
              Json.obj("column" -> 5, "name" -> "result",        "dataFormat" -> "number"),
              Json.obj("column" -> 6, "name" -> "qualification", "dataFormat" -> "integer"),
              Json.obj("column" -> 7, "name" -> "status",        "dataFormat" -> "integer"),
              Json.obj("column" -> 8, "name" -> "remark",        "dataFormat" -> "integer"),
              Json.obj("column" -> 9, "name" -> "lq",            "dataFormat" -> "number"),
              Json.obj("column" -> 10,"name" -> "ld",            "dataFormat" -> "number"),
              Json.obj("column" -> 11,"name" -> "sampleDate",    "dataFormat" -> "integer"),
              Json.obj("column" -> 12,"name" -> "AnalyseDate",   "dataFormat" -> "integer"),
              Json.obj("column" -> 13,"name" -> "unit",          "dataFormat" -> "text")
            ),
            "data" -> Json.toJson(
              analysis.map(a => Json.arr(
                a.qualitometer,
                a.sample,
                a.id,
                a.parameter.flatMap(toInt),
                a.result,
                a.qualification.flatMap(toInt),
                a.status.flatMap(toInt),
                a.remark.flatMap(toInt),
                a.lq,
                a.ld,
                a.sampleDate,
                a.analysisDate,
                JsString(a.unit.getOrElse("")),
              ))
            )
          )
        )
      )

      // Same blocking five-minute wait as the other chain calls; timeouts and non-JSON bodies go
      // to the catch.
      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          // The placeholder count equals analysis.size, while a successful call returns as many
          // results as the chain returns rows.
          analysis.map(a => ConformityResult(a.qualitometer, a.sample, a.id, Seq("UNDEFINED_CONFORMITY")))
        },
        read => read.head.data.map(res => {
          ConformityResult.toResult(res)
        })
      )
    } catch {
      case e: Exception =>
        logUtil.error(e.getMessage)
        analysis.map(a => ConformityResult(a.qualitometer, a.sample, a.id, Seq("UNDEFINED_CONFORMITY")))
    }
  }

  /**
   * Conformity check for AnalyseConformity input. The request matches getConformityResult column
   * for column, but the identifiers come from stationId, numSample and numAnalyse.
   */
  def oldGetConformityResult(user: String, analysis: Seq[AnalyseConformity])
                         (implicit logUtil: LogUtil, ws: WSClient): Seq[ConformityResult] = {
    try {
      val url = IAEAU_CHAIN_URL + "CONFORMITE_QUALITE"
      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "CONFORMITE_QUALITE",
        "overrideInputNodes" -> Json.arr(
          2
        ),
        "outputsToTake" -> Json.arr(
          3
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "analysis",
            "dataColumns" -> Json.arr(
              Json.obj("column" -> 1, "name" -> "idStation",     "dataFormat" -> "integer"),
              Json.obj("column" -> 2, "name" -> "numSample",     "dataFormat" -> "integer"),
              Json.obj("column" -> 3, "name" -> "numAnalyse",    "dataFormat" -> "integer"),
              Json.obj("column" -> 4, "name" -> "parameter",     "dataFormat" -> "integer"),
              Json.obj("column" -> 5, "name" -> "result",        "dataFormat" -> "number"),
              Json.obj("column" -> 6, "name" -> "qualification", "dataFormat" -> "integer"),
              Json.obj("column" -> 7, "name" -> "status",        "dataFormat" -> "integer"),
              Json.obj("column" -> 8, "name" -> "remark",        "dataFormat" -> "integer"),
              Json.obj("column" -> 9, "name" -> "lq",            "dataFormat" -> "number"),
              Json.obj("column" -> 10,"name" -> "ld",            "dataFormat" -> "number"),
              Json.obj("column" -> 11,"name" -> "sampleDate",    "dataFormat" -> "integer"),
              Json.obj("column" -> 12,"name" -> "AnalyseDate",   "dataFormat" -> "integer"),
              Json.obj("column" -> 13,"name" -> "unit",          "dataFormat" -> "text"),
              Json.obj("column" -> 14,"name" -> "lieu",          "dataFormat" -> "integer"),
              Json.obj("column" -> 15,"name" -> "nature",        "dataFormat" -> "integer"),
              Json.obj("column" -> 16,"name" -> "type",          "dataFormat" -> "integer"),
              Json.obj("column" -> 17,"name" -> "support",       "dataFormat" -> "integer"),
              Json.obj("column" -> 18,"name" -> "fraction",      "dataFormat" -> "integer")
            ),
            "data" -> Json.toJson(
              analysis.map(a => {
                // If the analysis's own qualification is absent or does not convert through toInt,
                // the operation-level qualification is sent instead; status below follows the same
                // rule.
                val qualification = a.qualification.flatMap(toInt)
                val status = a.status.flatMap(toInt)
                // Unlike getConformityResult, support here goes through toInt like the other coded
                // fields rather than a direct numeric conversion.
                Json.arr(
                  a.stationId,
                  a.numSample,
                  a.numAnalyse,
                  a.parameter.flatMap(toInt),
                  a.result,
                  if (qualification.isDefined) qualification else a.operationQualification,
                  if (status.isDefined) status else a.operationStatus,
                  a.remark.flatMap(toInt),
                  a.lq,
                  a.ld,
                  a.sampleDate,
                  a.analyseDate,
                  JsString(a.unit.getOrElse("")),
                  a.localization.flatMap(toInt),
                  a.nature.flatMap(toInt),
                  a.typeParam.flatMap(toInt),
                  a.support.flatMap(toInt),
                  a.fraction.flatMap(toInt)
                )
              })
            )
          )
        )
      )
      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          // The fallback uses the AnalyseConformity identifiers, so the placeholders still line up
          // with the input analyses.
          analysis.map(a => ConformityResult(a.stationId, a.numSample, a.numAnalyse, Seq("UNDEFINED_CONFORMITY")))
        },
        read => read.head.data.map(res => ConformityResult.toResult(res))
      )
    } catch {
      case e: Exception =>
        logUtil.error(e.getMessage)
        analysis.map(a => ConformityResult(a.stationId, a.numSample, a.numAnalyse, Seq("UNDEFINED_CONFORMITY")))
    }
  }

  /**
   * Multiparameter check for AnalyseConformity input. It uses the same qualification and status
   * fallback to operation values as oldGetConformityResult and the same 13-column layout as
   * getOutlierMultiParamResult.
   */
  def oldGetMultiParamResult(user: String, analysis: Seq[AnalyseConformity])
                         (implicit logUtil: LogUtil, ws: WSClient): Seq[ConformityResult] = {
    try {
      val url = IAEAU_CHAIN_URL + "ABERRANCE_MULTIPARAM"
      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "ABERRANCE_MULTIPARAM",
        "overrideInputNodes" -> Json.arr(
          2
        ),
        "outputsToTake" -> Json.arr(
          2
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "analysis",
            "dataColumns" -> Json.arr(
              Json.obj("column" -> 1, "name" -> "idStation",     "dataFormat" -> "integer"),
              Json.obj("column" -> 2, "name" -> "numSample",     "dataFormat" -> "integer"),
              Json.obj("column" -> 3, "name" -> "numAnalyse",    "dataFormat" -> "integer"),
              Json.obj("column" -> 4, "name" -> "parameter",     "dataFormat" -> "integer"),
              Json.obj("column" -> 5, "name" -> "result",        "dataFormat" -> "number"),
              Json.obj("column" -> 6, "name" -> "qualification", "dataFormat" -> "integer"),
              Json.obj("column" -> 7, "name" -> "status",        "dataFormat" -> "integer"),
              Json.obj("column" -> 8, "name" -> "remark",        "dataFormat" -> "integer"),
              Json.obj("column" -> 9, "name" -> "lq",            "dataFormat" -> "number"),
              Json.obj("column" -> 10,"name" -> "ld",            "dataFormat" -> "number"),
              Json.obj("column" -> 11,"name" -> "sampleDate",    "dataFormat" -> "integer"),
              Json.obj("column" -> 12,"name" -> "AnalyseDate",   "dataFormat" -> "integer"),
              Json.obj("column" -> 13,"name" -> "unit",          "dataFormat" -> "text")
            ),
            "data" -> Json.toJson(
              analysis.map(a => {
                // Prefer the analysis-level codes and fall back to the operation-level ones, as in
                // oldGetConformityResult.
                val qualification = a.qualification.flatMap(toInt)
                val status = a.status.flatMap(toInt)
                Json.arr(
                  a.stationId,
                  a.numSample,
                  a.numAnalyse,
                  a.parameter.flatMap(toInt),
                  a.result,
                  if (qualification.isDefined) qualification else a.operationQualification,
                  if (status.isDefined) status else a.operationStatus,
                  a.remark.flatMap(toInt),
                  a.lq,
                  a.ld,
                  a.sampleDate,
                  a.analyseDate,
                  JsString(a.unit.getOrElse(""))
                )
              })
            )
          )
        )
      )
      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          // One placeholder per input analysis, keyed by its station, sample and analysis numbers.
          analysis.map(a => ConformityResult(a.stationId, a.numSample, a.numAnalyse, Seq("UNDEFINED_CONFORMITY")))
        },
        read => read.head.data.map(res => {
          ConformityResult.toResult(res)
      })
      )
    } catch {
      case e: Exception =>
        logUtil.error(e.getMessage)
        analysis.map(a => ConformityResult(a.stationId, a.numSample, a.numAnalyse, Seq("UNDEFINED_CONFORMITY")))
    }
  }

  /**
   * Outlier check in which the history arrives as AnalyseResult, whose date and parameter are read
   * directly, with no presence filter.
   */
  def oldGetOutlierResult(user: String, analysis: Seq[AnalyseConformity], prevAnalysis: Seq[AnalyseResult],
                       parameterCodes: Seq[String], stationId: Double)(implicit logUtil: LogUtil, ws: WSClient): Seq[OutlierResult] = {
    try {
      val url = IAEAU_CHAIN_URL + "IDENT_ABERRANTE"
      // Same column numbering as getOutlierResult: the date is column 1 and the codes follow from
      // column 2.
      var cpt = 1
      val headers = Json.toJson(
        (Json.obj("column" -> 1, "name" -> "date", "dataFormat" -> "date")
          +: parameterCodes.map {code => cpt += 1; Json.obj("column" -> cpt, "name" -> code, "dataFormat" -> "number")}
          )
      )

      // create two analysis array sort by param and sample
      val prevAnalysisGroup = prevAnalysis.groupBy(a => a.date.toDate.getTime)
      // History rows are sorted by timestamp, with one cell per code and null where no result was
      // recorded for that date.
      val dataHisto = prevAnalysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map(code => {
          val analyse = prevAnalysisGroup.getOrElse(key, Seq[AnalyseResult]()).find(a =>
            a.parameter == code && a.date.toDate.getTime == key)
          Json.toJson(analyse.map(_.result))
        })
        Json.toJson(key) +: paramValue
      })

      // Read once, so every analysis without a sample date falls into one shared group keyed by
      // this instant, instead of being filtered out as in getOutlierResult.
      val now = DateTime.now
      // Analyses without a sample date therefore appear in the table as a row dated at the time of
      // the call.
      val analysisGroup = analysis.groupBy(a => a.sampleDate.getOrElse(now).toDate.getTime)
      val dataOper = analysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map(code => {
          // An analysis without a parameter is compared using a default value in place of a code,
          // so it fills no cell for any non-empty parameter code.
          val analyse = analysisGroup.getOrElse(key, Seq[AnalyseConformity]()).find(a =>
            a.parameter.getOrElse("") == code && a.sampleDate.getOrElse(now).toDate.getTime == key
          )
          // As with the history table, only the first matching analysis per code and date is sent,
          // and a missing one becomes null.
          Json.toJson(analyse.map(_.result))
        })
        Json.toJson(key) +: paramValue
      })

      val content = Json.obj(
        "sieauUser" -> user,
        "batchCode" -> "SIEAU",
        "sieauInstance" -> System.getenv("APPLICATION_NAME"),
        "chainCode" -> "IDENT_ABERRANTE",
        "overrideInputNodes" -> Json.arr(
          2, 3
        ),
        "outputsToTake" -> Json.arr(
          3
        ),
        "inputs" -> Json.arr(
          Json.obj(
            "id" -> 1,
            "idFormat" -> "data_histo",
            "dataColumns" -> headers,
            "data" -> Json.toJson(dataHisto)
          ),
          Json.obj(
            "id" -> 2,
            "idFormat" -> "data_oper",
            "dataColumns" -> headers,
            "data" -> Json.toJson(dataOper)
          )
        )
      )

      val result = Await.result(ws.url(url).withHttpHeaders("Authorization" -> "token").post(content), 5.minutes).json
      result.validate[Seq[IAEauResult]].fold(
        err => {
          logUtil.error(err.toString())
          Seq[OutlierResult]()
        },
        read => read.head.data.flatMap(res => {
          // Same timestamp rule as getOutlierResult: the first cell must be a millisecond Double,
          // or the cast throws and the call returns an empty sequence.
          val date = new DateTime(res.head.value.get.asInstanceOf[Double].toLong)
          res.tail.zipWithIndex.map { case (value, i) =>
            // Names come from parameterCodes by position rather than from the reply's columns, so
            // this relies on the chain returning value columns in the request's order; a reply
            // with more value cells than codes throws and ends in the fallback.
            OutlierResult.toResult(stationId, date, parameterCodes(i), value)
          }
        })
      )
    } catch {
      case e: Exception =>
        logUtil.error(e.getMessage)
        Seq[OutlierResult]()
    }
  }
}
