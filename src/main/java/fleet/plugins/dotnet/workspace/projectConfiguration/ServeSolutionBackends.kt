/*
 * Watches a project root's active solutions and starts a backend for each solution newly added to
 * the set. The Ref holds the previously seen set between emissions so that solutions already seen
 * are not started again.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.api.HostId
import fleet.api.extension
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.workspace.startBackend

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

internal suspend fun DotnetProjectConfigurator.serveSolutionBackends(
  projectRootEntity: SharedProjectRootEntity,
  old: Ref.ObjectRef<Set<ActiveSolutionFileEntity>>,
  hostId: HostId,
) {
  val activeSolutions = query { activeSolutionsOf(projectRootEntity) }
  activeSolutions.collect { set ->
    // only solutions that were not seen before get a backend
    val delta = set - old.element
    // Updated before launching so the next emission is compared against this set.
    old.element = set
    delta.forEach { activeSolution ->
      launch {
        withEntities(activeSolution) {
          // A .csproj file waits until solutionLoaded() holds before its backend starts; other
          // files start at once.
          if (activeSolution.fileAddress.extension == "csproj") {
            waitFor { solutionLoaded() }
          }
          startBackend(projectRootEntity, hostId, pluginScope, activeSolution)
        }
      }
    }
  }
}
