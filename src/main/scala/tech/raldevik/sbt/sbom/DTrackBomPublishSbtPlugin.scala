/*
 * Publishes a project's BOM to a remote server as part of sbt publish. Global settings read the
 * host, API key, project name and environment from environment variables. The projectSettings run
 * dTrackPublishBom after the regular publish task. That task builds the BOM with makeBom and
 * passes it to addComponent with the project's name. It uploads only when an environment is known,
 * and handleResult turns the outcome into a log line or an exception, depending on the host.
 */
package tech.raldevik.sbt.sbom

import com.github.sbt.sbom.BomSbtPlugin
import com.github.sbt.sbom.BomSbtPlugin.autoImport.makeBom
import sbt.Keys.streams
import sbt.{AutoPlugin, Def, Logger, PluginTrigger, Setting, settingKey, taskKey, toTaskSequential}
import tech.raldevik.sbt.sbom.DTrackApi.publishBomToParentProject
import tech.raldevik.sbt.sbom.JsonPatch.addComponent

object DTrackBomPublishSbtPlugin extends AutoPlugin {
  val dependencyTrackHostnameDefault: String = "localhost"

  object autoImport {
    val dTrackPublishBom = taskKey[Unit]("Publish BOM")

    val dTrackSetTags = taskKey[Unit]("Set tags for a project (deprecated)")

    val dTrackClearTags = taskKey[Unit]("Clear tags for a project (deprecated)")

    val dTrackHostname = settingKey[String]("Dependency track hostname")
    val dTrackApiKey = settingKey[String]("Dependency track api key")
    val dTrackProjectName = settingKey[String]("Dependency track project name")
    val dTrackProjectEnvironment = settingKey[Option[String]]("Project environment (parent project UUID will be calculated from it)")
    val dTrackProjectTags = settingKey[Set[String]]("Project Tags")

  }

  import autoImport._

  /**
   * Requiring BomSbtPlugin brings in makeBom, whose output file dTrackPublishBom reads.
   */
  override def requires: BomSbtPlugin.type = BomSbtPlugin

  /**
   * With noTrigger the plugin applies only to projects that enable it explicitly.
   */
  override def trigger: PluginTrigger = noTrigger

  override lazy val globalSettings: Seq[Setting[_]] = Seq[Def.Setting[_]](
    dTrackHostname := Option(System.getenv("DEPENDENCY_TRACK_HOST")).getOrElse(dependencyTrackHostnameDefault),
    dTrackApiKey := Option(System.getenv("DEPENDENCY_TRACK_API_KEY")).getOrElse("<EMPTY KEY>"),
    dTrackProjectName := Option(System.getenv("CI_PROJECT_NAME")).getOrElse(""),
    dTrackProjectEnvironment := Option(System.getenv("CI_COMMIT_BRANCH")),
    dTrackProjectTags := Set.empty,
  )

  override lazy val projectSettings: Seq[Setting[_]] = Seq[Def.Setting[_]](
    dTrackPublishBom := {
      val projectTags = dTrackProjectTags.value
      val projectName = dTrackProjectName.value
      val apiKey = dTrackApiKey.value
      val hostname = dTrackHostname.value
      val environmentBranch: Option[String] = dTrackProjectEnvironment.value

      val componentName: String = sbt.Keys.name.value
      val sbomFile: java.io.File = makeBom.value
      implicit val log: Logger = streams.value.log

      addComponent(componentName, sbomFile)

      // A missing environment still counts as success: with CI_COMMIT_BRANCH unset this gives None
      // and Right(()), so "Upload BOM: success." is logged after the skip message.
      val result: Either[String, Unit] = environmentBranch match {
        case None =>
          log.info("BOM was not uploaded. Unable to get environment name.")
          Right(())
        case Some(environmentName) =>
          // "scala" is added to the configured tags, so an empty set uploads with that single tag.
          publishBomToParentProject(hostname, apiKey, projectName, environmentName, projectTags + "scala", sbomFile)
      }
      handleResult(log, hostname, "Upload BOM", result)

      ()
    },

    dTrackSetTags := {
      // Only runs dTrackPublishBom.
      dTrackPublishBom.value
      ()
    },

    dTrackClearTags := {
      val hostname = dTrackHostname.value
      implicit val log: Logger = streams.value.log
      // No request is made; the fixed Right only logs "Clear tags: success."
      val result: Either[String, Unit] = Right(())
      handleResult(log, hostname, "Clear tags", result)
    },

    sbt.Keys.publish := {
      // Inside its own definition sbt.Keys.publish refers to the previous publish, so artifacts
      // are published first and the BOM upload runs only after that succeeds.
      sbt.Def.sequential(
        sbt.Keys.publish,
        dTrackPublishBom
      ).value
      ()
    },
  )

  // Failures against the default host are only logged; otherwise they fail the task
  def handleResult(log: Logger, host: String, operation: String, result: Either[String, Unit]): Unit = {
    result match {
      case Left(error) =>
        // For example, Left("timeout") with host "localhost" just logs "timeout", while any other
        // host throws and fails the task.
        if (host == dependencyTrackHostnameDefault) {
          log.info(error)
        } else {
          throw new Exception(error)
        }
      case Right(_) => log.info(s"$operation: success.")
    }
  }
}
