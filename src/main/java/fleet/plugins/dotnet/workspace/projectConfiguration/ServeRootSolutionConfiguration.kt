/*
 * Extension that serves solution configuration for a project root by delegating to
 * serveSolutionConfiguration.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity

internal suspend fun DotnetProjectConfigurator.serveRootSolutionConfiguration(projectRootEntity: SharedProjectRootEntity) {
  serveSolutionConfiguration(projectRootEntity)
}
