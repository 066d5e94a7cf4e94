package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entities
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies each emitted document state and then drops the project properties requests that existed
 * before that state arrived.
 */
internal class DocumentStateCollector(
    private val stateEntity: DotnetDocumentStateEntity,
) : FlowCollector<DocumentStateResult> {
    override suspend fun emit(value: DocumentStateResult) {
        // Requests captured before the update are dropped once the new state has been applied
        val oldPropertiesRequests =
            ProjectPropertiesRequestEntity.ownerAttr.entities(stateEntity)

        // Only OpenedWithCodeInsight changes the state; any other result still clears the old
        // requests.
        when (value) {
            is DocumentStateResult.OpenedWithCodeInsight -> {
                change {
                    openedWithCodeInsightChange(value, stateEntity)
                }
            }
            else -> {}
        }

        // Deletion runs in its own change, after the state change has completed.
        change {
            oldPropertiesRequests.forEach { it.delete() }
        }
    }
}
