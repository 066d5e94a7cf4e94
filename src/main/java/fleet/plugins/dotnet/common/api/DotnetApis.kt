/*
 * Declares the service contracts of the .NET plugin, each found through the ApiKey on its
 * companion. It also declares the plain values they pass: build results, per-document code-insight
 * states, project target frameworks and the Unity solution marker.
 */
package fleet.plugins.dotnet.common.api

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.common.topology.*
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

interface ActiveSolutionApi {
  suspend fun setActiveSolution(file: FileAddress)

  companion object : ApiKey<ActiveSolutionApi>
}

/**
 * succeeded reports whether the build passed; output carries the text the build printed either
 * way.
 */
data class DotnetBuildResult(val succeeded: Boolean, val output: String)

interface DotnetBuildApi {
  suspend fun build(project: FileAddress): DotnetBuildResult

  companion object : ApiKey<DotnetBuildApi>
}

interface ReSharperSettingsApi {
  companion object : ApiKey<ReSharperSettingsApi>
}

interface DotnetBackendControllerApi {
  fun subscribeToDotnetBackendException(): Flow<String>

  companion object : ApiKey<DotnetBackendControllerApi>
}

data class FleetDotnetProjectDescriptor(val projectFilePath: String)

data class DotnetProjectId(val descriptor: FleetDotnetProjectDescriptor)

/**
 * A document opened with code insight names the projects it belongs to; without code insight, the
 * state carries nothing else.
 */
sealed interface DocumentStateResult {
  data class OpenedWithCodeInsight(val projects: List<DotnetProjectId>) : DocumentStateResult

  data object OpenedWithoutCodeInsight : DocumentStateResult
}

data class DotnetDocumentState(val documentId: UID, val state: DocumentStateResult)

interface DotnetOpenedDocumentStateApi {
  fun subscribeForDocumentState(): Flow<DotnetDocumentState>

  companion object : ApiKey<DotnetOpenedDocumentStateApi>
}

/**
 * Missing carries no frameworks, unlike Properties, whose list can still be empty.
 */
sealed interface DotnetProjectProperties {
  data object Missing : DotnetProjectProperties

  data class Properties(val frameworks: List<String>) : DotnetProjectProperties
}

interface DotnetProjectApi {
  fun subscribeProjectProperties(descriptor: FleetDotnetProjectDescriptor): Flow<DotnetProjectProperties>

  companion object : ApiKey<DotnetProjectApi>
}

interface UnitySolutionTrackerApi {
  suspend fun isUnityProject(): Boolean

  companion object : ApiKey<UnitySolutionTrackerApi>
}

class UnitySolutionMarkerEntity : Entity() {
  companion object : EntityType<UnitySolutionMarkerEntity>(::UnitySolutionMarkerEntity) {
    /**
     * Links the marker to the service provider whose root is the Unity folder; the tests read the
     * folder path through it.
     */
    val serviceAttr = attr<ServiceProviderEntity>("service")
  }
}
