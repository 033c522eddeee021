/*
 * Checks handleResult: for host "localhost" a Left is only logged at info level, and a Right logs
 * the step's success. Against any other host, a Left throws with its text as the exception
 * message.
 */
package tech.raldevik.sbt.sbom

import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test
import sbt.Level

class DTrackBomPublishSbtPluginTest {

  @Test def handleResultLogsFailuresAgainstTheDefaultHostAndThrowsAgainstOthers(): Unit = {
    val log = new RecordingLogger
    DTrackBomPublishSbtPlugin.handleResult(log, "localhost", "Upload BOM", Left("connection refused"))
    DTrackBomPublishSbtPlugin.handleResult(log, "dtrack.example.com", "Upload BOM", Right(()))
    assertEquals(List(Level.Info -> "connection refused", Level.Info -> "Upload BOM: success."), log.messages.toList)

    val error = assertThrows(classOf[Exception], () =>
      DTrackBomPublishSbtPlugin.handleResult(log, "dtrack.example.com", "Upload BOM", Left("401 Unauthorized")))
    assertEquals("401 Unauthorized", error.getMessage)
  }
}
