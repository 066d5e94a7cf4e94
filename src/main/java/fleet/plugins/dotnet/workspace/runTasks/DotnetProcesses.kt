/*
 * Starts .NET processes for run tasks, giving each run a shared run node that moves from Starting
 * to Running to Finished while a plugin-scope coroutine follows the process. Tasks inside a
 * project root either run the dotnet CLI directly or go to the debugger with launch or attach
 * info; tasks outside any root get a failure panel instead. A setup strategy decides when a node
 * counts as running, and the build step before a run returns a panel only when the build fails.
 */
package fleet.plugins.dotnet.workspace.runTasks

import fleet.api.FileAddress
import fleet.common.currentWorkspaceOrDie
import fleet.common.run.api.*
import fleet.common.topology.*
import fleet.kernel.*
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.api.DotnetBuildApi
import fleet.plugins.dotnet.common.contentRootOf
import fleet.plugins.dotnet.workspace.services.*
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

@Serializable
internal sealed class DebuggerProcessInfo {
  /**
   * Every variant except Launch is an attach.
   */
  open val isAttach: Boolean get() = true

  @Serializable
  data class DotnetAttachInfo(val processId: Int, val platform: String) : DebuggerProcessInfo()

  @Serializable
  data class MonoAttachInfo(val host: String, val port: Int) : DebuggerProcessInfo()

  @Serializable
  data class Launch(val launchSettings: ProcessLaunchSettings) : DebuggerProcessInfo() {
    override val isAttach: Boolean get() = false
  }
}

internal enum class DebuggerWorkerPlatform(val assemblyName: String) {
  AnyCpu("DebuggerWorker.AnyCpu.exe"),
  X86("DebuggerWorker.x86.exe"),
  X64("DebuggerWorker.x64.exe"),
  Arm64("DebuggerWorker.arm64.exe");

  companion object {
    /**
     * Matches names ignoring case and never picks AnyCpu by name: "x64" gives X64, "ARM64" gives
     * Arm64, and "anycpu" or any unknown name falls back to AnyCpu.
     */
    fun fromProcessArchitecture(architecture: String): DebuggerWorkerPlatform =
      entries.firstOrNull { it != AnyCpu && it.name.equals(architecture, ignoreCase = true) } ?: AnyCpu
  }
}

internal interface RunNodeSetupStrategy {
  suspend fun setUp(runNode: RunNodeEntity)
}

internal object DefaultRunNodeSetupStrategy : RunNodeSetupStrategy {
  override suspend fun setUp(runNode: RunNodeEntity) {
    change { set(runNode, RunNodeEntity.statusAttr, RunNodeStatus.Running) }
  }
}

/** An attach session runs once its debugger worker has connected to the backend. */
internal class DotnetDebuggerAttachRunNodeSetupStrategy(private val debugApi: DotnetDebugApi, private val sessionId: UID) : RunNodeSetupStrategy {
  override suspend fun setUp(runNode: RunNodeEntity) {
    // Marking the node Running waits until the worker of this session has connected.
    debugApi.waitForWorker(sessionId)
    DefaultRunNodeSetupStrategy.setUp(runNode)
  }
}

/** Starts the process on the host under a new run node, which shows its exit status when it ends. */
internal suspend fun runDotnetProcess(
  host: Host,
  name: String,
  muxerPath: String,
  runAsProcessCommand: List<String>,
  workingDir: FileAddress,
  envs: Map<String, String>,
  isDebugger: Boolean,
  runNodeSetupStrategy: RunNodeSetupStrategy,
  pluginScope: PluginScope,
): RunOutput {
  // The debugger variant gets a suffixed title, for example "Web (debugger)".
  val runNode = change { shared { RunNodeEntity(title = if (isDebugger) "$name (debugger)" else name, status = RunNodeStatus.Starting) } }
  val process = host.exec(listOf(muxerPath) + runAsProcessCommand, workingDir.path, envs)
  // Launched in the plugin scope, so the caller gets the output at once while the node's later
  // states are set in the background.
  pluginScope.launch {
    runNodeSetupStrategy.setUp(runNode)
    val exitStatus = process.exitStatus.await()
    // Finished carries the exit status and is set only after setUp has returned.
    change { set(runNode, RunNodeEntity.statusAttr, RunNodeStatus.Finished(exitStatus)) }
  }
  return RunOutput(runNode, process)
}

internal fun workspaceFile(path: String) = FileAddress(currentWorkspaceOrDie().workspaceHostId, path)

/** Runs the dotnet CLI on the host's PATH with the arguments in the project's folder, under the debugger when asked. */
internal suspend fun runDotnetCommand(runTask: RunTask, projectPath: String, arguments: List<String>, debug: Boolean,
                                      pluginScope: PluginScope): RunOutput {
  val project = workspaceFile(projectPath)
  val root = contentRootOf(project) ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
  // The working folder is the project file's parent, for example App for App/App.csproj, on the
  // project's host.
  val workingDir = FileAddress(project.hostId, File(projectPath).parent)
  if (debug) {
    // Under the debugger, the same dotnet arguments are launched with no extra environment.
    val launchSettings = ProcessLaunchSettings("dotnet", workingDir.path, arguments.toTypedArray(), emptyMap())
    return startDotnetDebugger(runTask.title, root, workingDir, DebuggerProcessInfo.Launch(launchSettings), pluginScope)
  }
  val host = checkNotNull(Host.lookup(project.hostId))
  return runDotnetProcess(host, runTask.title, "dotnet", arguments, workingDir, emptyMap(), false, DefaultRunNodeSetupStrategy, pluginScope)
}

internal suspend fun attachDotnetDebugger(runTask: RunTask, path: String, processInfo: DebuggerProcessInfo, pluginScope: PluginScope): RunOutput {
  val root = contentRootOf(workspaceFile(path)) ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)
  // Attach sessions work in the root's folder.
  return startDotnetDebugger(runTask.title, root, root.address, processInfo, pluginScope)
}

/** Builds the project of a task inside a .NET folder; a failed build gives the panel that replaces the run. */
internal suspend fun buildBeforeRun(runTask: RunTask, projectPath: String): RunOutput? {
  val project = workspaceFile(projectPath)
  // Tasks outside any project root skip the build.
  if (contentRootOf(project) == null) return null
  // Builds with the first matching build provider; a null result from this method lets the run go
  // on.
  val result = each(DotnetBuildApi).matches().first().api.build(project)
  return if (result.succeeded) null else failedPanel(runTask, result.output)
}
