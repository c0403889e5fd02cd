package utils

object QualityConstants {
  /**
   * Base URL of the IAEau chains, the chain code is appended to it
   */
  val IAEAU_CHAIN_URL: String = sys.env.getOrElse("IAEAU_URL", "http://localhost:9001") + "/chains/"
}
