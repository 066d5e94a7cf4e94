/*
 * Hands each DotnetDocumentStateEntity, through launchOnEachEntity, to a fresh
 * DocumentStateLauncher, giving it its own observer.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity

internal class DocumentStateWatcher {
    suspend fun watch() {
        DotnetDocumentStateEntity.launchOnEachEntity { stateEntity -> DocumentStateLauncher()(stateEntity) }
    }
}
