/*
 * Runs a DocumentStateObserver for one document-state entity inside durable, suspending for as
 * long as observation lasts.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.rpc.client.durable

internal class DocumentStateLauncher {
    suspend operator fun invoke(stateEntity: DotnetDocumentStateEntity) {
        durable {
            DocumentStateObserver(stateEntity).observe()
        }
    }
}
