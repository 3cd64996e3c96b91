ThisBuild / tlBaseVersion := "0.1"
