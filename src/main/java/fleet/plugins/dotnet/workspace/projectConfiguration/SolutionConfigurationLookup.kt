/*
 * Looks up the solution configuration service and the active solution file for one project root,
 * and pairs them only when both exist.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.entity

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.singleProjectService
import fleet.common.topology.Service
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformApi

/**
 * Implements a zero-argument function type, so each invoke repeats both lookups.
 */
internal class SolutionConfigurationLookup(private val projectRootEntity: SharedProjectRootEntity) : () -> Pair<Service<SolutionConfigurationAndPlatformApi>, ActiveSolutionFileEntity>? {
  override fun invoke(): Pair<Service<SolutionConfigurationAndPlatformApi>, ActiveSolutionFileEntity>? {
    val service = singleProjectService(SolutionConfigurationAndPlatformApi, projectRootEntity)
    // The active solution is the entity whose rootAttr points at this project root.
    val activeSolutionFileEntity = entity(ActiveSolutionFileEntity.rootAttr, projectRootEntity)
    // Returns null if either the service or the solution file is missing.
    return if (activeSolutionFileEntity != null && service != null) {
      service to activeSolutionFileEntity
    } else {
      null
    }
  }
}
