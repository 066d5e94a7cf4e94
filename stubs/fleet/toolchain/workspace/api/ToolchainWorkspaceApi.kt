// Stand-in for the host's toolchain registry; the host keeps a root's toolchains in a ToolchainsEntity.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.*
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.common.api.*
import fleet.toolchain.protocol.ToolchainDescription
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.flow.*

data class ToolchainProviderContribution(val kind: ToolchainKind, val priority: Int,
                                         val offers: (Host, SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>)

/** Offers the provider's toolchains for the setting's value, again when it changes. */
fun <S> ContributionScope.settingToolchainProvider(kind: ToolchainKind, settingKey: SettingKey<List<S>>, priority: Int,
                                                   provider: Host.(List<S>) -> List<ToolchainDescription>) {
  contributions += ToolchainProviderContribution(kind, priority) { host, _ ->
    queryAsFlow { settingValue(settingKey) ?: emptyList() }.map { host.provider(it) }
  }
}

fun ContributionScope.projectToolchainProvider(@Suppress("UNUSED_PARAMETER") id: ToolchainProviderId, kind: ToolchainKind, priority: Int,
                                               provider: (SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>) {
  contributions += ToolchainProviderContribution(kind, priority) { _, root -> provider(root) }
}

object ToolchainBindingScope {
  fun configurator(configuratorId: String) = configuratorId
}

data class ToolchainBindingContribution(val key: ToolchainKey, val kind: ToolchainKind, val configuratorId: String)

fun ContributionScope.bindToolchain(toolchainKey: ToolchainKey, toolchainKind: ToolchainKind, target: ToolchainBindingScope.() -> String) {
  contributions += ToolchainBindingContribution(toolchainKey, toolchainKind, ToolchainBindingScope.target())
}

class ToolchainsEntity : Entity() {
  val toolchains: List<ToolchainDescription> get() = this[toolchainsAttr]

  companion object : EntityType<ToolchainsEntity>(::ToolchainsEntity) {
    val rootAttr = attr<SharedProjectRootEntity>("root")
    val kindAttr = attr<ToolchainKind>("kind")
    val toolchainsAttr = attr<List<ToolchainDescription>>("toolchains")
  }
}
