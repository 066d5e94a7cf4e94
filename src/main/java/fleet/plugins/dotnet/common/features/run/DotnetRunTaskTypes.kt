/*
 * Serializable payloads of the .NET run tasks, each with the TYPE string that names it, plus the
 * kinds of path a unit-test run can target.
 */
package fleet.plugins.dotnet.common.features.run

import kotlinx.serialization.Serializable

@Serializable
enum class PathType { Project, Directory, File }

@Serializable
data class DotnetProjectRunTask(val projectPath: String, val arguments: List<String> = emptyList()) {
  companion object {
    const val TYPE = "dotnet-project"
  }
}

@Serializable
data class DotnetLaunchSettingsRunTask(val projectPath: String, val profile: String) {
  companion object {
    const val TYPE = "dotnet-launch-settings"
  }
}

@Serializable
data class DotnetUnitTestRunTask(val path: String, val pathType: PathType? = null, val tests: List<String> = emptyList()) {
  companion object {
    const val TYPE = "dotnet-unit-tests"
  }
}

@Serializable
data class DotnetAttachToUnityRunTask(val path: String, val host: String, val port: Int) {
  companion object {
    const val TYPE = "dotnet-attach-to-unity"
  }
}
