/*
 * Extension that serves the backend for a project root by delegating to serveBackend.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity

internal suspend fun DotnetProjectConfigurator.serveRootBackend(projectRootEntity: SharedProjectRootEntity) {
  serveBackend(projectRootEntity)
}
