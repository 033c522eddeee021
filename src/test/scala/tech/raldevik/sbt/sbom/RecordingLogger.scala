package tech.raldevik.sbt.sbom

import sbt.{Level, Logger}

import scala.collection.mutable.ListBuffer

/**
 * An sbt Logger that keeps each message with its level, for the tests to read.
 */
class RecordingLogger extends Logger {
  val messages: ListBuffer[(Level.Value, String)] = ListBuffer.empty

  override def trace(t: => Throwable): Unit = ()
  override def success(message: => String): Unit = ()
  override def log(level: Level.Value, message: => String): Unit = messages += ((level, message))
}
