/*
 * Looks up the opened-document state service for the active solution, by the solution's root, but
 * only while its entity still exists in the database; otherwise callers get null.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.fs.singleProjectService
import fleet.common.topology.Service
import fleet.plugins.dotnet.common.api.DotnetOpenedDocumentStateApi
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity

fun activeSolutionService(activeSolutionEntity: ActiveSolutionFileEntity): Service<DotnetOpenedDocumentStateApi>? =
  when {
    activeSolutionEntity.exists() -> singleProjectService(DotnetOpenedDocumentStateApi, activeSolutionEntity.root)
    else -> null
  }

/**
 * Wraps the lookup as a zero-argument function, so each call repeats the existence check instead
 * of reusing an earlier result.
 */
internal class ActiveSolutionDocumentsQuery(private val activeSolutionEntity: ActiveSolutionFileEntity) : () -> Service<DotnetOpenedDocumentStateApi>? {
  override fun invoke(): Service<DotnetOpenedDocumentStateApi>? = activeSolutionService(activeSolutionEntity)
}
