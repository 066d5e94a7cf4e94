/*
 * Describes how to start a process (executable, working directory, arguments, environment
 * variables) as one kotlinx-serializable value.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class ProcessLaunchSettings(
  val exePath: String,
  val workingDirectory: String,
  val arguments: Array<String>,
  val environmentVariables: Map<String, String>
)
