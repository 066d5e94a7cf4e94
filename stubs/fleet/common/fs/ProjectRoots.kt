// Stand-in for the host's project roots and the services that providers offer for a root.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.common.topology.*

data class ProjectRootTag(val label: String)

class SharedProjectRootEntity : Entity() {
  val address: FileAddress get() = this[addressAttr]
  val tag: ProjectRootTag get() = this[tagAttr]

  companion object : EntityType<SharedProjectRootEntity>(::SharedProjectRootEntity) {
    val addressAttr = attr<FileAddress>("address")
    val tagAttr = attr<ProjectRootTag>("tag")
  }
}

@Suppress("UNCHECKED_CAST")
fun <A : Any> projectServices(key: ApiKey<A>, root: SharedProjectRootEntity): List<Service<A>> =
  ServiceProviderEntity.all().filter { it.root == root }.mapNotNull { p -> p.services[key]?.let { Service(it as A, p) } }

fun <A : Any> singleProjectService(key: ApiKey<A>, root: SharedProjectRootEntity): Service<A>? =
  projectServices(key, root).singleOrNull()
