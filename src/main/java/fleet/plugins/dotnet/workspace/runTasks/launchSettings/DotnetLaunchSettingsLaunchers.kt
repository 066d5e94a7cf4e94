/*
 * Runs a launch-settings profile through dotnet run, and builds a project before its run task
 * starts.
 */
package fleet.plugins.dotnet.workspace.runTasks.launchSettings

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.run.*
import fleet.plugins.dotnet.workspace.runTasks.*
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.*
import kotlinx.serialization.json.*

class DotnetLaunchSettingsLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetLaunchSettingsRunTask>(runTask.payload)
    val arguments = listOf("run", "--project", task.projectPath, "--launch-profile", task.profile)
    return runDotnetCommand(runTask, task.projectPath, arguments, debug, pluginScope)
  }

  companion object : EntityType<DotnetLaunchSettingsLauncher>(::DotnetLaunchSettingsLauncher)
}

class DotnetProjectBuildRunTaskPreprocessor : Entity(), RunTaskPreprocessor {
  /**
   * Reads the payload as a project run task; a null result lets the run proceed, while a failed
   * build replaces the run with the panel.
   */
  override suspend fun preprocess(runTask: RunTask): RunOutput? =
    buildBeforeRun(runTask, Json.decodeFromJsonElement<DotnetProjectRunTask>(runTask.payload).projectPath)

  companion object : EntityType<DotnetProjectBuildRunTaskPreprocessor>(::DotnetProjectBuildRunTaskPreprocessor)
}
