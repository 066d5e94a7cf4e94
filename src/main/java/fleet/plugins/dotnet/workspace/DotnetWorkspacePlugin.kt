package fleet.plugins.dotnet.workspace

import fleet.api.CleanupPolicy
import fleet.common.cleanup.register
import fleet.common.currentWorkspaceOrDie
import fleet.common.ship.postInstallHook
import fleet.common.topology.Fsdaemon
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach
import fleet.plugins.dotnet.common.api.UnitySolutionMarkerEntity
import fleet.plugins.dotnet.common.api.UnitySolutionTrackerApi
import fleet.plugins.dotnet.common.features.projectModel.dotnetConfiguratorId
import fleet.plugins.dotnet.common.getDotnetCachesPath
import fleet.plugins.dotnet.workspace.projectConfiguration.DotnetProjectConfigurator
import fleet.plugins.dotnet.workspace.projectConfiguration.dotnetToolchain
import fleet.plugins.dotnet.workspace.runTasks.createDotnetLauncher
import fleet.plugins.smartMode.workspace.api.backendController
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.topology.workspaceServices
import kotlin.time.Duration

@Suppress("unused")
class DotnetWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit> {
    internal val logger: KLogger = KLoggers.logger(DotnetWorkspacePlugin::class)
  }

  /**
   * The companion object doubles as the key, so lookups by the class name resolve to this plugin.
   */
  override val key: Plugin.Key<Unit> = DotnetWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createDotnetLauncher()
    projectConfigurator(dotnetConfiguratorId, "resharper-content-root", DotnetProjectConfigurator(pluginScope))
    dotnetToolchain()
    // The controller ignores id and requirements and just invokes cc, adding no startup logic of
    // its own.
    backendController("resharper-content-root") { id, requirements, cc -> cc() }

    worker {
      createDotnetModels()
    }

    worker {
      createRiderSystems(pluginScope)
    }

    workspaceServices("DotnetWorkspace") { CachedDotnetLicensingServiceProvider(it) }

    worker { dotnetBackendHost() }
    worker { dotnetPerformanceTracker() }
    worker { dotnetBasicMetricsTracker() }
    worker { createDotnetUnitTestsFilesTracker() }
    worker { dotnetRuntimeProjectSymbolStatusTracker() }

    // Marks the workspace as a Unity solution for every tracker service that reports a Unity project.
    worker {
      each(UnitySolutionTrackerApi).launchOnEach { unitySolutionTrackerService ->
        durable {
          if (unitySolutionTrackerService.api.isUnityProject()) {
            change {
              withDefaultPart(2) {
                new(UnitySolutionMarkerEntity) {
                  // Links the marker to the provider of the service that answered, so each
                  // Unity-reporting service gets its own marker.
                  it[UnitySolutionMarkerEntity.serviceAttr] = unitySolutionTrackerService.provider
                }
              }
            }
          }
        }
      }
    }

    postInstallHook {
      registerLegacyDotnetBackendPathForCleanup()
    }
  }

  /**
   * Registers the legacy `backend` directory inside the .NET caches path for cleanup.
   */
  private suspend fun registerLegacyDotnetBackendPathForCleanup() {
    logger.info { "Registering legacy Fleet .NET Backend path for cleanup" }
    val currentWorkspace = currentWorkspaceOrDie()
    // Fails with an IllegalStateException carrying this message when no Fsdaemon is found for the
    // workspace host.
    val currentFsdaemon = checkNotNull(Fsdaemon.lookup(currentWorkspace.workspaceHostId)) {
      "Host entity should be present to register legacy Fleet .NET Backend path cleanup"
    }
    val path = getDotnetCachesPath(
      hostId = currentFsdaemon.host.hostId,
      hostOs = currentFsdaemon.host.fs.os,
      userHomeFsPath = currentFsdaemon.host.fs.userHome!!.path
    )
    // A zero unused-time threshold makes the directory eligible for removal without any waiting
    // period.
    currentFsdaemon.cleanup.register(CleanupPolicy.byTimeUnused(Duration.ZERO),
                                     path.resolveChild("backend"))
  }
}
