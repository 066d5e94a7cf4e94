// Stand-in for the host's smart-mode API: project configurators for tagged roots, and the backend
// controllers that the host calls around them while smart mode is on.
package fleet.plugins.smartMode.workspace.api

import com.jetbrains.rhizomedb.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.ContributionScope

interface ProjectConfigurator {
  suspend fun configure(root: SharedProjectRootEntity)
}

typealias BackendController = suspend (configuratorId: String, requirements: List<String>, configure: suspend () -> Unit) -> Unit

class ProjectConfiguratorEntity : Entity() {
  val id: String get() = this[idAttr]
  val tag: String get() = this[tagAttr]
  val configurator: ProjectConfigurator get() = this[configuratorAttr]

  companion object : EntityType<ProjectConfiguratorEntity>(::ProjectConfiguratorEntity) {
    val idAttr = attr<String>("id")
    val tagAttr = attr<String>("tag")
    val configuratorAttr = attr<ProjectConfigurator>("configurator")
  }
}

class BackendControllerEntity : Entity() {
  val controller: BackendController get() = this[controllerAttr]

  companion object : EntityType<BackendControllerEntity>(::BackendControllerEntity) {
    val tagAttr = attr<String>("tag")
    val controllerAttr = attr<BackendController>("controller")
  }
}

fun ContributionScope.projectConfigurator(id: String, tag: String, configurator: ProjectConfigurator) {
  new(ProjectConfiguratorEntity) {
    it[ProjectConfiguratorEntity.idAttr] = id
    it[ProjectConfiguratorEntity.tagAttr] = tag
    it[ProjectConfiguratorEntity.configuratorAttr] = configurator
  }
}

fun ContributionScope.backendController(tag: String, controller: BackendController) {
  new(BackendControllerEntity) {
    it[BackendControllerEntity.tagAttr] = tag
    it[BackendControllerEntity.controllerAttr] = controller
  }
}
