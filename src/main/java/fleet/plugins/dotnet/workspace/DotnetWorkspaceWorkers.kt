/*
 * Groups the long-running .NET workers into three entry points, each running its loaders side by
 * side until all of them end. It also defines trackers that only write log lines: backend link
 * time, entity counts, unit-test files and whether a runtime is present.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.*
import fleet.common.topology.each
import fleet.kernel.*
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.launchOnEach
import fleet.plugins.dotnet.common.entities.*
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin.Companion.logger
import fleet.plugins.dotnet.workspace.services.*
import kotlin.time.TimeSource
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

internal suspend fun createDotnetModels() {
  // coroutineScope returns only after all three loaders end, and a failure in one of them cancels
  // the others.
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
  // Suspends until the backend's services set first turns non-empty; later changes to the set are
  // not logged.
  queryAsFlow { getMany(backend.dotnetBackendServicesContainer, DotnetBackendServicesContainer.servicesAttr).isNotEmpty() }.first { it }
  logger.info { "Dotnet backend ${backend[DotnetBackendEntity.processIdAttr]} linked its first service provider in ${created.elapsedNow()}" }
}

/**
 * Logs each triple the query emits, such as 1, 1, 0 for one solution, one backend and no
 * properties.
 */
internal suspend fun dotnetBasicMetricsTracker() =
  queryAsFlow { Triple(ActiveSolutionFileEntity.all().size, DotnetBackendEntity.all().size, DotnetProjectPropertiesEntity.all().size) }
    .collect { (solutions, backends, properties) ->
      logger.info { "Active solutions: $solutions, dotnet backends: $backends, project properties: $properties" }
    }

internal suspend fun createDotnetUnitTestsFilesTracker() = each(UnitTestApi).launchOnEach { service ->
  service.api.subscribeTestFiles().collect { files -> logger.info { "Unit tests found in: $files" } }
}

/**
 * Checks for an active CLI on each change signal; distinctUntilChanged logs only flips, so
 * present, present, missing writes two lines.
 */
internal suspend fun dotnetRuntimeProjectSymbolStatusTracker() = each(DotnetRuntimeApi).launchOnEach { service ->
  service.api.subscribeChanges().map { service.api.getActiveDotnetCli() != null }.distinctUntilChanged().collect { present ->
    logger.info { "Project symbols of ${service.provider.root?.address?.path}: .NET runtime ${if (present) "present" else "missing"}" }
  }
}
