package fleet.plugins.dotnet.workspace

import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.plugins.dotnet.common.api.ActiveSolutionApi
import fleet.plugins.dotnet.common.api.DotnetBuildApi
import fleet.plugins.dotnet.common.api.ReSharperSettingsApi
import fleet.plugins.dotnet.workspace.build.WorkspaceDotnetBuildApi
import fleet.plugins.dotnet.workspace.services.WorkspaceActiveSolutionApi
import fleet.plugins.dotnet.workspace.settings.WorkspaceReSharperSettingsApi
import fleet.workspace.topology.WorkspaceServicesProvider

import kotlinx.coroutines.CoroutineScope

/**
 * Registers .NET-related workspace services.
 * The ReSharper settings service is skipped in test mode.
 */
fun ApiRegistration.registerWorkspaceServices(scope: CoroutineScope) {
  register(ActiveSolutionApi, WorkspaceActiveSolutionApi())
  register(DotnetBuildApi, WorkspaceDotnetBuildApi())

  // Only the presence of the property counts, so any value, even "false", turns test mode on.
  val isTestMode = System.getProperty("fleet.dotnet.isTestMode") != null
  if (!isTestMode) {
    register(ReSharperSettingsApi, WorkspaceReSharperSettingsApi())
  }
}

/** Serves the workspace's .NET services; their registration is made once and reused. */
internal class CachedDotnetLicensingServiceProvider(private val scope: CoroutineScope) : WorkspaceServicesProvider {
  /**
   * Kotlin's default lazy mode is synchronized, so concurrent first calls still build a single
   * registration.
   */
  private val cached by lazy { ApiRegistration().apply { registerWorkspaceServices(scope) } }

  override fun registration(): ApiRegistration = cached
}
