// Stand-in for the maker's fr.aquasys.utils library, which is not served: only the members that
// this service calls, written from its callers.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object MathUtil {
  def roundAt2(value: Double): Double = BigDecimal(value).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
}

object StringUtil {
  /**
   * Quoted list for a SQL IN clause: Seq("a", "b'c") gives 'a','b''c'
   */
  def inListStr(values: Seq[String]): String = values.map(v => "'" + v.replace("'", "''") + "'").mkString(",")
}

/**
 * JSON formats of Joda dates, as epoch milliseconds
 */
object DateTimeFormatUtil {
  implicit val dateTimeFormat: Format[DateTime] = Format(
    Reads.LongReads.map(new DateTime(_)),
    Writes(date => JsNumber(date.getMillis)))

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads.optionWithNull(dateTimeFormat),
    Writes(date => date.map(dateTimeFormat.writes).getOrElse(JsNull)))
}
