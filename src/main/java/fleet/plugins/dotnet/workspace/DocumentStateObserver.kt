package fleet.plugins.dotnet.workspace

import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity

internal class DocumentStateObserver(
    private val stateEntity: DotnetDocumentStateEntity,
) {
    /**
     * Each change of stateEntity.state is handed to one shared collector for this entity.
     */
    suspend fun observe() {
        queryAsFlow(DocumentStateGetter(stateEntity)).collect(DocumentStateResultCollector(stateEntity))
    }
}
