addSbtPlugin("org.typelevel" % "sbt-typelevel" % "0.8.6")
// sbt-typelevel's cross-project plugins want sbt-scalajs 0.6 and sbt-scala-native 0.3, which only a
// repository off Maven Central has; these served versions take their place.
addSbtPlugin("org.scala-js" % "sbt-scalajs" % "1.20.2")
addSbtPlugin("org.scala-native" % "sbt-scala-native" % "0.5.10")

// This project's plugin, as `mvn package` leaves it.
Compile / unmanagedJars += Attributed.blank(baseDirectory.value / "../../target/sbtplugin_2.12_1.0-0.1.0-SNAPSHOT.jar")
