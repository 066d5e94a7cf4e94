/*
 * Wraps a document state entity as a zero-argument function that reads the entity's state anew on
 * every call.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity

internal class DocumentStateGetter(private val stateEntity: DotnetDocumentStateEntity) : () -> DocumentStateResult {
  override operator fun invoke(): DocumentStateResult = stateEntity.state
}
