package fleet.plugins.dotnet.workspace.services

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedChangeScope
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity

// Replaces the active solution entity of the project root with one pointing at the given file.
internal class SetActiveSolutionAction(private val root: SharedProjectRootEntity, private val file: FileAddress) : (SharedChangeScope) -> ActiveSolutionFileEntity {
  override fun invoke(shared: SharedChangeScope): ActiveSolutionFileEntity {
    // Delete the old entity first so each root keeps at most one active solution; if none exists,
    // only a new one is created.
    entity(ActiveSolutionFileEntity.rootAttr, root)?.let { shared.delete(it) }
    return shared.new(ActiveSolutionFileEntity) {
      it[ActiveSolutionFileEntity.rootAttr] = root
      it[ActiveSolutionFileEntity.fileAddressAttr] = file
    }
  }
}
