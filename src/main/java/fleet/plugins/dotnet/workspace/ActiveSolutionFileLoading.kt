/*
 * For each active solution file entity, queries its document state services and drops nulls. It
 * then collects each service's document state subscription into a DocumentStateCollector bound to
 * that service and entity, all inside durable.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.query
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.rpc.client.durable

internal suspend fun loadActiveSolutionFiles() {
  launchOnEachEntity(ActiveSolutionFileEntity) { activeSolutionEntity ->
    durable {
      val documentStateServices = query(ActiveSolutionDocumentsQuery(activeSolutionEntity)).filterNotNull()

      documentStateServices.collect { documentStateService ->
        documentStateService.api
          .subscribeForDocumentState()
          .collect(DocumentStateCollector(documentStateService, activeSolutionEntity))
      }
    }
  }
}
