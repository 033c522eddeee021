package tech.raldevik.sbt.sbom

import org.junit.Assert.assertEquals
import org.junit.Test

class DTrackApiTest {

  @Test def parentProjectUUIDMatchesNamesCaseInsensitively(): Unit = {
    assertEquals(Some("5a62ff20-1813-4876-9cb8-8638e10f1610"), DTrackApi.parentProjectUUID("Dev"))
    assertEquals(Some("7e449656-5695-401f-8732-021c48af1eb8"), DTrackApi.parentProjectUUID("MASTER"))
    assertEquals(None, DTrackApi.parentProjectUUID("ppt/dev"))
    assertEquals(None, DTrackApi.parentProjectUUID("feature-x"))
  }
}
