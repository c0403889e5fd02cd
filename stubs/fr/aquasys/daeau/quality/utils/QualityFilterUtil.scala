// Stand-in for the maker's filter utility, which is not served: it turns a QualityFilter into raw
// SQL fragments for the chroniques_analyses (cha) query, the sample date being qpo.datedebut.
package fr.aquasys.daeau.quality.utils

import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.utils.StringUtil

object QualityFilterUtil {
  /**
   * @return (wheres, joins, otherTables); this filter needs no other join nor table
   */
  def getAnalysisFilters(filter: QualityFilter): (String, String, String) = {
    val wheres = Seq(
      filter.stations.filter(_.nonEmpty).map(s => s"cha.codequalitometre in (${s.mkString(",")})"),
      filter.parameters.filter(_.nonEmpty).map(p => s"cha.codeparametre in (${StringUtil.inListStr(p)})"),
      filter.startDate.map(d => s"qpo.datedebut >= to_timestamp(${d.getMillis} / 1000.0)"),
      filter.endDate.map(d => s"qpo.datedebut <= to_timestamp(${d.getMillis} / 1000.0)")
    ).flatten.map(" and " + _).mkString
    (wheres, "", "")
  }
}
