// Stand-in for the maker's IAEau models, which are not served: a result table of an IAEau chain,
// its columns and its cells (a JSON number is read as a Double).
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json._

case class IAVal(value: Option[Any])

object IAVal {
  implicit val reads: Reads[IAVal] = Reads {
    case JsNull => JsSuccess(IAVal(None))
    case JsNumber(n) => JsSuccess(IAVal(Some(n.toDouble)))
    case JsString(s) => JsSuccess(IAVal(Some(s)))
    case JsBoolean(b) => JsSuccess(IAVal(Some(b)))
    case other => JsError(s"not a value: $other")
  }
}

case class IAEauDataColumn(name: String)

object IAEauDataColumn {
  implicit val reads: Reads[IAEauDataColumn] = Json.reads[IAEauDataColumn]
}

case class IAEauResult(dataColumns: Seq[IAEauDataColumn], data: Seq[Seq[IAVal]])

object IAEauResult {
  implicit val reads: Reads[IAEauResult] = Json.reads[IAEauResult]
}
