package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.getMany
import fleet.common.topology.each
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.launchOnEach
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendServicesContainer
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin.Companion.logger
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeApi
import fleet.plugins.dotnet.workspace.services.UnitTestApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

internal suspend fun createDotnetModels() {
  coroutineScope {
    launch { loadActiveSolutionFiles() }
    launch { DocumentStateWatcher().watch() }
    launch { loadProjectProperties() }
  }
}

internal suspend fun createRiderSystems(pluginScope: PluginScope) {
  coroutineScope {
    launch { loadSharedProjectRoots() }
    launch { downloadBackendRequestLoop(pluginScope) }
  }
}

internal suspend fun dotnetBackendHost() {
  coroutineScope {
    launch { watchServiceProviders() }
    launch { launchDotnetBackendExceptionWatch() }
  }
}

/** Logs the time from a backend entity's creation to its first linked service provider. */
internal suspend fun dotnetPerformanceTracker() = launchOnEachEntity(DotnetBackendEntity) { backend ->
  val created = TimeSource.Monotonic.markNow()
  queryAsFlow { getMany(backend.dotnetBackendServicesContainer, DotnetBackendServicesContainer.servicesAttr).isNotEmpty() }.first { it }
  logger.info { "Dotnet backend ${backend[DotnetBackendEntity.processIdAttr]} linked its first service provider in ${created.elapsedNow()}" }
}

internal suspend fun dotnetBasicMetricsTracker() =
  queryAsFlow { Triple(ActiveSolutionFileEntity.all().size, DotnetBackendEntity.all().size, DotnetProjectPropertiesEntity.all().size) }
    .collect { (solutions, backends, properties) ->
      logger.info { "Active solutions: $solutions, dotnet backends: $backends, project properties: $properties" }
    }

internal suspend fun createDotnetUnitTestsFilesTracker() = each(UnitTestApi).launchOnEach { service ->
  service.api.subscribeTestFiles().collect { files -> logger.info { "Unit tests found in: $files" } }
}

internal suspend fun dotnetRuntimeProjectSymbolStatusTracker() = each(DotnetRuntimeApi).launchOnEach { service ->
  service.api.subscribeChanges().map { service.api.getActiveDotnetCli() != null }.distinctUntilChanged().collect { present ->
    logger.info { "Project symbols of ${service.provider.root?.address?.path}: .NET runtime ${if (present) "present" else "missing"}" }
  }
}
