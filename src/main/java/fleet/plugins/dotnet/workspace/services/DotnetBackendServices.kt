package fleet.plugins.dotnet.workspace.services

import fleet.common.topology.ApiKey
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

data class DotnetCli(val path: String)

data class MsBuildDescriptor(val path: String, val name: String, val version: String)

interface DotnetRuntimeApi {
  /** Emits once at once, then again whenever the installed runtimes change. */
  fun subscribeChanges(): Flow<Unit>

  suspend fun discoverDotnetCli(): List<DotnetCli>

  suspend fun getActiveDotnetCli(): DotnetCli?

  suspend fun discoverMsBuilds(): List<MsBuildDescriptor>

  suspend fun getActiveMsBuild(): MsBuildDescriptor?

  companion object : ApiKey<DotnetRuntimeApi>
}

data class SolutionConfigurationAndPlatform(val configuration: SolutionConfiguration, val platform: SolutionConfiguration)

interface SolutionConfigurationAndPlatformApi {
  fun subscribe(): Flow<SolutionConfigurationAndPlatform>

  suspend fun setConfigurationAndPlatform(configuration: String, platform: String)

  companion object : ApiKey<SolutionConfigurationAndPlatformApi>
}

interface DotnetDebugApi {
  /** A port on this machine where the debugger worker of the session connects. */
  suspend fun getWebSocketPortForWorker(sessionId: UID): Int

  suspend fun waitForWorker(sessionId: UID)

  companion object : ApiKey<DotnetDebugApi>
}

internal interface UnitTestApi {
  /** The files in which the backend finds tests, again whenever that changes. */
  fun subscribeTestFiles(): Flow<List<String>>

  fun runTests(request: UnitTestLaunchRequest): Flow<UnitTestEvent>

  companion object : ApiKey<UnitTestApi>
}

@Serializable
data class UnitTestItem(val name: String)

@Serializable
enum class UnitTestItemStatus { Pending, Running, Passed, Failed }

@Serializable
enum class OutputMessageType { Standard, Error }

@Serializable
enum class RunUnitTestsStatus { Succeeded, Failed }

/** The debug session that the front end started for a unit-test debug request. */
@Serializable
data class UnitTestDebuggerProcessInfo(val debugSessionId: String)
