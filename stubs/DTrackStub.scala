// A stand-in for a Dependency-Track server's REST API, for trying and testing this plugin; it is not
// the real server. It serves only what DTrackApi calls, over HTTPS on localhost, and keeps its
// projects in memory.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpsConfigurator, HttpsServer}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._

import java.io.{File, FileOutputStream}
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.collection.JavaConverters._
import scala.collection.mutable

case class Project(uuid: String, name: String, version: Option[String], parent: Option[String], tags: Set[String], bom: Json)

/**
 * Answers the requests of one server from its in-memory projects; a wrong X-Api-Key gets 401.
 */
class DTrackStub(apiKey: String, port: Int) extends HttpHandler {
  val projects: mutable.Map[String, Project] = mutable.LinkedHashMap.empty
  val server: HttpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
  server.setHttpsConfigurator(new HttpsConfigurator(DTrackStub.sslContext))
  server.createContext("/", this)

  override def handle(exchange: HttpExchange): Unit = {
    val body = exchange.getRequestBody.readAllBytes()
    val (status, answer) = (exchange.getRequestMethod, exchange.getRequestURI.getPath.split("/").toList.drop(1)) match {
      // Any request whose X-Api-Key differs from the configured key gets 401 on every path. The
      // stub has no teams or permissions, whereas Dependency-Track also answers 403 when a valid
      // key lacks the permission a call needs.
      case _ if exchange.getRequestHeaders.getFirst("X-Api-Key") != apiKey => (401, "Unauthorized")
      // Dependency-Track queues an uploaded BOM and processes it after answering with the token.
      // This stub applies the upload to its projects before it answers, so a lookup right after an
      // upload already sees the new version, parent and tags.
      case ("POST", List("api", "v1", "bom")) => upload(multipartParts(exchange, body))
      case ("GET", List("api", "v1", "project", "lookup")) =>
        val query = queryParameters(exchange)
        find(query.getOrElse("name", ""), query.get("version")).fold((404, "Project not found"))(p => (200, projectJson(p).noSpaces))
      case ("POST", List("api", "v1", "project", "batchDelete")) =>
        withProjects(body)(projects --= _)
      case ("GET", List("api", "v1", "project", uuid)) =>
        projects.get(uuid).fold((404, "Project not found"))(p => (200, projectJson(p).noSpaces))
      case ("POST", List("api", "v1", "tag", tag, "project")) =>
        withProjects(body)(_.foreach(uuid => projects(uuid) = projects(uuid).copy(tags = projects(uuid).tags + tag)))
      case ("DELETE", List("api", "v1", "tag", tag, "project")) =>
        withProjects(body)(_.foreach(uuid => projects(uuid) = projects(uuid).copy(tags = projects(uuid).tags - tag)))
      case _ => (404, "Not found")
    }
    println(s"${exchange.getRequestMethod} ${exchange.getRequestURI.getPath} $status")
    val answerBytes = answer.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, answerBytes.length.toLong)
    exchange.getResponseBody.write(answerBytes)
    exchange.close()
  }

  private def find(name: String, version: Option[String]): Option[Project] =
    projects.values.find(p => p.name == name && p.version == version)

  /** projectVersion absent (isLatest=true) means a project with no version. */
  private def upload(parts: Map[String, String]): (Int, String) = {
    val name = parts.getOrElse("projectName", "")
    val version = parts.get("projectVersion")
    val found = find(name, version).orElse(
      if (parts.get("autoCreate").contains("true")) Some(Project(UUID.randomUUID.toString, name, version, None, Set.empty, Json.Null)) else None)
    (found, parts.get("bom").flatMap(parse(_).toOption)) match {
      case (None, _) => (404, "Project not found")
      // Dependency-Track also accepts CycloneDX XML in the bom part, but this stub answers 400 to
      // any bom that is not JSON.
      case (_, None) => (400, "The bom part is not JSON")
      case (Some(project), Some(bom)) =>
        val tags = parts.get("projectTags").toSet[String].flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)
        val uploaded = project.copy(parent = parts.get("parentUUID").orElse(project.parent), tags = project.tags ++ tags, bom = bom)
        projects(uploaded.uuid) = uploaded
        val components = bom.hcursor.downField("components").values.getOrElse(Nil).flatMap(_.hcursor.get[String]("name").toOption)
        println(s"BOM uploaded: project ${uploaded.name}, version ${uploaded.version.getOrElse("(none)")}, " +
          s"parent ${uploaded.parent.getOrElse("(none)")}, tags ${uploaded.tags.mkString(",")}, components ${components.mkString(", ")}")
        (200, Json.obj("token" -> UUID.randomUUID.toString.asJson).noSpaces)
    }
  }

  /** Applies the change to the projects of a JSON array of UUIDs; 404 when any is unknown. */
  private def withProjects(body: Array[Byte])(change: Seq[String] => Unit): (Int, String) =
    parse(new String(body, UTF_8)).toOption.flatMap(_.as[Seq[String]].toOption) match {
      case None => (400, "Expected a JSON array of project UUIDs")
      case Some(uuids) if !uuids.forall(projects.contains) => (404, "Project not found")
      case Some(uuids) => change(uuids); (200, "")
    }

  private def projectJson(project: Project): Json = Json.obj(
    "uuid" -> project.uuid.asJson,
    "name" -> project.name.asJson,
    "version" -> project.version.asJson,
    "parent" -> project.parent.map(uuid => Json.obj("uuid" -> uuid.asJson)).asJson,
    "tags" -> project.tags.map(tag => Json.obj("name" -> tag.asJson)).asJson,
    "versions" -> projects.values.filter(_.name == project.name)
      .map(p => Json.obj("uuid" -> p.uuid.asJson, "version" -> p.version.asJson).dropNullValues).asJson
  ).dropNullValues

  private def queryParameters(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(key, value) => URLDecoder.decode(key, "UTF-8") -> URLDecoder.decode(value, "UTF-8")
    }.toMap

  /** The parts of a multipart/form-data body by name, each read as UTF-8 text. */
  private def multipartParts(exchange: HttpExchange, body: Array[Byte]): Map[String, String] = {
    val boundary = "--" + exchange.getRequestHeaders.getFirst("Content-Type").split("boundary=", 2).last.stripPrefix("\"").stripSuffix("\"")
    new String(body, ISO_8859_1).split(Pattern.quote(boundary)).toList.flatMap(_.split("\r\n\r\n", 2) match {
      case Array(headers, content) => "\\bname=\"([^\"]*)\"".r.findFirstMatchIn(headers)
        .map(_.group(1) -> new String(content.stripSuffix("\r\n").getBytes(ISO_8859_1), UTF_8))
      case _ => None
    }).toMap
  }
}

object DTrackStub {
  val keyStoreFile = new File("stubs/dtrack-stub.p12")
  val password: Array[Char] = "changeit".toCharArray

  lazy val keyStore: KeyStore = KeyStore.getInstance(keyStoreFile, password)

  lazy val sslContext: SSLContext = {
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, password)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    context
  }

  /** Starts a stand-in on localhost; port 0 takes a free one. */
  def start(port: Int, apiKey: String): DTrackStub = {
    val stub = new DTrackStub(apiKey, port)
    stub.server.start()
    stub
  }

  /**
   * Arguments: [port (8443)] [API key (DEPENDENCY_TRACK_API_KEY)]. Also writes a client trust store,
   * the JDK's cacerts plus the stand-in's certificate, and prints the options that use it.
   */
  def main(args: Array[String]): Unit = {
    val port = args.headOption.fold(8443)(_.toInt)
    val apiKey = args.lift(1).orElse(Option(System.getenv("DEPENDENCY_TRACK_API_KEY"))).getOrElse("stub-api-key")
    val cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), password)
    val trustStore = KeyStore.getInstance("PKCS12")
    trustStore.load(null, null)
    cacerts.aliases.asScala.foreach(alias => trustStore.setCertificateEntry(alias, cacerts.getCertificate(alias)))
    trustStore.setCertificateEntry("dtrack-stub", keyStore.getCertificate("dtrack-stub"))
    val trustStoreFile = new File("target/dtrack-stub-truststore.p12").getAbsoluteFile
    Files.createDirectories(trustStoreFile.toPath.getParent)
    val out = new FileOutputStream(trustStoreFile)
    try trustStore.store(out, password) finally out.close()

    start(port, apiKey)
    println(s"Dependency-Track stand-in on https://localhost:$port, API key $apiKey. Client options:")
    println(s"-Djavax.net.ssl.trustStore=$trustStoreFile -Djavax.net.ssl.trustStorePassword=changeit")
  }
}
