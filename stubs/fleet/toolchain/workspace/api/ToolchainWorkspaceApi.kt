// Stand-in for the host's toolchain registry: providers and bindings are entities; the host keeps
// each root's toolchains of a kind in a ToolchainsEntity.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingKey
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.common.api.*
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.flow.Flow

class ToolchainProviderEntity : Entity() {
  val kind: ToolchainKind get() = this[kindAttr]
  val priority: Int get() = this[priorityAttr]
  val settingKey: SettingKey<List<Any?>>? get() = this[settingKeyAttr]
  val fromSettings: Host.(List<Any?>) -> List<ToolchainDescription> get() = this[fromSettingsAttr]
  val fromProject: (SharedProjectRootEntity) -> Flow<List<ToolchainDescription>> get() = this[fromProjectAttr]

  companion object : EntityType<ToolchainProviderEntity>(::ToolchainProviderEntity) {
    val idAttr = attr<ToolchainProviderId?>("id")
    val kindAttr = attr<ToolchainKind>("kind")
    val priorityAttr = attr<Int>("priority")
    val settingKeyAttr = attr<SettingKey<List<Any?>>?>("settingKey")
    val fromSettingsAttr = attr<Host.(List<Any?>) -> List<ToolchainDescription>>("fromSettings")
    val fromProjectAttr = attr<(SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>>("fromProject")
  }
}

@Suppress("UNCHECKED_CAST")
fun <S> ContributionScope.settingToolchainProvider(kind: ToolchainKind, settingKey: SettingKey<List<S>>, priority: Int,
                                                   provider: Host.(List<S>) -> List<ToolchainDescription>) {
  new(ToolchainProviderEntity) {
    it[ToolchainProviderEntity.kindAttr] = kind
    it[ToolchainProviderEntity.priorityAttr] = priority
    it[ToolchainProviderEntity.settingKeyAttr] = settingKey as SettingKey<List<Any?>>
    it[ToolchainProviderEntity.fromSettingsAttr] = provider as Host.(List<Any?>) -> List<ToolchainDescription>
  }
}

fun ContributionScope.projectToolchainProvider(id: ToolchainProviderId, kind: ToolchainKind, priority: Int,
                                               provider: (SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>) {
  new(ToolchainProviderEntity) {
    it[ToolchainProviderEntity.idAttr] = id
    it[ToolchainProviderEntity.kindAttr] = kind
    it[ToolchainProviderEntity.priorityAttr] = priority
    it[ToolchainProviderEntity.settingKeyAttr] = null
    it[ToolchainProviderEntity.fromProjectAttr] = provider
  }
}

object ToolchainBindingScope {
  fun configurator(configuratorId: String) = configuratorId
}

class ToolchainBindingEntity : Entity() {
  companion object : EntityType<ToolchainBindingEntity>(::ToolchainBindingEntity) {
    val keyAttr = attr<ToolchainKey>("key")
    val kindAttr = attr<ToolchainKind>("kind")
    val configuratorIdAttr = attr<String>("configuratorId")
  }
}

fun ContributionScope.bindToolchain(toolchainKey: ToolchainKey, toolchainKind: ToolchainKind, target: ToolchainBindingScope.() -> String) {
  new(ToolchainBindingEntity) {
    it[ToolchainBindingEntity.keyAttr] = toolchainKey
    it[ToolchainBindingEntity.kindAttr] = toolchainKind
    it[ToolchainBindingEntity.configuratorIdAttr] = ToolchainBindingScope.target()
  }
}

class ToolchainsEntity : Entity() {
  val toolchains: List<ToolchainDescription> get() = this[toolchainsAttr]

  companion object : EntityType<ToolchainsEntity>(::ToolchainsEntity) {
    val rootAttr = attr<SharedProjectRootEntity>("root")
    val kindAttr = attr<ToolchainKind>("kind")
    val toolchainsAttr = attr<List<ToolchainDescription>>("toolchains")
  }
}
