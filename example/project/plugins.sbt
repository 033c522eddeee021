resolvers += Resolver.mavenLocal
addSbtPlugin("tech.raldevik" % "sbt-dtrack-bom-publish" % "0.1.0-SNAPSHOT")
