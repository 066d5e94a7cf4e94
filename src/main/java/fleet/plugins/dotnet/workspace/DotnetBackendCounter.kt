/*
 * Launches a dotnet backend process for a solution and mirrors it as a database entity.
 * startBackend first makes sure the backend is installed on the host, filing a download request
 * only when none exists and then waiting for the installed entity. It then numbers the process
 * from a shared counter, records the entity, and execs the runtime. On cancellation it deletes the
 * entity together with its services container.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor
import fleet.multiplatform.shims.AtomicRef
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendServicesContainer
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.plugins.dotnet.common.getBundledDotnetRuntime
import kotlinx.coroutines.awaitCancellation

/**
 * Process-wide counter shared by every startBackend call; each call takes the next value, so the
 * first backend gets 1 and the second gets 2.
 */
private object DotnetBackendCounter {
  val id = AtomicRef(0)
}

internal const val DOTNET_BACKEND_ASSEMBLY = "DotnetBackend.dll"

/**
 * Starts one backend for the active solution once the backend is installed on the host, and keeps
 * it until the caller is cancelled: then the backend stops and its entity goes.
 */
internal suspend fun startBackend(projectRootEntity: SharedProjectRootEntity, hostId: HostId, pluginScope: PluginScope,
                                  activeSolution: ActiveSolutionFileEntity) {
  if (entity(InstalledDotnetBackendEntity.hostIdAttr, hostId) == null) {
    change {
      // Rechecked inside the transaction so that a request already filed for this host is not
      // created a second time.
      if (entity(DownloadDotnetBackendRequestEntity.hostIdAttr, hostId) == null) {
        new(DownloadDotnetBackendRequestEntity) { it[DownloadDotnetBackendRequestEntity.hostIdAttr] = hostId }
      }
    }
    // Suspends until other code records the installed backend for this host; nothing here sets a
    // timeout.
    waitFor { entity(InstalledDotnetBackendEntity.hostIdAttr, hostId) != null }
  }
  // Throws IllegalStateException when the host id has no known host.
  val host = checkNotNull(Host.lookup(hostId))
  val processId = DotnetBackendCounter.id.updateAndGet { it + 1 }
  val backend = change {
    new(DotnetBackendEntity) {
      it[DotnetBackendEntity.processIdAttr] = processId
      it[DotnetBackendEntity.dotnetBackendServicesContainerAttr] = new(DotnetBackendServicesContainer) { container ->
        container[DotnetBackendServicesContainer.servicesAttr] = emptySet()
      }
    }
  }
  // The processId stored on the entity is also passed as an argument, which lets the process and
  // the entity be matched; the working directory is the project root.
  val process = host.exec(listOf(getBundledDotnetRuntime(host).joinToString(), "exec",
                                 getBackendBinDir(host.fs).child(DOTNET_BACKEND_ASSEMBLY).joinToString(),
                                 processId.toString(), activeSolution.fileAddress.path),
                          projectRootEntity.address.path, emptyMap())
  DotnetWorkspacePlugin.logger.info { "Started dotnet backend $processId for ${activeSolution.fileAddress.path}" }
  try {
    awaitCancellation()
  }
  finally {
    // The finally block runs on cancellation, cancelling the exit status and then deleting the
    // container and the backend in one transaction.
    process.exitStatus.cancel()
    change {
      delete(backend.dotnetBackendServicesContainer)
      delete(backend)
    }
  }
}
