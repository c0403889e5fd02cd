// Stand-in for the maker's fr.aquasys.rabbitmq logging utility, which is not served: it logs
// through Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger(getClass)

  def error(message: String): Unit = logger.error(message)
}
