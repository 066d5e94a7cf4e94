/*
 * Hands each DownloadDotnetBackendRequestEntity to a handler built from the plugin scope, through
 * launchOnEachEntity.
 */
package fleet.plugins.dotnet.workspace

import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity

suspend fun downloadBackendRequestLoop(pluginScope: PluginScope) {
  launchOnEachEntity(DownloadDotnetBackendRequestEntity, downloadRequestHandler(pluginScope))
}
