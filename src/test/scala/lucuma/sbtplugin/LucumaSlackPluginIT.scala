/*
 * Integration tests that drive one long-running sbt shell against a temporary copy of the example
 * build, checking the files and messages the Slack-notify tasks produce. start copies the build
 * files, launches sbt through the launcher jar, and has a daemon thread echo every output line and
 * append it to a shared buffer. run writes commands to sbt's stdin and returns only the output
 * that follows them. All tests share that shell and its session, so most begin with "session
 * clear" to drop settings an earlier test changed with set. stop sends exit and waits for the
 * process to end.
 */
package lucuma.sbtplugin

import java.io.PrintWriter
import java.nio.file.{Files, Path, Paths, StandardOpenOption}

import org.junit.Assert.*
import org.junit.{AfterClass, BeforeClass, Test}

import scala.io.Source

/**
 * Runs the plugin's jobs in one sbt shell, on a copy of example/ that loads the
 * packaged jar as example/project/plugins.sbt does.
 */
object LucumaSlackPluginIT {
  private val dir      = Files.createTempDirectory("lucuma-slack")
  private val example  = dir.resolve("example")
  /**
   * StringBuffer is synchronized, because the reader thread appends while the test thread reads
   * it.
   */
  private val out      = new StringBuffer
  private var sbt: Process = _
  private var in: PrintWriter = _
  /**
   * Numbers the marker commands, so output from an earlier marker can never end a later wait.
   */
  private var marks    = 0

  val slack = example.resolve(".github/workflows/ci-failure-slack.yml")
  val ci    = example.resolve(".github/workflows/ci.yml")

  @BeforeClass def start(): Unit = {
    for (f <- Seq("build.sbt", "project/build.properties", "project/plugins.sbt")) {
      Files.createDirectories(example.resolve(f).getParent)
      Files.copy(Paths.get("example", f), example.resolve(f))
    }
    // Links target into the temporary directory so the copied build finds the project's target
    // directory at the same relative place.
    Files.createSymbolicLink(dir.resolve("target"), Paths.get("target").toAbsolutePath)
    val java = Paths.get(sys.props("java.home"), "bin", "java").toString
    sbt = new ProcessBuilder(java, "-jar", sys.props("sbt.launch"))
      .directory(example.toFile)
      .redirectErrorStream(true)
      .start()
    in = new PrintWriter(sbt.getOutputStream, true)
    val reader = new Thread(() => Source.fromInputStream(sbt.getInputStream).getLines().foreach { l =>
      println(l)
      out.append(l).append('\n')
    })
    // Daemon, so the reading thread cannot keep the JVM alive after sbt exits.
    reader.setDaemon(true)
    reader.start()
  }

  @AfterClass def stop(): Unit = {
    in.println("exit")
    sbt.waitFor()
  }

  /** Runs shell commands in turn and returns what they printed. */
  def run(commands: String*): String = {
    // Records the buffer length first, so the result holds only this call's output.
    val from = out.length
    marks += 1
    (commands :+ s"help mark$marks").foreach(in.println)
    val deadline = System.currentTimeMillis + 15 * 60 * 1000
    while (!out.substring(from).contains(s"'mark$marks'")) {
      // Fails instead of waiting forever if sbt died or 15 minutes passed without the marker.
      assertTrue("sbt ended or hung", sbt.isAlive && System.currentTimeMillis < deadline)
      Thread.sleep(100)
    }
    out.substring(from)
  }

  def read(p: Path): String = new String(Files.readAllBytes(p), "UTF-8")
}

class LucumaSlackPluginIT {
  import LucumaSlackPluginIT.*

  @Test def generateWritesTheSettings(): Unit = {
    run("session clear", "lucumaSlackNotifyGenerate")
    val defaults = read(slack)
    assertTrue(defaults.contains("workflows: [Continuous Integration]"))
    assertTrue(defaults.contains("branches: [main]"))
    assertTrue(defaults.contains("GPP_SLACK_WEBHOOK_URL: ${{ secrets.GPP_SLACK_WEBHOOK_URL }}"))

    run(
      """set ThisBuild / lucumaSlackNotifyWorkflows := Seq("Build", "Release")""",
      """set ThisBuild / lucumaSlackNotifyBranch := "develop"""",
      """set ThisBuild / lucumaSlackWebhookSecret := "OPS_HOOK"""",
      "lucumaSlackNotifyGenerate"
    )
    val custom = read(slack)
    assertTrue(custom.contains("workflows: [Build, Release]"))
    assertTrue(custom.contains("branches: [develop]"))
    assertTrue(custom.contains("OPS_HOOK: ${{ secrets.OPS_HOOK }}"))
    assertFalse(custom.contains("GPP_SLACK_WEBHOOK_URL"))
  }

  @Test def failedJobsAreJoinedWithCommaSpace(): Unit = {
    run("session clear", "lucumaSlackNotifyGenerate")
    // The "Collect failed jobs" pipeline, with `gh` answering three job names.
    val pipeline = read(slack).linesIterator
      .dropWhile(!_.contains("set -uo pipefail"))
      .takeWhile(!_.contains("GITHUB_OUTPUT"))
      .mkString("\n")
      .replaceAll("""\$\{\{[^}]*}}""", "x")
    // The gh stub prints a, "b, 1" and c, so the expected result shows that a name which itself
    // holds a comma-space passes through unchanged.
    val bash = new ProcessBuilder("bash", "-c", s"""gh() { printf 'a\\nb, 1\\nc\\n'; }\n$pipeline\necho "$$jobs"""").start()
    assertEquals("a, b, 1, c", Source.fromInputStream(bash.getInputStream).mkString.trim)
  }

  @Test def checkFailsUnlessTheFileMatches(): Unit = {
    run("session clear")
    Files.deleteIfExists(slack)
    assertTrue(run("lucumaSlackNotifyCheck").contains("ci-failure-slack.yml is missing; run lucumaSlackNotifyGenerate"))
    assertFalse(run("lucumaSlackNotifyGenerate", "lucumaSlackNotifyCheck").contains("[error]"))
    // Appending a line makes the file differ from the generated content.
    Files.write(slack, "# edited\n".getBytes, StandardOpenOption.APPEND)
    assertTrue(run("lucumaSlackNotifyCheck").contains("ci-failure-slack.yml is out of date"))
    assertTrue(
      run("set ThisBuild / lucumaSlackNotify := false", "lucumaSlackNotifyCheck")
        .contains("ci-failure-slack.yml exists but lucumaSlackNotify is false")
    )
  }

  @Test def generateDeletesTheFileWhenDisabled(): Unit = {
    run("session clear", "lucumaSlackNotifyGenerate")
    assertTrue(Files.exists(slack))
    run("set ThisBuild / lucumaSlackNotify := false", "lucumaSlackNotifyGenerate")
    assertFalse(Files.exists(slack))
  }

  @Test def ciHeaderStepRunsTheCheckWhileEnabled(): Unit = {
    // Declared as def so that each call reads ci.yml again after regeneration.
    def headerStep = read(ci).linesIterator.dropWhile(!_.contains("Check headers and formatting")).find(_.trim.startsWith("run:")).get
    run("session clear", "githubWorkflowGenerate")
    assertTrue(headerStep.endsWith(" lucumaSlackNotifyCheck"))
    run("set ThisBuild / lucumaSlackNotify := false", "githubWorkflowGenerate")
    assertFalse(headerStep.contains("lucumaSlackNotifyCheck"))
  }

  @Test def prePrAliasesRegenerate(): Unit = {
    val printed = run("alias prePR", "alias tlPrePrBotHook").linesIterator.toList
    for (alias <- Seq("prePR", "tlPrePrBotHook"))
      // The alias name is passed as the assertion message, so a failure shows which alias lacks
      // the trailing generate step.
      assertTrue(alias, printed.exists(l => l.contains(s"$alias = ") && l.endsWith("; lucumaSlackNotifyGenerate")))
  }
}
