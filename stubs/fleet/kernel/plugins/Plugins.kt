// Stand-in for the host's plug-in API: what a plug-in contributes when the host loads it.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

/** Entities that a plug-in makes go into the store; its other contributions wait here for the host. */
class ContributionScope : ChangeScope() {
  val workers = mutableListOf<suspend CoroutineScope.() -> Unit>()
  val contributions = mutableListOf<Any>()
}

fun ContributionScope.worker(f: suspend CoroutineScope.() -> Unit) {
  workers += f
}
