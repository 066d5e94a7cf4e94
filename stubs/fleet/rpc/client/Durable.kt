// Stand-in for the host's RPC client: durable retries its block when it fails.
package fleet.rpc.client

import java.util.logging.*
import kotlinx.coroutines.*

suspend fun <T> durable(f: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope(f)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Logger.getLogger("durable").log(Level.WARNING, "retrying after failure", e)
      delay(100)
    }
  }
}
