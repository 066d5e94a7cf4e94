package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.workspace.services.SetActiveSolutionAction
import fleet.rpc.client.durable
import java.io.File

internal suspend fun loadSharedProjectRoots() {
  launchOnEachEntity(SharedProjectRootEntity) { root ->
    durable {
      when (root.tag.label) {
        "resharper-content-root" -> {
          handleSolutionFiles(root)
        }
      }
    }
  }
}

/** When the root has no active solution, its first `.sln` (else its first `.csproj`) becomes active. */
internal fun handleSolutionFiles(root: SharedProjectRootEntity) {
  if (entity(ActiveSolutionFileEntity.rootAttr, root) != null) return
  // listFiles returns null when the path is not a readable directory, so nothing is set.
  val files = File(root.address.path).listFiles()?.sortedBy { it.name } ?: return
  // For a.csproj, c.sln and b.sln, sorting makes b.sln the choice.
  val file = files.firstOrNull { it.extension == "sln" } ?: files.firstOrNull { it.extension == "csproj" } ?: return
  change { shared(SetActiveSolutionAction(root, FileAddress(root.address.hostId, file.path))) }
}
