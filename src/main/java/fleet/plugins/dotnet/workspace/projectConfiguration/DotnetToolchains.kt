/*
 * Registers .NET CLI and MSBuild toolchains from two sources: user settings and live discovery
 * through each project's DotnetRuntimeApi services. The setting providers convert each stored
 * entry and drop entries whose conversion yields null. The project providers watch the services
 * for a project root and restart whenever that service set changes. They re-query every service
 * whenever any service reports a change, then send one merged, de-duplicated list. Both toolchain
 * keys are bound to the same .NET configurator.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.projectServices
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import fleet.plugins.dotnet.common.features.projectModel.dotnetConfiguratorId
import fleet.plugins.dotnet.common.features.projectModel.dotnetToolchainKey
import fleet.plugins.dotnet.common.features.projectModel.dotnetToolchainKind
import fleet.plugins.dotnet.common.features.projectModel.msBuildToolchainKey
import fleet.plugins.dotnet.common.features.projectModel.msBuildToolchainKind
import fleet.plugins.dotnet.common.features.projectModel.toToolchainDescription
import fleet.plugins.dotnet.common.features.projectModel.withMsBuildVersion
import fleet.plugins.dotnet.common.features.settings.dotnetSettingKey
import fleet.plugins.dotnet.common.features.settings.msBuildSettingKey
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeApi
import fleet.plugins.dotnet.workspace.services.MsBuildDescriptor
import fleet.rpc.client.durable
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.workspace.api.bindToolchain
import fleet.toolchain.workspace.api.projectToolchainProvider
import fleet.toolchain.workspace.api.settingToolchainProvider
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * These ids name only the two discovery-based providers below; the setting-based providers are
 * registered without one.
 */
private val TOOLCHAIN_PROVIDER_BACKEND_CLI = ToolchainProviderId("fleet.dotnet.cli.backend")
private val TOOLCHAIN_PROVIDER_BACKEND_MSBUILD = ToolchainProviderId("fleet.dotnet.msbuild.backend")

internal fun ContributionScope.dotnetToolchain() {
  // mapNotNull means a setting that cannot be converted contributes nothing instead of breaking
  // the whole list.
  settingToolchainProvider(dotnetToolchainKind, dotnetSettingKey, 1) { settings ->
    settings.mapNotNull { it.toToolchainDescription(this) }
  }

  settingToolchainProvider(msBuildToolchainKind, msBuildSettingKey, 1) { settings ->
    settings.mapNotNull { it.toToolchainDescription(this) }
  }

  projectToolchainProvider(TOOLCHAIN_PROVIDER_BACKEND_CLI, dotnetToolchainKind, 2) { projectRoot ->
    channelFlow {
      // collectLatest cancels the previous durable block when the service set changes, so
      // subscriptions to departed services stop. With an empty service list, combine emits
      // nothing, so no list is sent for that state.
      query { projectServices(DotnetRuntimeApi, projectRoot) }.collectLatest { dotnetServices ->
        durable {
          // each combined result is sent to the channel; the combined flow itself only emits Unit
          combine(
            dotnetServices.map { service ->
              service.api.subscribeChanges().map {
                // The active CLI may be null or may also be among the discovered ones; the
                // filterNotNull and distinct below handle both cases. For example, discovered [A]
                // plus active A sends one description.
                service.api.discoverDotnetCli() + service.api.getActiveDotnetCli()
              }
            }
          ) { toolchains -> send(toolchains.flatMap { it.filterNotNull() }.map { it.toToolchainDescription() }.distinct()) }
            .collect()
        }
      }
    }
  }

  projectToolchainProvider(TOOLCHAIN_PROVIDER_BACKEND_MSBUILD, msBuildToolchainKind, 2) { projectRoot ->
    channelFlow {
      query { projectServices(DotnetRuntimeApi, projectRoot) }.collectLatest { dotnetServices ->
        durable {
          // This is the same pipeline as the CLI provider, but it pairs discovered MSBuilds with
          // the active one.
          combine(
            dotnetServices.map { service ->
              service.api.subscribeChanges().map {
                service.api.discoverMsBuilds() + service.api.getActiveMsBuild()
              }
            }
          ) { toolchains -> send(toolchains.flatMap { it.filterNotNull() }.map { it.toToolchainDescription() }.distinct()) }
            .collect()
        }
      }
    }
  }

  // Both bindings route to dotnetConfiguratorId, so one configurator handles both kinds.
  bindToolchain(
    toolchainKey = dotnetToolchainKey,
    toolchainKind = dotnetToolchainKind
  ) { configurator(dotnetConfiguratorId) }

  bindToolchain(
    toolchainKey = msBuildToolchainKey,
    toolchainKind = msBuildToolchainKind,
  ) { configurator(dotnetConfiguratorId) }
}

/**
 * The display name is constant, so distinct merges CLI descriptions only when their paths match.
 */
private fun DotnetCli.toToolchainDescription(): ToolchainDescription =
  ToolchainDescription(path = path, displayName = "dotnet")

/**
 * The version is stored as a property built on empty properties, so descriptions differing only in
 * version stay distinct.
 */
private fun MsBuildDescriptor.toToolchainDescription(): ToolchainDescription =
  ToolchainDescription(
    path = path,
    displayName = name,
    properties = withMsBuildVersion(ToolchainDescription.emptyProperties, version)
  )
