// Stand-in for the host's installation hooks: the host runs them after it installs the plug-in.
package fleet.common.ship

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.ContributionScope

class PostInstallHookEntity : Entity() {
  val hook: suspend () -> Unit get() = this[hookAttr]

  companion object : EntityType<PostInstallHookEntity>(::PostInstallHookEntity) {
    val hookAttr = attr<suspend () -> Unit>("hook")
  }
}

fun ContributionScope.postInstallHook(hook: suspend () -> Unit) {
  new(PostInstallHookEntity) { it[PostInstallHookEntity.hookAttr] = hook }
}
