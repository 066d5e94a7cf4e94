/*
 * Keeps a solution's active configuration and platform in step, both ways, between a service and
 * the SolutionParametersEntity tied to a project root. A launched child coroutine takes each
 * update from the service and, inside a database change, writes it to that entity or creates the
 * entity if it is missing. Meanwhile the calling coroutine runs a reactive query on the same
 * entity and sends each complete configuration/platform pair back to the service. The function
 * suspends while that query is collected, and the child coroutine shares its scope.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.entity

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Service
import fleet.kernel.change
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

suspend fun CoroutineScope.serveSolutionConfiguration(
  service: Service<SolutionConfigurationAndPlatformApi>,
  projectRootEntity: SharedProjectRootEntity,
  activeSolutionFileEntity: ActiveSolutionFileEntity,
) {
  // Mirror configuration/platform updates from the service into the solution parameters entity
  launch {
    // If a newer update arrives before the current one is handled, collectLatest cancels the older
    // handling, so only the latest update is sure to be applied.
    service.api.subscribe().collectLatest { solutionConfiguration ->
      change {
        // The entity is found by its root reference, so null means none exists yet for this
        // project root.
        val entity = SolutionParametersEntity.rootAttr.entity(projectRootEntity)
        if (entity != null) {
          set(entity, SolutionParametersEntity.configurationAttr, solutionConfiguration.configuration.active)
          set(entity, SolutionParametersEntity.configurationsAttr, solutionConfiguration.configuration.options)
          set(entity, SolutionParametersEntity.platformAttr, solutionConfiguration.platform.active)
          set(entity, SolutionParametersEntity.platformsAttr, solutionConfiguration.platform.options)
        }
        else {
          withDefaultPart(2) {
            // Producer, root and solution are set only here when the entity is created; later
            // updates change just the four configuration and platform attributes.
            new(SolutionParametersEntity) {
              set(SolutionParametersEntity.configurationAttr, solutionConfiguration.configuration.active)
              set(SolutionParametersEntity.configurationsAttr, solutionConfiguration.configuration.options)
              set(SolutionParametersEntity.platformAttr, solutionConfiguration.platform.active)
              set(SolutionParametersEntity.platformsAttr, solutionConfiguration.platform.options)

              set(SolutionParametersEntity.producerAttr, service.provider)
              set(SolutionParametersEntity.rootAttr, projectRootEntity)
              set(SolutionParametersEntity.solutionAttr, activeSolutionFileEntity)
            }
          }
        }
      }
    }
  }
  // Push the selected configuration and platform back to the service
  query {
    val entity = SolutionParametersEntity.rootAttr.entity(projectRootEntity)
    // This yields a (null, null) pair while the entity is missing, and the query emits again when
    // either value changes.
    entity?.configuration to entity?.platform
  }.collectLatest { (configuration, platform) ->
    if (configuration == null) return@collectLatest
    // Nothing is sent until both values are known.
    if (platform == null) return@collectLatest
    // A newer selection cancels a call that is still in progress.
    service.api.setConfigurationAndPlatform(configuration, platform)
  }
}
