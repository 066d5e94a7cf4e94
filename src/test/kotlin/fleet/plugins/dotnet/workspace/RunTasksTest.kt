package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.all
import fleet.api.ExitStatus
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.*
import fleet.plugins.dotnet.common.features.debugger.*
import fleet.plugins.dotnet.common.features.run.*
import fleet.plugins.dotnet.workspace.runTasks.*
import fleet.protocol.run.RunTask
import fleet.standin.StandInHost
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RunTasksTest {
  /**
   * Encodes the task with the serializer for its reified type, so T must be serializable. Every
   * RunTask built here carries the name "task", and debug selects a debug run instead of a plain
   * one.
   */
  private suspend inline fun <reified T> StandInHost.run(type: String, task: T, debug: Boolean = false) =
    runTask(RunTask(type, "task", Json.encodeToJsonElement(task)), debug)

  /**
   * Each call writes a new sample solution into a fresh temp dir and blocks until exactly one
   * backend provider is linked. The returned path therefore points at a project whose backend is
   * already up, and calling it twice in one test would wait on a second provider count.
   */
  private suspend fun StandInHost.project(name: String) = sampleSolution().resolve(name).path.also { until { linkedProviders().size == 1 } }

  /**
   * Polls until the node's status is Finished and returns its exit status. A node that never
   * finishes is caught only by hostTest's 30-second timeout.
   */
  private suspend fun finished(node: RunNodeEntity) = eventually { (node.status as? RunNodeStatus.Finished)?.exitStatus }

  @Test
  fun `run tasks build, then run, and output and exit status reach the run node, unless the build fails or the task is outside`() = hostTest { host ->
    val project = host.project("App/App.csproj")
    // Extra arguments follow the project path on the echoed command line, as in "--project <path>
    // --fast".
    val run = host.run(DotnetProjectRunTask.TYPE, DotnetProjectRunTask(project, listOf("--fast")))
    // The launch-settings task names its profile, and the profile appears as "--launch-profile
    // Dev" in the output.
    val profile = host.run(DotnetLaunchSettingsRunTask.TYPE, DotnetLaunchSettingsRunTask(project, "Dev"))
    assertEquals(listOf("dotnet run --project $project --fast\n", "dotnet run --project $project --launch-profile Dev\n"), listOf(run.output, profile.output))
    // Every "App" in the path becomes "Gone", so a path ending in App/App.csproj ends in
    // Gone/Gone.csproj, a file that was never written.
    val missing = project.replace("App", "Gone")
    val failed = host.run(DotnetProjectRunTask.TYPE, DotnetProjectRunTask(missing))
    // Only the build line and its error reach the output; no run line follows a failed build.
    assertEquals("dotnet build $missing\nerror: file not found: $missing\n", failed.output)
    // A bare temp dir holds no project and is not a content root, so the task lies outside any
    // .NET directory.
    val outside = host.run(DotnetUnitTestRunTask.TYPE, DotnetUnitTestRunTask(tempDir().path))
    assertEquals(textForRunTaskOutsideDotnetDirectory(), outside.output)
    // A failed build and an outside task both end as Other; only the successful run exits with
    // code 0.
    assertEquals(listOf(ExitStatus.Exited(0), ExitStatus.Other, ExitStatus.Other), listOf(run, failed, outside).map { finished(it) })
  }

  @Test
  fun `debug and attach sessions start the worker with its session id, on the process's platform on Windows only`() = hostTest { host ->
    val project = host.project("App/App.csproj")
    val node = host.run(DotnetProjectRunTask.TYPE, DotnetProjectRunTask(project), debug = true)
    // At this point the debug run has made the only session; the attach tasks below add one
    // session each.
    val session = DebugSessionEntity.all().single()
    assertSame(node, session[DebugSessionEntity.runNodeAttr])
    // The worker name and the session's uid id both appear in the node's output line.
    assertEquals("Debugger worker DebuggerWorker.AnyCpu.exe connected for session ${session.debugSessionId.uid.id}\n", node.output)
    assertEquals(ExitStatus.Exited(0), finished(host.run(DotnetProcessAttachTask.TYPE, DotnetProcessAttachTask(project, 42, "x64"))))
    // "ARM64" still maps to Arm64, and an architecture that is not known, such as "mips", falls
    // back to AnyCpu.
    assertEquals(listOf(DebuggerWorkerPlatform.X64, DebuggerWorkerPlatform.Arm64, DebuggerWorkerPlatform.AnyCpu),
                 listOf("x64", "ARM64", "mips").map(DebuggerWorkerPlatform::fromProcessArchitecture))
    host.run(MonoProcessAttachTask.TYPE, MonoProcessAttachTask(project, "localhost", 55555))
    host.run(DotnetAttachToUnityRunTask.TYPE, DotnetAttachToUnityRunTask(project, "localhost", 56000))
    // drop(1) skips the debug-run session. A process attach stores processId and the Mono and
    // Unity attaches store port; printing the JSON number gives e.g. "42".
    assertEquals(listOf("42", "55555", "56000"), DebugSessionEntity.all().drop(1).map {
      it[DebugSessionEntity.attachInfoAttr].jsonObject.let { info -> (info["processId"] ?: info["port"]).toString() }
    })
  }

  @Test
  fun `a unit-test task runs the named tests, answers a debug request on its channel, and ends with the session's status`() = hostTest { host ->
    val tests = host.project("Tests/Tests.csproj")
    // PathType.Project with the name list ["Adds"] limits the run to the Adds test.
    val node = host.run(DotnetUnitTestRunTask.TYPE, DotnetUnitTestRunTask(tests, PathType.Project, listOf("Adds")))
    assertEquals(ExitStatus.Exited(0), finished(node))
    // The events are written to the output as their string forms, so the checks match on fragments
    // of those texts.
    assertTrue("NodeChanged(id=1, itemStatus=Passed" in node.output && "SessionFinished(status=Succeeded" in node.output)
    assertFalse("Subtracts" in node.output)
    // Without a filter both tests run, and in debug mode the run emits a debug process request
    // before finishing.
    val debugged = host.run(DotnetUnitTestRunTask.TYPE, DotnetUnitTestRunTask(tests), debug = true)
    assertTrue("UnitTestDebugProcessRequest" in debugged.output && "2 of 2 tests passed" in debugged.output)
    // The filtered, non-debug run made no session, so the single session comes from answering the
    // debug request.
    assertEquals(1, DebugSessionEntity.all().size)
  }
}
