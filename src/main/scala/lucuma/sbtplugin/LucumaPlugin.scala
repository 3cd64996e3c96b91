package lucuma.sbtplugin

import org.typelevel.sbt.TypelevelPlugin
import sbt.*

/**
 * The base of the lucuma plugins: brings in sbt-typelevel, whose settings the
 * other lucuma plugins adjust, and orders them after it.
 */
object LucumaPlugin extends AutoPlugin {
  override def requires: Plugins = TypelevelPlugin
  override def trigger = allRequirements
}
