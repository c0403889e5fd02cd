/*
 * Reads and writes quality-monitoring data for one qualitometer through Anorm SQL against an
 * injected Play Database. Most reads start from the operations table, the analyses chronicle table
 * or both, joined on qualitometer and operation codes. Each row is mapped by a parser that a
 * result type supplies. Filter fragments come from StringUtil or QualityFilterUtil and are spliced
 * into the SQL text with #$, while plain values are bound with $. Network codes are the only data
 * written, and reading them also has a variant that takes a caller's connection.
 */
package dao.QualitySpecific

import anorm.{SqlStringInterpolation, ~}
import anorm.SqlParser.scalar
import controllers.control.ControlAnalysisLight
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.utils.QualityFilterUtil
import controllers.operations.OperationListSpecific
import fr.aquasys.utils.StringUtil
import jakarta.inject.Inject
import play.api.db.Database

/**
 * Every public method borrows a connection or transaction from the implicit db for the length of
 * one call. getOperationNetworksWC is the exception and runs on whatever connection the caller
 * passes in.
 */
class AnormQualitySpecificDao @Inject()(implicit db : Database) extends QualitySpecificDao {


  /**
   * Returns one row of dashboard counters for qualitometer id. The outer min, max and count(*) run
   * over analyses left-joined to their operations, so count(*) counts analysis rows, not
   * operations. All other figures are scalar subqueries on the operations table. A null
   * qualification falls under qbrute and a null statut under sbrute. The column order must match
   * QualityDataStats.parser. singleOpt fits because an aggregate with no group by returns exactly
   * one row.
   */
  override def getQualitometerStats(id: Double): Option[QualityDataStats] = {
    db.withConnection { implicit c =>
      SQL"""
              select
            min(qpo.datedebut),
            max(qpo.datedebut),
            (select count(*) from qualitometres_points_operations qpo left join prelevements p on qpo.codequalitometre = p.codequalitometre and qpo.codeoperation = p.codeoperation where qpo.codequalitometre = $id and p.numprelevement is not null),
            count(*),
            (select max(datedebut) from qualitometres_points_operations where statut in (2, 3) and codequalitometre = $id),
            (select max(datedebut) from qualitometres_points_operations where statut = 3 and codequalitometre = $id),
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and (qualification in (0,4) or qualification is null)) qbrute,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and qualification = 3) qincertaine,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and qualification = 2) qincorrecte,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and qualification = 1) qcorrecte,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and (statut in (0,1) or statut is null)) sbrute,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and statut = 2) snv1,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and statut = 3) snv2,
            (select count(*) from qualitometres_points_operations where codequalitometre = $id and statut = 4) sinterpretee
        from chroniques_analyses cha
        left join qualitometres_points_operations qpo on cha.codequalitometre = qpo.codequalitometre and cha.codeoperation = qpo.codeoperation
                                                      where cha.codequalitometre=$id
             """.as(QualityDataStats.parser.singleOpt)
    }
  }

  /**
   * Returns tuples of (parameter code, analyses count, quantified count), with the busiest
   * parameters first and at most nbParameters of them. For example, a parameter with 10 analyses,
   * 4 of them with a remark code outside the listed set, yields (code, 10, 4).
   */
  override def getQuantifications(id : Double, selectedParams : Option[Seq[String]], excludedParams : Option[Seq[String]], nbParameters : Int) : Seq[(String, Int, Int)] = {
    db.withConnection { implicit connection =>
      import anorm.SqlParser.get
      val parser = get[String](1) ~ get[Int](2) ~ get[Int](3)
      // raw SQL fragments inserted with #$ below
      val excluded = excludedParams.map(list => s" and codeparametre not in (${StringUtil.inListStr(list)}) ").getOrElse("")
      val included = selectedParams.map(list => s" and codeparametre in (${StringUtil.inListStr(list)}) ").getOrElse("")

      // Both fragments go into both subqueries, so totals and quantified counts cover the same
      // parameter set. The left join with coalesce gives 0 for parameters that have no quantified
      // analysis.
      SQL"""
             select a.codeparametre, a.total, coalesce(b.quant, 0) from
            (select codeparametre, count(*) total from chroniques_analyses where codequalitometre = $id #$excluded #$included group by codeparametre) a
                left join
        (select codeparametre, count(*) quant from chroniques_analyses where codequalitometre = $id #$excluded #$included and coderemarque not in ('0', '2', '3', '5', '7', '10') group by codeparametre) b
                                                                       on a.codeparametre = b.codeparametre
        order by coalesce(b.quant, 0) desc limit $nbParameters
           """.as(parser.*).map{case a ~ b ~ c => ( a, b, c )}
    }
  }

  /**
   * Lists the operations of qualitometer id that have a matching sample in prelevements, since the
   * where clause drops those without one. Per operation it reports the count of all analyses, the
   * count of validated ones and the distinct lab codes. Support prefers the operation's biological
   * support, while producer prefers the sample's. reflabo tries sample-level lab references first,
   * then sample references, then the sample's own fields. If both fields have at least 5
   * characters, the shorter one wins: "ABCDE" against "ABCDEFG" gives [ABCDE]. array_length is
   * null on a missing aggregate, so those branches fall through. The trailing empty string fills
   * the parser's last column.
   */
  override def getOperationsListSpecific(id: Double): Seq[OperationListSpecific] = {
    db.withConnection { implicit c =>
      SQL"""
            select distinct
            qpo.codeoperation,
            qpo.datedebut,
            b.nb nbAnalysis,
            a.nb nbAnalysisValidated,
            qpo.statut,
            qpo.qualification,
            coalesce(qpo.supportbiologique, p.codesupportprincipal::double precision) as support,
            qpo.codepreleveur,
            c.labos,
            coalesce(p.codeproducteurprincipal::double precision, qpo.codeproducteur) as producteur,
            qpo.codepoint,
            qp.identifiant,
            qp.nom,
            qp.code,
            qp.profdebut,
            qp.proffin,
            case when array_length(pe1.refLaboAgg, 1) >= 0 then pe1.refLaboAgg
                 when array_length(pe2.refAgg, 1) >= 0 then pe2.refAgg
                 when length(p.numlaboprincipal) >= 5 and length(p.referencelaboprincipal) >= 5 and length(p.numlaboprincipal) < length(p.referencelaboprincipal) then array[p.numlaboprincipal]
                 when length(p.numlaboprincipal) >= 5 and length(p.referencelaboprincipal) >= 5 and length(p.numlaboprincipal) > length(p.referencelaboprincipal) then array[p.referencelaboprincipal]
                 when length(p.numlaboprincipal) >= 5 then array[p.numlaboprincipal]
                 when length(p.referencelaboprincipal) >= 5 then array[p.referencelaboprincipal]
                 else array[]::varchar[]
                end reflabo,
            ''
        from qualitometres_points_operations qpo
                 left join (select codeoperation, count(*) nb from chroniques_analyses where codequalitometre = $id and statutmesure in ('2','3') and codequalification in ('1','2','3') group by codeoperation) a on a.codeoperation = qpo.codeoperation
                 left join (select codeoperation, count(*) nb from chroniques_analyses where codequalitometre = $id group by codeoperation) b on b.codeoperation = qpo.codeoperation
                 left join (select codeoperation, array_agg(distinct codelabo::integer) labos from chroniques_analyses where codequalitometre = $id and codelabo notnull group by codeoperation) c on c.codeoperation = qpo.codeoperation
                 left join prelevements p on p.codeoperation = qpo.codeoperation and p.codequalitometre = $id
                 left join ( select codequalitometre, numprelevement, array_agg(referencelabo) refLaboAgg from prelevements_echantillons  where codequalitometre = $id and length(referencelabo) >= 5 group by numprelevement, codequalitometre) pe1 on p.numprelevement = pe1.numprelevement and pe1.codequalitometre = $id
                 left join ( select codequalitometre, numprelevement, array_agg(reference) refAgg from prelevements_echantillons  where codequalitometre = $id and length(reference) >= 5 group by numprelevement, codequalitometre) pe2 on p.numprelevement = pe2.numprelevement and pe2.codequalitometre = $id
                 left join qualitometres_points qp on qp.codequalitometre = $id and qpo.codepoint = qp.codepoint
        where qpo.codequalitometre = $id and p.numprelevement is not null
        """.as(OperationListSpecific.parser.*)
    }
  }

  /**
   * QualityFilterUtil turns the filter into where, join and extra-table fragments, all spliced in
   * raw. otherTables follows the base table, joins follow the fixed joins, and wheres is appended
   * after "1=1", so an empty filter still yields a valid clause. An analysis without its own
   * qualification or status takes the operation's value, cast to varchar.
   */
  override def getControlAnalysisLight(filter: QualityFilter): Seq[ControlAnalysisLight] = {
    db.withConnection { implicit c =>

      val (wheres, joins, otherTables) = QualityFilterUtil.getAnalysisFilters(filter)

      SQL"""
            select
                cha.codequalitometre,
                cha.numanalyse,
                cha.numprelevement,
                cha.codeoperation,
                qpo.datedebut,
                cha.dateanalyse,
                cha.codeparametre,
                cha.codeunite,
                cha.resultat,
                cha.coderemarque,
                qpo.supportbiologique,
                cha.codelieu,
                cha.limitequantification,
                cha.limitedetection,
                cha.seuilsaturation,
                coalesce(cha.codequalification, cast(qpo.qualification as varchar)),
                coalesce(cha.statutmesure, cast(qpo.statut as varchar)),
                cha.codefraction,
                cha.codelabo,
                param.nature,
                param.type,
                cha.jobexecutionid,
                cha.datecreation,
                cha.datemaj,
                cha.loginmaj,
                cha.numechantillon
            from chroniques_analyses cha #$otherTables
                left join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and cha.codeoperation = qpo.codeoperation
                left join analyses_parametres param on cha.codeparametre = param.code
                #$joins
            where 1=1 #$wheres
        """.as(ControlAnalysisLight.parser.*)
    }
  }

  /**
   * Opens a connection only to run getOperationNetworksWC.
   */
  override def getOperationNetworks(qualitoId: Double, operationId: Int): Seq[String] = {
    db.withConnection { implicit c =>
      getOperationNetworksWC(qualitoId, operationId)
    }
  }

  /**
   * Takes the caller's connection so the read can share an open transaction. It returns one code
   * per association row, and an empty Seq when there are none.
   */
  override def getOperationNetworksWC(qualitoId: Double, operationId: Int)(implicit c: java.sql.Connection): Seq[String] = {
    SQL"select codesandrereseau from qualitometres_points_operations_reseaux where codequalitometre = $qualitoId and codeoperation = $operationId".as(scalar[String].*)
  }

  /**
   * Replaces the operation's networks inside one transaction. It first deletes every existing row,
   * then inserts one row per element. The result counts only inserted rows, so an empty networks
   * clears the links and returns 0. A duplicate code is inserted twice unless a constraint rejects
   * it, and in that case the exception rolls back the deletion as well.
   */
  override def setOperationNetworks(qualitoId: Double, operationId: Int, networks: Seq[String]): Int = {
    db.withTransaction { implicit c =>
      SQL"DELETE from qualitometres_points_operations_reseaux where codequalitometre = $qualitoId and codeoperation = $operationId".executeUpdate()
      networks.map(n =>
        SQL"INSERT INTO qualitometres_points_operations_reseaux (codequalitometre, codeoperation, codesandrereseau) values ($qualitoId, $operationId, $n)".executeUpdate()
      ).sum
    }
  }
}
