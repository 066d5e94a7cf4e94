package fleet.plugins.dotnet.workspace.runTasks.launchSettings

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.run.DotnetLaunchSettingsRunTask
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.workspace.runTasks.buildBeforeRun
import fleet.plugins.dotnet.workspace.runTasks.runDotnetCommand
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/** Runs the project with a profile of its launch settings. */
class DotnetLaunchSettingsLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.payload)
    val arguments = listOf("run", "--project", task.projectPath, "--launch-profile", task.profile)
    return runDotnetCommand(runTask, task.projectPath, arguments, debug, pluginScope)
  }

  companion object : EntityType<DotnetLaunchSettingsLauncher>(::DotnetLaunchSettingsLauncher)
}

class DotnetProjectBuildRunTaskPreprocessor : Entity(), RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunOutput? =
    buildBeforeRun(runTask, Json.decodeFromJsonElement<DotnetProjectRunTask>(runTask.payload).projectPath)

  companion object : EntityType<DotnetProjectBuildRunTaskPreprocessor>(::DotnetProjectBuildRunTaskPreprocessor)
}
