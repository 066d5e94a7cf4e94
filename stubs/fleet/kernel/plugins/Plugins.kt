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

/** Contributions that are entities go straight into the store; workers wait for the host to start them. */
class ContributionScope : ChangeScope() {
  val workers = mutableListOf<suspend CoroutineScope.() -> Unit>()
}

fun ContributionScope.worker(f: suspend CoroutineScope.() -> Unit) {
  workers += f
}
