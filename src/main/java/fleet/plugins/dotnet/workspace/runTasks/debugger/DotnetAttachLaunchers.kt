/*
 * Launchers, stored as entities, that turn attach payloads into debugger sessions: a .NET process
 * attaches by id and architecture, and a Mono target by host and port.
 */
package fleet.plugins.dotnet.workspace.runTasks.debugger

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.debugger.*
import fleet.plugins.dotnet.workspace.runTasks.*
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.*
import kotlinx.serialization.json.*

class DotnetProcessAttachTaskLauncher : Entity(), RunTaskLauncher {
  // The debug flag plays no part; attaching always goes through the debugger.
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<DotnetProcessAttachTask>(runTask.payload)
    // The architecture string passes through as the platform of the attach info.
    return attachDotnetDebugger(runTask, task.path, DebuggerProcessInfo.DotnetAttachInfo(task.processId, task.architecture), pluginScope)
  }

  companion object : EntityType<DotnetProcessAttachTaskLauncher>(::DotnetProcessAttachTaskLauncher)
}

class MonoProcessAttachTaskLauncher : Entity(), RunTaskLauncher {
  override suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput {
    val task = Json.decodeFromJsonElement<MonoProcessAttachTask>(runTask.payload)
    // Gets the outside-root panel when the path lies in no project root.
    return attachDotnetDebugger(runTask, task.path, DebuggerProcessInfo.MonoAttachInfo(task.host, task.port), pluginScope)
  }

  companion object : EntityType<MonoProcessAttachTaskLauncher>(::MonoProcessAttachTaskLauncher)
}
