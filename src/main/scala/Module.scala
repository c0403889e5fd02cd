import com.google.inject.AbstractModule
import dao.AnormSynchroDao
import dao.QualitySpecific.{AnormQualitySpecificDao, QualitySpecificDao}
import dao.itf.SynchroDao
import fr.aquasys.daeau.quality.itf.{AnormQualitometerDao, QualitometerDao}

/**
 * Bindings of the DAOs to their implementations, loaded by Play at start
 */
class Module extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[SynchroDao]).to(classOf[AnormSynchroDao])
    bind(classOf[QualitySpecificDao]).to(classOf[AnormQualitySpecificDao])
    bind(classOf[QualitometerDao]).to(classOf[AnormQualitometerDao])
  }
}
