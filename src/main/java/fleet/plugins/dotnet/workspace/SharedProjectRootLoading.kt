package fleet.plugins.dotnet.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.launchOnEachEntity
import fleet.rpc.client.durable

internal suspend fun loadSharedProjectRoots(): Unit {
  launchOnEachEntity(SharedProjectRootEntity) { root ->
    durable {
      when (root.tag.label) {
        "resharper-content-root" -> {
          handleSolutionFiles(root)
        }
      }
    }
  }
}
