/*
 * Tests DTrackApi against an in-process HTTPS stub of the Dependency-Track API, covering
 * parent-project mapping, uploads, lookups, tag changes, version pruning and a refused key. All
 * tests share one stub and one BOM file from the companion object, and the stub's projects are
 * never reset. So each test uses its own project name and does not depend on the order in which
 * the tests run.
 */
package tech.raldevik.sbt.sbom

import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test
import stubs.{DTrackStub, Project}

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

object DTrackApiTest {
  val apiKey = "test-api-key"
  /**
   * Port 0 lets the server pick a free port. Being lazy, the stub starts on first use, then serves
   * every test and is never stopped.
   */
  lazy val stub: DTrackStub = DTrackStub.start(0, apiKey)
  lazy val host = s"localhost:${stub.server.getAddress.getPort}"

  lazy val bomFile: File = {
    val file = Files.createTempFile("bom", ".json")
    file.toFile.deleteOnExit()
    Files.write(file, """{"bomFormat": "CycloneDX", "components": [{"type": "application", "name": "example"}]}""".getBytes(UTF_8))
    file.toFile
  }
}

class DTrackApiTest {
  import DTrackApiTest._

  /**
   * Indexes the versions of one project name by version, so None is the versionless project. It
   * reads the stub's map directly rather than going through DTrackApi.
   */
  private def projects(name: String): Map[Option[String], Project] =
    stub.projects.values.filter(_.name == name).map(p => p.version -> p).toMap

  /**
   * The result of publishBom is ignored here: a failed upload shows up as a NoSuchElementException
   * from the map lookup of the expected version.
   */
  private def upload(name: String, version: Option[String], tags: Set[String] = Set.empty): String = {
    DTrackApi.publishBom(host, apiKey, name, version, None, tags, bomFile)
    projects(name)(version).uuid
  }

  @Test def parentProjectUUIDMatchesNamesCaseInsensitively(): Unit = {
    assertEquals(Some("5a62ff20-1813-4876-9cb8-8638e10f1610"), DTrackApi.parentProjectUUID("Dev"))
    assertEquals(Some("7e449656-5695-401f-8732-021c48af1eb8"), DTrackApi.parentProjectUUID("MASTER"))
    assertEquals(None, DTrackApi.parentProjectUUID("ppt/dev"))
    assertEquals(None, DTrackApi.parentProjectUUID("feature-x"))
  }

  @Test def uploadsUnderTheEnvironmentsParentProject(): Unit = {
    assertEquals(Right(()), DTrackApi.publishBomToParentProject(host, apiKey, "upload", "Dev", Set("team"), bomFile))
    assertEquals(Right(()), DTrackApi.publishBomToParentProject(host, apiKey, "upload", "master", Set.empty, bomFile))
    assertEquals(Right(()), DTrackApi.publishBomToParentProject(host, apiKey, "upload", "ppt/dev", Set.empty, bomFile))
    assertEquals(Right(()), DTrackApi.publishBom(host, apiKey, "upload", "feature-x", Set.empty, bomFile))
    val uploaded = projects("upload")
    // Four uploads give three versions: "Dev" is stored as "dev", "master" as the versionless
    // project, and "ppt/dev" adds no version of its own.
    assertEquals(Set(Some("dev"), None, Some("feature-x")), uploaded.keySet)
    assertEquals((DTrackApi.parentProjectUUID("dev"), Set("team")), (uploaded(Some("dev")).parent, uploaded(Some("dev")).tags))
    assertEquals(DTrackApi.parentProjectUUID("master"), uploaded(None).parent)
    assertEquals(None, uploaded(Some("feature-x")).parent)
  }

  @Test def looksUpProjectsTheirTagsAndVersions(): Unit = {
    val latest = upload("lookup", None, Set("a", "b"))
    val dev = upload("lookup", Some("dev"))
    assertEquals(Right(dev), DTrackApi.getProjectUuid(host, apiKey, "lookup", Some("dev")))
    assertEquals(Right(latest), DTrackApi.getProjectUuid(host, apiKey, "lookup", None))
    assertEquals(Right(Set("a", "b")), DTrackApi.getProjectTags(host, apiKey, latest))
    assertEquals(Right(Map(latest -> None, dev -> Some("dev"))), DTrackApi.getProjectVersions(host, apiKey, "lookup"))
    assertTrue(DTrackApi.getProjectUuid(host, apiKey, "lookup", Some("prod")).isLeft)
    assertTrue(DTrackApi.getProjectVersions(host, apiKey, "missing").isLeft)
  }

  @Test def setsTagsThenClearsThemFromEveryVersion(): Unit = {
    val latest = upload("tags", None)
    val dev = upload("tags", Some("dev"))
    assertEquals(Right(()), DTrackApi.setTags(host, apiKey, "tags", Some("dev"), Set("x", "y")))
    assertEquals(Right(()), DTrackApi.setTags(host, apiKey, latest, Set("x")))
    // Both calls add tags. The dev version, tagged by name and version, gets x and y, and the
    // versionless one, tagged by UUID, gets only x.
    assertEquals((Set("x"), Set("x", "y")), (stub.projects(latest).tags, stub.projects(dev).tags))
    assertEquals(Right(()), DTrackApi.clearTagsByName(host, apiKey, "tags", Set("x", "y")))
    assertEquals((Set.empty, Set.empty), (stub.projects(latest).tags, stub.projects(dev).tags))
  }

  @Test def prunesAllButTheNewestUntaggedVersions(): Unit = {
    upload("prune", None)
    Seq("1.9", "1.10", "1.2", "1.1").foreach(version => upload("prune", Some(version)))
    upload("prune", Some("1.0"), Set("release"))
    assertEquals(Right(()), DTrackApi.clearProjectVersions(host, apiKey, "prune", 2))
    // With keep 2, the versionless project and the tagged 1.0 survive, and of the untagged
    // versions only 1.10 and 1.9 remain. So versions are compared by number segments: as strings,
    // 1.9 and 1.2 would rank above 1.10.
    assertEquals(Set(None, Some("1.10"), Some("1.9"), Some("1.0")), projects("prune").keySet)

    upload("prune", Some("dev"))
    // A version that is not numeric, here dev, makes pruning throw IllegalArgumentException
    // instead of returning a Left.
    assertThrows(classOf[IllegalArgumentException], () => DTrackApi.clearProjectVersions(host, apiKey, "prune", 2))
  }

  @Test def aWrongApiKeyGivesLeft(): Unit = {
    assertTrue(DTrackApi.publishBom(host, "wrong-key", "denied", Some("dev"), None, Set.empty, bomFile).isLeft)
    assertTrue(projects("denied").isEmpty)
  }
}
