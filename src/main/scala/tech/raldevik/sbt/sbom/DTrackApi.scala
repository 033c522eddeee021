/*
 * Wraps a BOM server's REST API in blocking calls that each return Either, with the error message
 * on the Left. Every request goes through one shared logging sync backend and reads its body with
 * asStringOrFail, so both transport exceptions and non-2xx statuses are caught by Try and become a
 * Left string. Publishing maps an environment name to a project version and a parent UUID, then
 * posts a multipart BOM upload. Lookups read the JSON replies with circe cursors. Composite
 * operations such as setTags, clearTagsByName and clearProjectVersions chain a lookup with changes
 * and stop at the first Left.
 */
package tech.raldevik.sbt.sbom

import io.circe.Json
import io.circe.parser.parse
import sttp.client4._
import sttp.client4.logging.slf4j.Slf4jLoggingBackend
import sttp.model.MediaType

import java.io.File
import scala.util.Try

object DTrackApi {

  /**
   * Shared by every request in this object and built once, when the object is first used; nothing
   * here closes it.
   */
  private val backend: WebSocketSyncBackend = Slf4jLoggingBackend(DefaultSyncBackend())

  /** The body as a String; a non-2xx response throws. */
  private val asStringOrFail: ResponseAs[String] = asString.getRight

  /**
   * Matching ignores case because the name is lower-cased first. The listed ppt/ names and any
   * unknown name all give None, which callers treat as having no parent project.
   */
  def parentProjectUUID(environmentName: String): Option[String] =
    environmentName.toLowerCase match {
      case "dev" => Some("5a62ff20-1813-4876-9cb8-8638e10f1610")
      case "master" => Some("7e449656-5695-401f-8732-021c48af1eb8")
      case "stable" => Some("b48c5120-6675-4c05-8e68-86dffd68324b")
      case "africa_stable" => Some("a95c69e0-89e0-4375-acf5-f98165ca70e6")
      case "jakarta_stable" => Some("776e8de1-90f6-4d01-b2e6-81f2599b4f66")
      case "sandbox" => Some("f953a213-b94b-46f1-b780-f2d999262555")
      case "africa_sandbox" => Some("1017f2e1-8eaa-470e-afc2-b8ec0bf3a451")
      case "jakarta_sandbox" => Some("572bafde-3ff8-423b-9d86-4ba2070345f2")
      case "pre-prod" => Some("866174db-a7aa-4e54-a056-f77a8be14e5b")
      case "prod" => Some("59799a25-9760-460a-abb1-4cc6cabe0438")
      case "africa_prod" => Some("06ef07df-f05e-48bb-901b-5e20690ab641")
      case "jakarta_prod" => Some("a18944bb-4ee5-43c4-9242-e0ad1ead5ca5")
      case "ppt/dev" => None
      case "ppt/stable" => None
      case "ppt/africa_stable" => None
      case "ppt/prod" => None
      case "ppt/africa_prod" => None
      case "ppt/mumbai_prod" => None
      case "ppt/singapore_prod" => None
      case _ => None
    }

  /**
   * Uploads only when the environment has a parent UUID. Otherwise it prints a notice and still
   * returns Right, so an unknown environment is not treated as an error.
   */
  def publishBomToParentProject(host: String, apiKey: String, projectName: String, environmentName: String, tags: Set[String] = Set.empty, bomFile: File): Either[String, Unit] =
    parentProjectUUID(environmentName) match {
      case parentProjectUUID @ Some(_) =>
        // The version is the lower-cased environment name, so "DEV" is sent as version "dev". The
        // one exception is master, which gets no version and is sent as isLatest instead.
        val projectVersion = environmentName.toLowerCase match {
          case "master" => None
          case environmentName => Some(environmentName)
        }
        publishBom(host, apiKey, projectName, projectVersion, parentProjectUUID, tags, bomFile)
      case None =>
        println(s"BOM was not uploaded for environment: $environmentName. Unable to find parent project UUID.")
        Right(())
    }

  /**
   * Unlike publishBomToParentProject, this overload uploads even when no parent UUID is found; the
   * request simply has no parentUUID part.
   */
  def publishBom(host: String, apiKey: String, projectName: String, environmentName: String, tags: Set[String] = Set.empty, bomFile: File): Either[String, Unit] = {
    val projectVersion = environmentName.toLowerCase match {
      case "master" => None
      case environmentName => Some(environmentName)
    }
    publishBom(host, apiKey, projectName, projectVersion, parentProjectUUID(environmentName), tags, bomFile)
  }

  /**
   * Builds each multipart part as an Option and flattens the list, so any optional field that is
   * absent is left out of the request.
   */
  def publishBom(host: String, apiKey: String, projectName: String, projectVersion: Option[String], parentProjectUUID: Option[String], tags: Set[String], bomFile: File): Either[String, Unit] = {
    val bodyParts = List(
      Some(multipart("projectName", projectName)),
      Some(projectVersion match {
        case Some(projectVersion) => multipart("projectVersion", projectVersion)
        // Without a version, the upload carries isLatest=true in place of a projectVersion part.
        case None => multipart("isLatest", "true")
      }),
      Some(multipart("autoCreate", "true")),
      parentProjectUUID.map(uuid => multipart("parentUUID", uuid)),
      if (tags.nonEmpty) Some(multipart("projectTags", tags.mkString(","))) else None,
      Some(multipartFile("bom", bomFile))
    ).flatten

    // A send failure or a non-2xx status becomes a Left with the exception message. On success the
    // response body is discarded.
    Try(
      basicRequest
        .post(uri"https://$host/api/v1/bom")
        .header("X-Api-Key", apiKey)
        .multipartBody(bodyParts)
        .response(asStringOrFail)
        .send(backend)
    ).toEither.left.map(_.getMessage).map { _ => () }
  }

  /**
   * Looks up one project by name and optional version, and returns the uuid field of the JSON
   * reply.
   */
  def getProjectUuid(host: String, apiKey: String, projectName: String, projectVersion: Option[String]): Either[String, String] = {
    val lookupUri = projectVersion match {
      // The uri interpolator encodes projectName and projectVersion as query values.
      case None => uri"https://$host/api/v1/project/lookup?name=$projectName"
      case Some(projectVersion) => uri"https://$host/api/v1/project/lookup?name=$projectName&version=$projectVersion"
    }

    // Each step short-circuits, so a failed request, an unparsable body or a missing uuid field
    // ends the chain with that step's message.
    for {
      response <- Try {
        basicRequest
          .get(lookupUri)
          .header("X-Api-Key", apiKey)
          .response(asStringOrFail)
          .send(backend)
      }.toEither.left.map(_.getMessage)
      bodyJson <- parse(response.body).left.map(_.message)
      projectUuid <- bodyJson.hcursor
        .downField("uuid")
        .as[String].left.map(_.message)
    } yield
      projectUuid
  }

  /**
   * Fetches one project by UUID and collects the name of each element of its tags array into a
   * Set, so duplicate names collapse into one.
   */
  def getProjectTags(host: String, apiKey: String, projectUuid: String): Either[String, Set[String]] = {
    for {
      response <- Try {
        basicRequest
          .get(uri"https://$host/api/v1/project/$projectUuid")
          .header("X-Api-Key", apiKey)
          .response(asStringOrFail)
          .send(backend)
      }.toEither.left.map(_.getMessage)
      bodyJson <- parse(response.body).left.map(_.message)
      tags <- bodyJson.hcursor
        .downField("tags")
        .success.flatMap(_.values)
        .toRight("Unable to find 'tags' field.")
      // Once the accumulator is a Left, the for-comprehension skips decoding the later tags, so
      // the first decoding error is the one returned.
      tags <- tags.foldLeft(Right(Set.empty): Either[String, Set[String]]) {
        case (prevTags, tagJson) =>
          for {
            prevTags <- prevTags
            name <- tagJson.hcursor
              .downField("name")
              .as[String].left.map(_.message)
          } yield prevTags + name
      }
    } yield
      tags
  }

  /**
   * Maps each version entry's uuid to its version, using None when the entry has no version field.
   * Any other decoding error fails the whole call.
   */
  def getProjectVersions(host: String, apiKey: String, projectName: String): Either[String, Map[String, Option[String]]] = {
    val lookupUri = uri"https://$host/api/v1/project/lookup?name=$projectName"

    for {
      response <- Try {
        basicRequest
          .get(lookupUri)
          .header("X-Api-Key", apiKey)
          .response(asStringOrFail)
          .send(backend)
      }.toEither.left.map(_.getMessage)
      bodyJson <- parse(response.body).left.map(_.message)
      versions <- bodyJson.hcursor
        .downField("versions")
        .success.flatMap(_.values)
        .toRight("Unable to find 'versions' field.")
      uuids <- versions.foldLeft(Right(Map.empty[String, Option[String]]): Either[String, Map[String, Option[String]]]) {
        case (prevResult, versionJson) =>
          for {
            prevUuids <- prevResult
            uuid <- versionJson.hcursor
              .downField("uuid")
              .as[String].left.map(_.message)
            version <- versionJson.hcursor
              .downField("version")
              .as[String] match {
                // Only a missing version field maps to None. A version that is present but not a
                // string still gives a Left.
                case Left(error) if error.reason == io.circe.DecodingFailure.Reason.MissingField => Right(None)
                case Left(error) => Left(error.message)
                case Right(version) => Right(Some(version))
              }
          } yield prevUuids.updated(uuid, version)
      }
    } yield
      uuids
  }

  /**
   * Resolves the project UUID first; if that lookup fails, no tags are applied.
   */
  def setTags(host: String, apiKey: String, projectName: String, projectVersion: Option[String], tags: Set[String]): Either[String, Unit] = {
    for {
      projectUuid <- getProjectUuid(host, apiKey, projectName, projectVersion)
      _ <- setTags(host, apiKey, projectUuid, tags)
    } yield
      ()
  }

  /**
   * Sends one POST per tag, each with a JSON array holding only this project UUID, such as
   * ["abc"]. After the first failure the remaining tags are skipped, but tags already applied stay
   * in place. An empty tag set sends nothing and returns Right.
   */
  def setTags(host: String, apiKey: String, projectUuid: String, tags: Set[String]): Either[String, Unit] = {
    val requestBody: String = Json.fromValues(Seq(projectUuid).map(Json.fromString)).noSpaces

    tags.foldLeft(Right(()): Either[String, Unit]) {
      case (prevResult, tag) =>
        for {
          _ <- prevResult
          response <- Try {
            basicRequest
              .post(uri"https://$host/api/v1/tag/$tag/project")
              .header("X-Api-Key", apiKey)
              .body(requestBody)
              .contentType(MediaType.ApplicationJson)
              .response(asStringOrFail)
              .send(backend)
          }.toEither.left.map(_.getMessage)
        } yield
          ()
    }
  }

  /**
   * Removes the given tags from every version UUID that getProjectVersions reports for this name.
   */
  def clearTagsByName(host: String, apiKey: String, projectName: String, tags: Set[String]): Either[String, Unit] = {
    for {
      projectVersions <- getProjectVersions(host, apiKey, projectName)
      _ <- clearTagsByUuids(host, apiKey, projectVersions.keySet, tags)
    } yield
      ()
  }

  /**
   * Uses the same per-tag loop as setTags, but sends DELETE and puts all the given UUIDs in one
   * array body.
   */
  def clearTagsByUuids(host: String, apiKey: String, projectUuids: Set[String], tags: Set[String]): Either[String, Unit] = {
    val requestBody: String = Json.fromValues(projectUuids.map(Json.fromString)).noSpaces

    tags.foldLeft(Right(()): Either[String, Unit]) {
      case (prevResult, tag) =>
        for {
          _ <- prevResult
          response <- Try {
            basicRequest
              .delete(uri"https://$host/api/v1/tag/$tag/project")
              .header("X-Api-Key", apiKey)
              .body(requestBody)
              .contentType(MediaType.ApplicationJson)
              .response(asStringOrFail)
              .send(backend)
          }.toEither.left.map(_.getMessage)
        } yield
          ()
    }
  }

  /**
   * Keeps the newest leaveNumberOfVersions untagged versions and batch-deletes the other untagged
   * ones. Tagged versions and entries without a version are never deleted.
   */
  def clearProjectVersions(host: String, apiKey: String, projectName: String, leaveNumberOfVersions: Int): Either[String, Unit] = {
    // A version must be exactly two dot-separated integers. For example, "1.10" sorts as (1,10),
    // above "1.9" as (1,9). Any other format, such as "dev" or "1.2.3", throws an
    // IllegalArgumentException out of this method during sorting.
    val versionOrdering = Ordering.by((versionStr: String) => {
      versionStr.split("\\.") match {
        case Array(v1, v2) => (v1.toInt, v2.toInt)
        case _ => throw new IllegalArgumentException(s"Unsupported version format: $versionStr")
      }
    })

    // Untagged versions, newest first; all but the first leaveNumberOfVersions get deleted
    for {
      projectVersions <- getProjectVersions(host, apiKey, projectName)
      // Versions are sorted newest first and then filtered by tags, so only untagged versions
      // count toward the number kept. For example, with 5 untagged versions and 2 kept, drop
      // spares the 2 newest and the 3 oldest UUIDs are deleted.
      projectUuids = projectVersions
        .view
        .filter(_._2.isDefined)
        .toSeq
        .map(v => (v._1, v._2.getOrElse(throw new IllegalStateException())))
        .sorted(versionOrdering.on[(String, String)](_._2).reverse)
        .filter {
          case (projectUuid, _) =>
            // Each sorted version costs one extra GET. A failed tag lookup throws rather than
            // returning a Left.
            getProjectTags(host, apiKey, projectUuid) match {
              case Left(_) => throw new Exception(s"Unable to get tags for project uuid: $projectUuid")
              case Right(tags) => tags.isEmpty
            }
        }
        .drop(leaveNumberOfVersions)
        .map(_._1).toSet
      _ <- deleteProjectsByUuid(host, apiKey, projectUuids)
    } yield
      ()
  }

  /**
   * An empty set returns Right without sending any request. Otherwise all the UUIDs go in one POST
   * as a JSON array.
   */
  def deleteProjectsByUuid(host: String, apiKey: String, projectUuids: Set[String]): Either[String, Unit] = {
    if (projectUuids.nonEmpty) {
      val requestBody: String = Json.fromValues(projectUuids.map(Json.fromString)).noSpaces
      for {
        response <- Try {
          basicRequest
            .post(uri"https://$host/api/v1/project/batchDelete")
            .header("X-Api-Key", apiKey)
            .body(requestBody)
            .contentType(MediaType.ApplicationJson)
            .response(asStringOrFail)
            .send(backend)
        }.toEither.left.map(_.getMessage)
      } yield
        ()
    } else
      Right(())
  }
}
