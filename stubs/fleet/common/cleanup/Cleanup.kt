// Stand-in for the host's cleanup of unused files: a run deletes what its policy makes eligible.
package fleet.common.cleanup

import fleet.api.*
import java.io.File

class Cleanup {
  val registered = mutableListOf<Pair<CleanupPolicy, FsPath>>()

  fun run() {
    for ((policy, path) in registered) {
      val file = File(path.path)
      if (System.currentTimeMillis() - file.lastModified() >= policy.unusedFor.inWholeMilliseconds) file.deleteRecursively()
    }
  }
}

fun Cleanup.register(policy: CleanupPolicy, path: FsPath) {
  registered += policy to path
}
