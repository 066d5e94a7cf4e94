package fleet.plugins.dotnet.workspace.runTasks.project

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.run.DotnetAttachToUnityRunTask
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.runTasks.attachDotnetDebugger
import fleet.plugins.dotnet.workspace.runTasks.buildBeforeRun
import fleet.plugins.dotnet.workspace.runTasks.runDotnetCommand
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class DotnetProjectRunTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetProjectRunTask>(runTask.payload)
    return runDotnetCommand(runTask, task.projectPath, listOf("run", "--project", task.projectPath) + task.arguments, debug, pluginScope)
  }

  companion object : EntityType<DotnetProjectRunTaskLauncher>(::DotnetProjectRunTaskLauncher)
}

class DotnetAttachToUnityRunTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetAttachToUnityRunTask>(runTask.payload)
    return attachDotnetDebugger(runTask, task.path, DebuggerProcessInfo.MonoAttachInfo(task.host, task.port), pluginScope)
  }

  companion object : EntityType<DotnetAttachToUnityRunTaskLauncher>(::DotnetAttachToUnityRunTaskLauncher)
}

class DotnetLaunchSettingsBuildRunTaskPreprocessor : Entity(), RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunOutput? =
    buildBeforeRun(runTask, Json.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.payload).projectPath)

  companion object : EntityType<DotnetLaunchSettingsBuildRunTaskPreprocessor>(::DotnetLaunchSettingsBuildRunTaskPreprocessor)
}
