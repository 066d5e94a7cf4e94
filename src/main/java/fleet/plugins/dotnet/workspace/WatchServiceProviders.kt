/*
 * Attaches each service provider to the dotnet backend running in the same process. The query
 * pairs every provider with the backend whose process id matches and drops providers that have
 * none. For each pair, a change adds the provider to the services set of that backend's container.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getMany
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.processId
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendServicesContainer
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchServiceProviders() {
  collect(each(ServiceProviderEntity).mapNotNull {
    // A process id maps to at most one backend here, and a provider whose process has no backend
    // yields null.
    val dotnetBackendEntity: DotnetBackendEntity? = entities(DotnetBackendEntity.processIdAttr, it.processId.id).singleOrNullOrThrow()
    if (dotnetBackendEntity != null) dotnetBackendEntity to it else null
  }) { (dotnetBackendEntity, serviceProviderEntity) ->
    change {
      // Reads the current services set and writes back its union with the provider, so a provider
      // seen twice is stored once.
      dotnetBackendEntity.dotnetBackendServicesContainer.let {
        set(it,
            DotnetBackendServicesContainer.servicesAttr,
            getMany(it, DotnetBackendServicesContainer.servicesAttr) + setOf(serviceProviderEntity))
      }
    }
  }
}
