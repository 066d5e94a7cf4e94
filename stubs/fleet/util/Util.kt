// Stand-in for the host's utility types.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  companion object {
    fun random() = UID(UUID.randomUUID().toString())
  }
}

data class ThrowableHolder(
  val type: String,
  val source: String,
  val frames: List<String>,
  val cause: ThrowableHolder?,
  val suppressed: List<ThrowableHolder>,
)

data class ExceptionEvent(val throwable: ThrowableHolder, val message: String, val origin: String)

fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val all = toList()
  check(all.size <= 1) { "More than one element: $all" }
  return all.singleOrNull()
}
