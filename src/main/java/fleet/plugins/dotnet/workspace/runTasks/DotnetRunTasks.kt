/*
 * Registers the .NET run-task launchers, debug support markers and build preprocessors, each keyed
 * by a run-task type, and offers helpers that either produce an already-finished run panel showing
 * a message or start a debugger worker process. startDotnetDebugger looks up the project's debug
 * service, gets a WebSocket port for a new session id, and waits for the target host. It then
 * builds the worker's environment, picks the worker binary by OS and attach architecture, and
 * launches it through runDotnetProcess. Finally it records a debug session entity tied to the
 * launched run node.
 */
package fleet.plugins.dotnet.workspace.runTasks

import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.isWindows
import fleet.api.exec.ExecApiProcess

import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.singleProjectService
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.topology.Host

import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope

import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.plugins.dotnet.common.getBundledDotnetRuntime
import fleet.plugins.dotnet.common.getLogDirectory
import fleet.plugins.dotnet.common.features.debugger.DotnetProcessAttachTask
import fleet.plugins.dotnet.common.features.debugger.MonoProcessAttachTask
import fleet.plugins.dotnet.common.features.debugger.dotnetDebuggerId
import fleet.plugins.dotnet.common.features.run.DotnetAttachToUnityRunTask
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.workspace.runTasks.debugger.DotnetProcessAttachTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.debugger.MonoProcessAttachTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.launchSettings.DotnetLaunchSettingsLauncher
import fleet.plugins.dotnet.workspace.runTasks.launchSettings.DotnetProjectBuildRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetAttachToUnityRunTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetLaunchSettingsBuildRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.runTasks.project.DotnetProjectRunTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.unitTests.DotnetUnitTestRunTaskLauncher
import fleet.plugins.dotnet.workspace.runTasks.unitTests.DotnetUnitTestRunTaskPreprocessor
import fleet.plugins.dotnet.workspace.services.DotnetDebugApi
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

@Suppress("DEPRECATION")
internal fun ContributionScope.createDotnetLauncher() {
  // Each new(...) creates an entity whose type attribute ties it to the run-task type it serves,
  // so one task type can have a launcher, a preprocessor and debug support registered separately.
  new(DotnetProjectRunTaskLauncher) { it[RunTaskLauncher.typeAttr] = DotnetProjectRunTask.TYPE }
  new(DotnetLaunchSettingsLauncher) { it[RunTaskLauncher.typeAttr] = DotnetLaunchSettingsRunTask.TYPE }
  new(DotnetAttachToUnityRunTaskLauncher) { it[RunTaskLauncher.typeAttr] = DotnetAttachToUnityRunTask.TYPE }

  // Debug support is declared only for project, unit-test and launch-settings tasks; the Unity and
  // process-attach types registered here get a launcher but no DebugSupportEntity.
  new(DebugSupportEntity) { it[DebugSupportEntity.typeAttr] = DotnetProjectRunTask.TYPE }
  new(DebugSupportEntity) { it[DebugSupportEntity.typeAttr] = DotnetUnitTestRunTask.TYPE }
  new(DebugSupportEntity) { it[DebugSupportEntity.typeAttr] = DotnetLaunchSettingsRunTask.TYPE }

  // preprocessors to build projects before running them
  new(DotnetProjectBuildRunTaskPreprocessor) { it[RunTaskPreprocessor.typeAttr] = DotnetProjectRunTask.TYPE }
  new(DotnetLaunchSettingsBuildRunTaskPreprocessor) { it[RunTaskPreprocessor.typeAttr] = DotnetLaunchSettingsRunTask.TYPE }
  // Unit-test tasks get both a launcher and a preprocessor of their own, like the project and
  // launch-settings types above.
  new(DotnetUnitTestRunTaskLauncher) { it[RunTaskLauncher.typeAttr] = DotnetUnitTestRunTask.TYPE }
  new(DotnetUnitTestRunTaskPreprocessor) { it[RunTaskPreprocessor.typeAttr] = DotnetUnitTestRunTask.TYPE }

  new(DotnetProcessAttachTaskLauncher) { it[RunTaskLauncher.typeAttr] = DotnetProcessAttachTask.TYPE }
  new(MonoProcessAttachTaskLauncher) { it[RunTaskLauncher.typeAttr] = MonoProcessAttachTask.TYPE }
}

/**
 * Uses the task's title as the panel title.
 */
suspend fun failedPanel(runTask: RunTask, text: String): RunOutput = failedPanel(runTask.title, text)

suspend fun failedPanelForRunTaskOutsideDotnetDirectory(title: String): RunOutput = failedPanel(title, textForRunTaskOutsideDotnetDirectory())

fun textForRunTaskOutsideDotnetDirectory(): String = "Could not launch run task, probably run task is defined outside dotnet folder"

/**
 * Produces a panel that reports a message without running any process.
 */
suspend fun failedPanel(title: String, text: String): RunOutput {
  // The node is created already in the Finished state with ExitStatus.Other, so it shows as ended
  // the moment it is returned.
  val panel = change {
    shared {
      RunNodeEntity(
        title = title,
        status = RunNodeStatus.Finished(ExitStatus.Other),
      )
    }
  }
  return runOutput(panel, text)
}

suspend fun runOutput(panel: RunNodeEntity, text: String): RunOutput {
  // A buffered channel lets send complete before any reader exists; with a rendezvous channel this
  // send would suspend forever, because readers only attach after RunOutput is returned.
  val stdOut = Channel<Blob>(capacity = Channel.BUFFERED)
  stdOut.send(Blob(text.encodeToByteArray()))
  // Closing after the single send makes readers receive the text and then end-of-stream.
  stdOut.close()
  // Closed at once so stderr reads as an empty stream.
  val stdErr = Channel<Blob>(capacity = Channel.RENDEZVOUS)
  stdErr.close()
  return RunOutput(panel, ExecApiProcess(stdOut, stdErr))
}

internal suspend fun startDotnetDebugger(
  title: String,
  sharedProjectRootEntity: SharedProjectRootEntity,
  workingDir: FileAddress,
  processInfo: DebuggerProcessInfo,
  pluginScope: PluginScope,
): RunOutput {
  // the run option may have been defined outside of a dotnet folder
  val dotnetDebugServer = singleProjectService(DotnetDebugApi, sharedProjectRootEntity) ?: return failedPanelForRunTaskOutsideDotnetDirectory(title)

  // The same id is passed to the port request, the worker's environment, the attach strategy and
  // the debug session entity, which ties them together.
  val sessionId = UID.random()

  val port = dotnetDebugServer.api.getWebSocketPortForWorker(sessionId)

  // Polls for the host for up to 10,000 ms; if it is still missing, error throws
  // IllegalStateException.
  val host = waitForNotNullWithTimeoutOrNull(10_000L) { Host.lookup(workingDir.hostId) }
             ?: error("cannot find exec api for $workingDir")

  val backendDir = getBackendBinDir(host.fs)

  // These variables give the worker the service port and session id to connect back with, plus
  // where to write logs and which log config to read.
  val envs = mapOf(
    "DebuggerServicePort" to port.toString(),
    "FLEET_DEBUGGER_WORKER_DIR" to getLogDirectory(host.fs).child("dotnet.debuggerWorker").joinToString(),
    "FLEET_DEBUGGER_WORKER_LOG_CONF" to backendDir.child("debugger-worker-log.xml").joinToString(),
    "DebuggerSessionId" to sessionId.id,
    "BackendHostId" to  host.hostId.toString()
  )

  // when attaching on Windows, match the worker to the target process architecture; otherwise use AnyCpu
  val workerPlatform = if (host.os.isWindows && processInfo is DebuggerProcessInfo.DotnetAttachInfo)
    DebuggerWorkerPlatform.fromProcessArchitecture(processInfo.platform)
  else
    DebuggerWorkerPlatform.AnyCpu

  // The worker assembly sits in the backend bin directory, named by the chosen platform.
  val debuggerWorkerExePath = backendDir.child(workerPlatform.assemblyName)

  // Attach sessions need a strategy bound to the debug API and this session id; launches use the
  // default setup.
  val debuggerRunNodeSetupStrategy = if (processInfo.isAttach) {
    DotnetDebuggerAttachRunNodeSetupStrategy(
      debugApi = dotnetDebugServer.api,
      sessionId
    )
  } else {
    DefaultRunNodeSetupStrategy
  }

  // On non-Windows hosts the bundled dotnet runtime runs "exec <worker>"; on Windows the worker
  // path is itself the executable and gets no extra arguments.
  val process = runDotnetProcess(
    host = host,
    name = title,
    muxerPath = if (host.os != Os.Windows) { getBundledDotnetRuntime(host).joinToString() } else { debuggerWorkerExePath.joinToString() },
    runAsProcessCommand = if (host.os != Os.Windows) { listOf("exec", debuggerWorkerExePath.joinToString()) } else { emptyList() },
    workingDir = workingDir,
    envs = envs,
    isDebugger = true,
    runNodeSetupStrategy = debuggerRunNodeSetupStrategy,
    pluginScope = pluginScope,
  )

  // Registered only after the process exists, because the entity links to its run node;
  // processInfo is stored as JSON attach info and the session cannot be restarted.
  change {
    shared {
      createDebugSessionEntity(
        runDebugAttachType = dotnetDebuggerId,
        attachInfo = Json.encodeToJsonElement(processInfo),
        runNodeEntity = process.runNodeEntity,
        debugSessionId = DebugSessionId(sessionId),
        restartable = false,
      )
    }
  }

  return process
}
