name := "example"
version := "0.1.0"
scalaVersion := "2.12.20"
libraryDependencies += "io.circe" %% "circe-parser" % "0.14.15"

enablePlugins(DTrackBomPublishSbtPlugin)
dTrackProjectTags := Set("example")

publishTo := Some(Resolver.file("example-repo", target.value / "repo"))
