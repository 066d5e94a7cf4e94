// Stand-in for the host kernel's change and query functions over the in-memory store.
package fleet.kernel

import com.jetbrains.rhizomedb.*
import fleet.kernel.rete.*
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

typealias SharedChangeScope = ChangeScope

fun <T> change(f: ChangeScope.() -> T): T = ChangeScope().f()

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = f()

fun byUidOrNull(uid: UID): Entity? = Db.entities.firstOrNull { it.uid == uid }

fun Entity.deprecatedUid(): UID = uid

/** f's value now and again whenever a change gives another one. */
fun <T> queryAsFlow(f: () -> T): Flow<T> = Db.version.map { f() }.distinctUntilChanged()

suspend fun <E : Entity> launchOnEachEntity(type: EntityType<E>, f: suspend CoroutineScope.(E) -> Unit) =
  each(type).launchOnEach(f)

@JvmName("launchOnEachEntityOf")
suspend fun <E : Entity> EntityType<E>.launchOnEachEntity(f: suspend CoroutineScope.(E) -> Unit) = launchOnEachEntity(this, f)

/** Runs f while the condition holds and cancels it when the condition turns false. */
suspend fun tryWithCondition(condition: () -> Boolean, f: suspend CoroutineScope.() -> Unit): Unit = coroutineScope {
  val body = launch { f() }
  val watch = launch {
    queryAsFlow(condition).first { !it }
    body.cancel()
  }
  body.join()
  watch.cancel()
}

suspend fun withEntities(vararg entities: Entity, f: suspend CoroutineScope.() -> Unit) =
  tryWithCondition({ entities.all { it.exists() } }, f)

/** Polls, as the condition may read files as well as the store. */
suspend fun waitFor(condition: () -> Boolean) {
  while (!condition()) delay(50)
}

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMillis: Long, f: () -> T?): T? = withTimeoutOrNull(timeoutMillis) {
  var value: T? = null
  waitFor { f().also { value = it } != null }
  value
}
