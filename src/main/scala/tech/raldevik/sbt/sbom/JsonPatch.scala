package tech.raldevik.sbt.sbom

import io.circe.Json
import io.circe.parser.parse
import sbt.Logger

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

/**
 * Edits of a CycloneDX JSON BOM file, made in place.
 */
object JsonPatch {

  /**
   * Appends {"type": "application", "name": componentName} to the top-level "components" array,
   * making the array when the BOM has none. A file that is not a JSON object is left untouched and
   * the reason is logged as a warning.
   */
  def addComponent(componentName: String, bomFile: File)(implicit log: Logger): Unit = {
    val component = Json.obj("type" -> Json.fromString("application"), "name" -> Json.fromString(componentName))
    val patchedBom = for {
      bomJson <- parse(new String(Files.readAllBytes(bomFile.toPath), UTF_8)).left.map(_.message)
      bomObject <- bomJson.asObject.toRight("not a JSON object")
      components = bomObject("components").flatMap(_.asArray).getOrElse(Vector.empty)
    } yield
      Json.fromJsonObject(bomObject.add("components", Json.fromValues(components :+ component)))

    patchedBom match {
      case Left(error) =>
        log.warn(s"Component $componentName was not added to $bomFile: $error")
      case Right(bomJson) =>
        Files.write(bomFile.toPath, bomJson.spaces2.getBytes(UTF_8))
        log.info(s"Component $componentName added to $bomFile")
    }
  }
}
