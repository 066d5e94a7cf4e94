// Stand-in for the host's API types: hosts, file addresses, paths, exit statuses and cleanup policies.
package fleet.api

import java.io.File
import kotlin.time.Duration
import kotlinx.serialization.Serializable

data class HostId(val id: String) {
  override fun toString() = id
}

enum class Os { Windows, Linux }

val Os.isWindows: Boolean get() = this == Os.Windows

data class FileAddress(val hostId: HostId, val path: String)

val FileAddress.extension: String get() = File(path).extension

data class FsPath(val path: String) {
  fun child(name: String) = FsPath("$path/$name")

  fun resolveChild(name: String) = child(name)

  fun joinToString() = path
}

@Serializable
data class SourcePosition(val path: String, val line: Int)

sealed interface ExitStatus {
  data class Exited(val code: Int) : ExitStatus

  data object Other : ExitStatus
}

data class CleanupPolicy(val unusedFor: Duration) {
  companion object {
    fun byTimeUnused(unusedFor: Duration) = CleanupPolicy(unusedFor)
  }
}
