/*
 * Synchronizes a daeau quality station (table qualitometres) with its 6aqua counterpart, covering
 * the station's own fields, its network links and its sampling points. Each of the three public
 * methods opens its own Play database transaction, runs Anorm SQL, and returns the summed row
 * counts reported by executeUpdate. The shouldReplace flag switches between two modes: overwriting
 * daeau data with 6aqua values, or only filling in what daeau lacks. The existing station is read
 * through QualitometerDao, while networks and points are read and written with inline SQL.
 */
package dao

import java.sql.Connection
import jakarta.inject.Inject
import anorm._
import anorm.SqlParser.scalar
import dao.itf.SynchroDao
import domain.aqua6bo.{LinkNetwork, SamplingPoint, StationSurfaceWaterMeasure}
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.Point
import org.joda.time.format.DateTimeFormat
import play.api.db.Database

/**
 * Database supplies the transactions, and QualitometerDao loads the station record that the merge
 * in updateQualito starts from.
 */
class AnormSynchroDao @Inject() (database: Database, qualitometerDao: QualitometerDao, qualitometerPointDao: QualitometerPointDao)
  extends SynchroDao {

  /**
    * Synchronize a qualito with it's 6aqua version
    * @param id : daeau qualito id
    * @param newQualito : 6aqua qualito
    * @param shouldReplace : true to override existing information, false to complete them
    * @return number of synchronized elements
    **/
  override def updateQualito(id: Double, newQualito: StationSurfaceWaterMeasure, shouldReplace: Boolean): Int = {
    // withTransaction commits when the block returns and rolls back on any exception, so an
    // unknown id (the get on the loaded station throws) leaves the table untouched.
    database.withTransaction{
      implicit c: Connection =>

        // daeau qualito
        val daeauQualito = qualitometerDao.getWC(id.toInt).get
        val proj = newQualito.projection

        // Merge rule for every field below: in replace mode the 6aqua value wins, even when it is
        // None; otherwise the daeau value is kept and 6aqua only fills gaps. Example: daeau
        // Some("A"), 6aqua Some("B") gives B when replacing and A when completing; daeau None
        // gives B either way.
        val newName = if (shouldReplace) newQualito.nameStation else daeauQualito.name.orElse(newQualito.nameStation)
        // getOrElse is used where the 6aqua value is not an Option, so the result is a plain
        // value; orElse keeps an Option for nullable columns.
        val newStationType = if (shouldReplace) newQualito.`type` else daeauQualito.stationType.getOrElse(newQualito.`type`)
        val newCreationDate = if(shouldReplace) newQualito.beginDate else daeauQualito.creation.getOrElse(newQualito.beginDate)
        // The closing date stays optional and is bound as map(_.toDate), so None writes SQL NULL,
        // whereas the creation date must always exist.
        val newClosingDate = if(shouldReplace) newQualito.endDate else daeauQualito.close.orElse(newQualito.endDate)
        val newX = if(shouldReplace) newQualito.x else daeauQualito.x.getOrElse(newQualito.x)
        val newY = if(shouldReplace) newQualito.y else daeauQualito.y.getOrElse(newQualito.y)
        val newProj = if(shouldReplace) proj else daeauQualito.projection.getOrElse(proj)
        val newComment = if(shouldReplace) newQualito.comment else daeauQualito.comment.orElse(newQualito.comment)
        val finality = if(shouldReplace) newQualito.finality else daeauQualito.finality.orElse(newQualito.finality)
        val location = if(shouldReplace) newQualito.location else daeauQualito.location.getOrElse(newQualito.location)
        // The town code is the code of the 6aqua city, if any.
        val townCode = if(shouldReplace) newQualito.city.map(_.code) else daeauQualito.townCode.orElse(newQualito.city.map(_.code))

        // we update the qualitometer function to the 6aqua parameters
        SQL"""
                UPDATE qualitometres SET
                    nom = $newName,
                    typestation = $newStationType,
                    datecreation = ${newCreationDate.toDate},
                    datefermeture = ${newClosingDate.map(_.toDate)},
                    codecommune = $townCode,
                    adresse = $location,
                    x = $newX,
                    y = $newY,
                    typeprojection = $newProj,
                    commentaires = $newComment,
                    finalite = $finality
                WHERE codequalitometre = $id
            """.executeUpdate()
    }
  }

  override def updateNetworks(id: Double, linkNetworks: Seq[LinkNetwork], shouldReplace: Boolean): Int = {
    database.withTransaction {
      implicit c: Connection =>

        // 6aqua station networks without duplicates
        val distinctLinks = linkNetworks.groupBy(l => l.network + "#" +
          l.beginDate + "#" + l.endDate).map(_._2.head).toSeq

        // Links were deduplicated on a network#begin#end string key, keeping the first of each
        // group; groupBy does not keep input order. Replace mode drops every link of the station.
        // Completing mode drops only links to networks in the 6aqua list, matched by sandre code,
        // so links to other networks survive, and an empty list deletes nothing.
        if(shouldReplace) {
          // deletion of existing networks
          SQL"delete from lien_qualito_reseaux where codequalitometre = $id"
            .executeUpdate()
        } else if(distinctLinks.nonEmpty){
          // deletion of replaced station networks
          val codes = distinctLinks.map(_.network.get.code)

          // Anorm expands the Seq bound to codes into one placeholder per element inside the IN
          // list.
          SQL"delete from lien_qualito_reseaux where codequalitometre = $id and codereseau in (select codereseau from reseaux where codesandre in ($codes))"
            .executeUpdate()
        }

        // Creation of needed newtworks and links
        distinctLinks.map {
          link =>
            // A link without a network makes get throw, which rolls back the whole transaction,
            // including the deletes above.
            val sandreNetwork = link.network.get
            // daeau network corresponding to 6aqua network
            val networkIdOpt = SQL"""
                    select codereseau
                    from reseaux
                    where codesandre = ${sandreNetwork.code}
                """.as(scalar[Int].singleOpt)
            // singleOpt yields None when no daeau network has this sandre code and throws if
            // several do.
            val networkId = networkIdOpt match {
                case Some(nId) => nId
                case _ =>
                  // if the network doesn't exist in daeau we create new network and link
                  val newNetworkId = SQL"select coalesce(max(codereseau), 0) + 1 from reseaux".as(scalar[Int].single)
                  SQL"""
                            insert into reseaux (codereseau, libelle, codesandre)
                            values (
                                $newNetworkId,
                                ${sandreNetwork.name},
                                ${sandreNetwork.code}
                            )
                        """.executeUpdate()
                  // The freshly created network id is reused below, so the link points at the
                  // network inserted in this same transaction.
                  newNetworkId
              }

            // creation of new network link bewteen station and network
            SQL"""
                    insert into lien_qualito_reseaux (codequalitometre, codereseau, datedebut, datefin)
                    values (
                        $id,
                        $networkId,
                        ${link.beginDate.toDate},
                        ${link.endDate.map(_.toDate)}
                    )
                """.executeUpdate()
        }.sum
    }
  }

  /**
    * Synchronize samples points between 6aqua and daeau
    * @param samplePoints : 6aqua sample point
    * @return number of updated elements
    */
  override def updateSamplePoints(id: Double, samplePoints: Seq[SamplingPoint], shouldReplace: Boolean): Int = {
    // The method returns the number of points inserted or updated.
    database.withTransaction {
      implicit c: Connection =>

        // Only replace mode clears the station's points; completing mode keeps them so that the
        // query below can match and update them.
        if(shouldReplace) {
          // deletion of existing sample points
          SQL"delete from qualitometres_points where codequalitometre = $id"
            .executeUpdate()
        }

        // Begin dates are compared as yyyy-MM-dd text against to_char of datedebut, so points
        // match by code and calendar day and time of day is ignored.
        implicit val format = DateTimeFormat.forPattern("yyyy-MM-dd")

        samplePoints.map{ sp =>
          // With no begin date this is None and binds as NULL; in SQL, datedebut = NULL is never
          // true, so such a point never matches and is always inserted.
          val formattedDate: Option[String] = sp.beginDate.map(_.toString(format))

          // we get all dao point matching 6aqua point
          val points: Seq[Point] = SQL"""
                    select *
                    from qualitometres_points
                    where codequalitometre = $id and identifiant = ${sp.code} and left(to_char(datedebut, 'YYYY-MM-DD'), 10) = $formattedDate
                """.as(Point.parser.*)

          // Codepoint numbering is per station: the maximum codepoint of this station plus one, or
          // 1 when it has none.
          if(points.isEmpty){
            // if no point match, we create it
            val newId = SQL"select coalesce(max(codepoint), 0) + 1 from qualitometres_points where codequalitometre = $id"
              .as(scalar[Double].single)
            // The support code is stored as a float and the depths as doubles, converted from the
            // 6aqua values.
            SQL"""
                        insert into qualitometres_points(
                            codequalitometre,
                            codepoint,
                            identifiant,
                            nom,
                            datedebut,
                            datefin,
                            x,
                            y,
                            typeprojection,
                            commentaires,
                            xamont,
                            yamont,
                            xaval,
                            yaval,
                            codesupportdefaut,
                            profdebut,
                            proffin
                        ) values (
                            $id,
                            $newId,
                            ${sp.code},
                            ${sp.LbPointEauxSurf},
                            ${sp.beginDate.map(_.toDate)},
                            ${sp.endDate.map(_.toDate)},
                            ${sp.x},
                            ${sp.y},
                            ${sp.projection},
                            ${sp.comment},
                            ${sp.xUpstream},
                            ${sp.yUpstream},
                            ${sp.xDownstream},
                            ${sp.yDownstream},
                            ${sp.support.map(_.code.toFloat)},
                            ${sp.point.map(_.minDepth.toDouble)},
                            ${sp.point.map(_.maxDepth.toDouble)}
                        )
                    """.executeUpdate()

            // if one point match we update it
          } else {
            // If several rows match, only the first is taken; the WHERE below still narrows the
            // update to its codepoint and begin day.
            val point = points.head

            // Name, dates, coordinates, projection, support and depths keep the daeau value when
            // present, while comments and upstream/downstream coordinates are always taken from
            // 6aqua, None included.
            val newCreationDate = point.startDate.orElse(sp.beginDate)
            val newClosingDate = point.endDate.orElse(sp.endDate)

            // The update filters on the same day comparison as the lookup, so it touches the row
            // that was found, unless its stored start date is changed here.
            SQL"""
                        update qualitometres_points set
                            nom = ${point.name.orElse(sp.LbPointEauxSurf)},
                            datedebut = ${newCreationDate.map(_.toDate)},
                            datefin = ${newClosingDate.map(_.toDate)},
                            x = ${point.x.orElse(sp.x)},
                            y = ${point.y.orElse(sp.y)},
                            typeprojection = ${point.projection.orElse(sp.projection)},
                            commentaires = ${sp.comment},
                            xamont = ${sp.xUpstream},
                            yamont = ${sp.yUpstream},
                            xaval = ${sp.xDownstream},
                            yaval = ${sp.yDownstream},
                            codesupportdefaut = ${point.codeSupport.orElse(sp.support.map(_.code.toFloat))},
                            profdebut = ${point.startDepth.orElse(sp.point.map(_.minDepth.toDouble))},
                            proffin = ${point.endDepth.orElse(sp.point.map(_.maxDepth.toDouble))}
                        where codequalitometre = $id and codepoint = ${point.idPoint} and left(to_char(datedebut, 'YYYY-MM-DD'), 10) = $formattedDate
                 """.executeUpdate()
          }
        }.sum
    }
  }
}
