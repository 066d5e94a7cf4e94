// Stand-in for the host's smart-mode API: configurators of tagged roots and their backend controllers.
package fleet.plugins.smartMode.workspace.api

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.ContributionScope

interface ProjectConfigurator {
  suspend fun configure(root: SharedProjectRootEntity)
}

typealias BackendController = suspend (configuratorId: String, requirements: List<String>, configure: suspend () -> Unit) -> Unit

data class ProjectConfiguratorContribution(val id: String, val tag: String, val configurator: ProjectConfigurator)

data class BackendControllerContribution(val tag: String, val controller: BackendController)

fun ContributionScope.projectConfigurator(id: String, tag: String, configurator: ProjectConfigurator) {
  contributions += ProjectConfiguratorContribution(id, tag, configurator)
}

fun ContributionScope.backendController(tag: String, controller: BackendController) {
  contributions += BackendControllerContribution(tag, controller)
}
