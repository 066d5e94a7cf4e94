/*
 * Copies .NET document state from flows into the database. DocumentStateCollector keeps one
 * DotnetDocumentStateEntity per document and provider, creating or updating it inside a change
 * transaction. DocumentStateResultCollector snapshots the ProjectPropertiesRequestEntity instances
 * owned by a state entity. It then runs ProjectPropertiesRequestsChange for OpenedWithCodeInsight
 * results and passes the snapshot to OldProjectPropertiesRequestsDeletion in a second change.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.common.topology.Service
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.api.DotnetDocumentState
import fleet.plugins.dotnet.common.api.DotnetOpenedDocumentStateApi
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity

import kotlinx.coroutines.flow.FlowCollector

internal class DocumentStateCollector(val service: Service<DotnetOpenedDocumentStateApi>,
                                      val activeSolutionEntity: ActiveSolutionFileEntity) : FlowCollector<DotnetDocumentState> {
  override suspend fun emit(documentState: DotnetDocumentState) {
    change {
      // A state whose document no longer resolves by uid is dropped without writing anything.
      val document = byUidOrNull(documentState.documentId) as DocumentEntity?
      if (document != null) {
        // The key pairs the document id with the provider's uid, so one document served by two
        // providers gets two separate state entities.
        val documentStateEntity = entity(DotnetDocumentStateEntity.keyAttr, documentState.documentId to service.provider.deprecatedUid())
        if (documentStateEntity == null) {
          // The key set below is the same pair used for the lookup above, so the next emit for
          // this document and provider updates this entity instead of creating another.
          withDefaultPart(2) {
            new(DotnetDocumentStateEntity) { state ->
              state.set(DotnetDocumentStateEntity.keyAttr, documentState.documentId to service.provider.deprecatedUid())
              state.set(DotnetDocumentStateEntity.rootAttr, activeSolutionEntity.root)
              state.set(DotnetDocumentStateEntity.documentAttr, document)
              state.set(DotnetDocumentStateEntity.providerAttr, service.provider)
              state.set(DotnetDocumentStateEntity.stateAttr, documentState.state)
            }
          }
        }
        else {
          set(documentStateEntity, DotnetDocumentStateEntity.stateAttr, documentState.state)
        }
      }
    }
  }
}

internal class DocumentStateResultCollector(
    private val stateEntity: DotnetDocumentStateEntity,
) : FlowCollector<DocumentStateResult> {
    override suspend fun emit(value: DocumentStateResult) {
        // Requests captured before the update are dropped once the new state has been applied
        val oldPropertiesRequests =
            ProjectPropertiesRequestEntity.ownerAttr.entities(stateEntity)

        // Only OpenedWithCodeInsight results add requests; every other result goes straight to the
        // deletion step.
        when (value) {
            is DocumentStateResult.OpenedWithCodeInsight -> {
                change(ProjectPropertiesRequestsChange(value, stateEntity))
            }
            else -> {}
        }

        // The list was read before the change above ran, so requests that change created are not
        // part of it.
        change(OldProjectPropertiesRequestsDeletion(oldPropertiesRequests))
    }
}
