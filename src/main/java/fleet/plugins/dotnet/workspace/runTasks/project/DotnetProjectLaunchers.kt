/*
 * Launches project run tasks through dotnet run, attaches to Unity through the Mono debugger
 * endpoint, and builds a launch-settings project before it runs.
 */
package fleet.plugins.dotnet.workspace.runTasks.project

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.run.*
import fleet.plugins.dotnet.workspace.runTasks.*
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.*
import kotlinx.serialization.json.*

class DotnetProjectRunTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetProjectRunTask>(runTask.payload)
    // Task arguments follow the fixed ones: App/App.csproj with [--urls, x] runs dotnet run
    // --project App/App.csproj --urls x.
    return runDotnetCommand(runTask, task.projectPath, listOf("run", "--project", task.projectPath) + task.arguments, debug, pluginScope)
  }

  companion object : EntityType<DotnetProjectRunTaskLauncher>(::DotnetProjectRunTaskLauncher)
}

class DotnetAttachToUnityRunTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetAttachToUnityRunTask>(runTask.payload)
    // A Unity attach reuses the Mono attach info with the task's host and port, and ignores the
    // debug flag.
    return attachDotnetDebugger(runTask, task.path, DebuggerProcessInfo.MonoAttachInfo(task.host, task.port), pluginScope)
  }

  companion object : EntityType<DotnetAttachToUnityRunTaskLauncher>(::DotnetAttachToUnityRunTaskLauncher)
}

class DotnetLaunchSettingsBuildRunTaskPreprocessor : Entity(), RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunOutput? =
    buildBeforeRun(runTask, Json.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.payload).projectPath)

  companion object : EntityType<DotnetLaunchSettingsBuildRunTaskPreprocessor>(::DotnetLaunchSettingsBuildRunTaskPreprocessor)
}
