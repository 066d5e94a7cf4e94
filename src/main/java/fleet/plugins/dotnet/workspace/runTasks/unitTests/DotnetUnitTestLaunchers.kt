/*
 * Runs unit tests through the backend of the task's project root. Each event the backend sends is
 * printed into a channel that serves as the run's stdout. A debug request starts a debugger
 * session whose id goes back to the backend, and the final session status sets the node's exit
 * code. The preprocessor builds the path's project before the run.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import com.jetbrains.rhizomedb.*
import fleet.api.ExitStatus
import fleet.api.exec.ExecApiProcess
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.singleProjectService
import fleet.common.run.api.*
import fleet.kernel.*
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.contentRootOf
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.workspace.runTasks.*
import fleet.plugins.dotnet.workspace.services.*
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.*

/** Has the backend run the tests and writes its events to the run output; the node ends with the session's status. */
class DotnetUnitTestRunTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetUnitTestRunTask>(runTask.payload)
    val root = contentRootOf(workspaceFile(task.path)) ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    // A root without a unit-test service gets the same outside-root panel.
    val unitTests = singleProjectService(UnitTestApi, root) ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
    // Each test name becomes one item, so an empty list sends no items.
    val request = UnitTestLaunchRequest(debug = debug, path = task.path, namespace = "", category = "",
                                        items = task.tests.map(::UnitTestItem).toTypedArray(), list = false,
                                        pathType = task.pathType, groupings = null)
    // The node starts as Running at once, with no Starting step.
    val runNode = change { shared { RunNodeEntity(title = runTask.title, status = RunNodeStatus.Running) } }
    // Unlimited capacity keeps send from suspending the event collector when the reader lags.
    val output = Channel<Blob>(Channel.UNLIMITED)
    pluginScope.launch {
      // Stays Failed unless a SessionFinished event says otherwise, so a stream that ends early
      // exits with code 1.
      var status = RunUnitTestsStatus.Failed
      unitTests.api.runTests(request).collect { event ->
        output.send(Blob("$event\n".encodeToByteArray()))
        when (event) {
          is UnitTestEvent.UnitTestDebugProcessRequest -> {
            val debugger = startDotnetDebugger(runTask.title, root, root.address, DebuggerProcessInfo.Launch(event.launchSettings), pluginScope)
            // Finds the debug session of the new debugger node; its id is sent back through the
            // event's origin.
            val session = checkNotNull(entity(DebugSessionEntity.runNodeAttr, debugger.runNodeEntity))
            event.origin.send(UnitTestDebuggerProcessInfo(session.debugSessionId.uid.id))
          }
          is UnitTestEvent.SessionFinished -> status = event.status
          else -> {}
        }
      }
      // Closing the channel lets readers of the output see its end.
      output.close()
      val exitCode = if (status == RunUnitTestsStatus.Succeeded) 0 else 1
      change { set(runNode, RunNodeEntity.statusAttr, RunNodeStatus.Finished(ExitStatus.Exited(exitCode))) }
    }
    // stderr is a channel closed at once, so it reads as empty.
    return RunOutput(runNode, ExecApiProcess(output, Channel<Blob>().apply { close() }))
  }

  companion object : EntityType<DotnetUnitTestRunTaskLauncher>(::DotnetUnitTestRunTaskLauncher)
}

class DotnetUnitTestRunTaskPreprocessor : Entity(), RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunOutput? =
    buildBeforeRun(runTask, Json.decodeFromJsonElement<DotnetUnitTestRunTask>(runTask.payload).path)

  companion object : EntityType<DotnetUnitTestRunTaskPreprocessor>(::DotnetUnitTestRunTaskPreprocessor)
}
