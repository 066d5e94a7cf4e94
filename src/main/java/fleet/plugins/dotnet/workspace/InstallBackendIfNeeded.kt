/*
 * Installs the dotnet backend on a host in response to a download request, and records each
 * install as an InstalledDotnetBackendEntity keyed by host id. The request handler skips hosts
 * already recorded and waits for workspace smart mode before delivering the assembly.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.common.currentWorkspace
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import fleet.kernel.tryWithCondition
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import fleet.plugins.dotnet.common.getBackendBinDir
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.installBackendIfNeeded(pluginScope: PluginScope, downloadDotnetBackendRequestEntity: DownloadDotnetBackendRequestEntity) {
  durable {
    // nothing to do if a backend is already installed on the requested host
    if (entity(InstalledDotnetBackendEntity.hostIdAttr, downloadDotnetBackendRequestEntity.hostId) != null) return@durable
    // Re-reads the database each time it is invoked, unlike the one-off check above, so it can see
    // an install recorded while this request was waiting.
    val notYetInstalled = { entity(InstalledDotnetBackendEntity.hostIdAttr, downloadDotnetBackendRequestEntity.hostId) == null }
    tryWithCondition(notYetInstalled) {
      collectLatest(query { currentWorkspace()?.smartModeEnabled }) {
        // Null (no current workspace) and false both count as smart mode off, so nothing is
        // delivered until the query yields true.
        if (it != true) return@collectLatest
        installBackend(downloadDotnetBackendRequestEntity.hostId, pluginScope)
      }
    }
  }
}

internal fun downloadRequestHandler(pluginScope: PluginScope): suspend CoroutineScope.(DownloadDotnetBackendRequestEntity) -> Unit =
  { installBackendIfNeeded(pluginScope, it) }

internal suspend fun installBackend(hostId: HostId, pluginScope: PluginScope) {
  // checkNotNull throws IllegalStateException if the host id no longer resolves to a host.
  val host = checkNotNull(Host.lookup(hostId))
  DotnetWorkspacePlugin.logger.info { "Installing dotnet backend on $hostId" }
  host.deliver(DOTNET_BACKEND_ASSEMBLY, getBackendBinDir(host.fs))
  // The record is written only after delivery returns, so a failed delivery leaves the host
  // unrecorded.
  change { new(InstalledDotnetBackendEntity) { it[InstalledDotnetBackendEntity.hostIdAttr] = hostId } }
}
