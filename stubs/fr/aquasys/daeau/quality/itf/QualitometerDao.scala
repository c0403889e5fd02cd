// Stand-in for the maker's daeau qualitometer DAOs, which are not served: getWC reads a row of
// qualitometres; QualitometerPointDao is only injected, so it holds nothing.
package fr.aquasys.daeau.quality.itf

import anorm._
import fr.aquasys.daeau.quality.model.Qualitometer

import java.sql.Connection

trait QualitometerDao {
  def getWC(id: Int)(implicit c: Connection): Option[Qualitometer]
}

class AnormQualitometerDao extends QualitometerDao {
  override def getWC(id: Int)(implicit c: Connection): Option[Qualitometer] =
    SQL"select * from qualitometres where codequalitometre = $id".as(Qualitometer.parser.singleOpt)
}

class QualitometerPointDao
