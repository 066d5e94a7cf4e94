/*
 * Serializable payloads for attaching the debugger to a running .NET process by id, or to a Mono
 * endpoint by host and port, each named by its TYPE.
 */
package fleet.plugins.dotnet.common.features.debugger

import kotlinx.serialization.Serializable

const val dotnetDebuggerId = "dotnet"

@Serializable
data class DotnetProcessAttachTask(val path: String, val processId: Int, val architecture: String) {
  companion object {
    const val TYPE = "dotnet-process-attach"
  }
}

@Serializable
data class MonoProcessAttachTask(val path: String, val host: String, val port: Int) {
  companion object {
    const val TYPE = "mono-process-attach"
  }
}
