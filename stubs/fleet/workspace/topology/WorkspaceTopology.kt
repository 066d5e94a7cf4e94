// Stand-in for the host's workspace services: a named provider that the workspace process serves.
package fleet.workspace.topology

import com.jetbrains.rhizomedb.*
import fleet.common.topology.ApiRegistration
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CoroutineScope

interface WorkspaceServicesProvider {
  fun registration(): ApiRegistration
}

class WorkspaceServicesEntity : Entity() {
  val factory: (CoroutineScope) -> WorkspaceServicesProvider get() = this[factoryAttr]

  companion object : EntityType<WorkspaceServicesEntity>(::WorkspaceServicesEntity) {
    val nameAttr = attr<String>("name")
    val factoryAttr = attr<(CoroutineScope) -> WorkspaceServicesProvider>("factory")
  }
}

fun ContributionScope.workspaceServices(name: String, factory: (CoroutineScope) -> WorkspaceServicesProvider) {
  new(WorkspaceServicesEntity) {
    it[WorkspaceServicesEntity.nameAttr] = name
    it[WorkspaceServicesEntity.factoryAttr] = factory
  }
}
