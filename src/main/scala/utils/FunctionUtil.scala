/*
 * Parses a trimmed string as an Int, giving None on failure.
 */
package utils

import scala.util.Try

object FunctionUtil {
  def toInt(value: String): Option[Int] = Try(value.trim.toInt).toOption
}
