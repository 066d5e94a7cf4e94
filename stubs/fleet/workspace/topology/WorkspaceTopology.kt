// Stand-in for the host's workspace services: a named provider that the workspace process serves.
package fleet.workspace.topology

import fleet.common.topology.ApiRegistration
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CoroutineScope

interface WorkspaceServicesProvider {
  fun registration(): ApiRegistration
}

data class WorkspaceServicesContribution(val name: String, val factory: (CoroutineScope) -> WorkspaceServicesProvider)

fun ContributionScope.workspaceServices(name: String, factory: (CoroutineScope) -> WorkspaceServicesProvider) {
  contributions += WorkspaceServicesContribution(name, factory)
}
