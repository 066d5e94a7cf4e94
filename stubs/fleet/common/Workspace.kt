// Stand-in for the host's workspace entity.
package fleet.common

import com.jetbrains.rhizomedb.*
import fleet.api.HostId

class WorkspaceEntity : Entity() {
  val workspaceHostId: HostId get() = this[workspaceHostIdAttr]
  val smartModeEnabled: Boolean get() = this[smartModeEnabledAttr]

  companion object : EntityType<WorkspaceEntity>(::WorkspaceEntity) {
    val workspaceHostIdAttr = attr<HostId>("workspaceHostId")
    val smartModeEnabledAttr = attr<Boolean>("smartModeEnabled")
  }
}

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().firstOrNull()

fun currentWorkspaceOrDie(): WorkspaceEntity = checkNotNull(currentWorkspace()) { "no workspace" }
