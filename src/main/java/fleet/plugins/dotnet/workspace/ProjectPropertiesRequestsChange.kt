/*
 * A change function that creates one project properties request entity per project listed in an
 * opened document state. Each one is owned by the state entity and carries the state entity's
 * provider and the project's descriptor.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity

internal class ProjectPropertiesRequestsChange(private val state: DocumentStateResult,
                                               private val stateEntity: DotnetDocumentStateEntity) : (ChangeScope) -> Unit {
  /**
   * The cast throws ClassCastException unless state is OpenedWithCodeInsight, so build this only
   * from that result.
   */
  override operator fun invoke(change: ChangeScope) {
    (state as DocumentStateResult.OpenedWithCodeInsight).projects.forEach { projectId ->
      change.withDefaultPart(2) {
        new(ProjectPropertiesRequestEntity) {
          it[ProjectPropertiesRequestEntity.ownerAttr] = stateEntity
          it[ProjectPropertiesRequestEntity.descriptorAttr] = projectId.descriptor
          it[ProjectPropertiesRequestEntity.providerAttr] = stateEntity.provider
        }
      }
    }
  }
}
