// Stand-in for the host kernel's reactive queries: a query is the set of its current matches.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.*
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.collectLatest

class Query<T>(val matches: () -> Set<T>)

fun <T> query(f: () -> T): Query<T> = Query { setOf(f()) }

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all().toSet() }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { matches().mapNotNullTo(LinkedHashSet(), f) }

fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query { matches().filterNotNullTo(LinkedHashSet()) }

/** Calls f for each new match, one after another. */
suspend fun <T> Query<T>.collect(f: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  var seen = emptySet<T>()
  queryAsFlow(matches).collect { current ->
    (current - seen).forEach { f(it) }
    seen = current
  }
}

@JvmName("collectQuery")
suspend fun <T> collect(query: Query<T>, f: suspend CoroutineScope.(T) -> Unit) = query.collect(f)

/** Calls f for the current matches, cancelling the previous call. */
suspend fun <T> Query<T>.collectLatest(f: suspend CoroutineScope.(T) -> Unit) =
  queryAsFlow(matches).collectLatest { current -> coroutineScope { current.forEach { f(it) } } }

@JvmName("collectLatestQuery")
suspend fun <T> collectLatest(query: Query<T>, f: suspend CoroutineScope.(T) -> Unit) = query.collectLatest(f)

/** Runs one coroutine per match and cancels it when the match goes. */
suspend fun <T> Query<T>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  queryAsFlow(matches).collect { current ->
    (jobs.keys - current).forEach { jobs.remove(it)?.cancel() }
    (current - jobs.keys).forEach { match -> jobs[match] = launch { f(match) } }
  }
}

@JvmName("launchOnEachQuery")
suspend fun <T> launchOnEach(query: Query<T>, f: suspend CoroutineScope.(T) -> Unit) = query.launchOnEach(f)
