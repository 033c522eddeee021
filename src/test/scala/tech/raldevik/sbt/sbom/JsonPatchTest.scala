/*
 * Checks JsonPatch.addComponent on a temporary file. In a JSON BOM the application component is
 * appended after the existing one and the other fields stay, while an XML BOM is kept byte for
 * byte and a warning is logged.
 */
package tech.raldevik.sbt.sbom

import io.circe.Json
import io.circe.parser.parse
import org.junit.Assert.{assertArrayEquals, assertEquals}
import org.junit.Test
import sbt.Level

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

class JsonPatchTest {
  /**
   * Passed implicitly to addComponent; its messages build up across both calls in the test.
   */
  implicit val log: RecordingLogger = new RecordingLogger

  @Test def addComponentAppendsTheModuleAndLeavesNonJsonUntouched(): Unit = {
    val bomFile = Files.createTempFile("bom", ".json")
    bomFile.toFile.deleteOnExit()
    Files.write(bomFile, """{"bomFormat": "CycloneDX", "specVersion": "1.6", "components": [{"type": "library", "name": "circe-core"}]}""".getBytes(UTF_8))
    JsonPatch.addComponent("example", bomFile.toFile)
    val expected = Json.obj(
      "bomFormat" -> Json.fromString("CycloneDX"),
      "specVersion" -> Json.fromString("1.6"),
      "components" -> Json.arr(
        Json.obj("type" -> Json.fromString("library"), "name" -> Json.fromString("circe-core")),
        Json.obj("type" -> Json.fromString("application"), "name" -> Json.fromString("example"))))
    assertEquals(Right(expected), parse(new String(Files.readAllBytes(bomFile), UTF_8)))

    val xmlBom = "<bom xmlns=\"http://cyclonedx.org/schema/bom/1.6\"/>".getBytes(UTF_8)
    Files.write(bomFile, xmlBom)
    JsonPatch.addComponent("example", bomFile.toFile)
    assertArrayEquals(xmlBom, Files.readAllBytes(bomFile))
    // Only the last message is checked because the first call's info message is also recorded.
    assertEquals(Level.Warn, log.messages.last._1)
  }
}
