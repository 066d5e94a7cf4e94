// Stand-in for the host IDE: it makes the local host and a workspace, loads a plug-in, starts its
// workers and workspace services, calls its configurators and toolchain providers for each project
// root, and runs tasks with its preprocessors and launchers. Everything runs on the caller's thread.
package fleet.standin

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.*
import fleet.common.run.api.*
import fleet.common.settings.settingValue
import fleet.common.ship.PostInstallHookEntity
import fleet.common.topology.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.kernel.rete.*
import fleet.plugins.smartMode.workspace.api.*
import fleet.protocol.run.RunTask
import fleet.toolchain.common.api.ToolchainKind
import fleet.toolchain.workspace.api.*
import fleet.workspace.run.api.*
import fleet.workspace.topology.WorkspaceServicesEntity
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class StandInHost(private val scope: CoroutineScope, userHome: String = System.getProperty("user.home"), smartMode: Boolean = true) {
  val host: Host
  val workspace: WorkspaceEntity
  private val pluginScope = PluginScope(scope)

  init {
    Db.entities.clear()
    Host.hosts.clear()
    val os = System.getProperty("os.name").let { if (it.startsWith("Windows")) Os.Windows else if (it.startsWith("Mac")) Os.MacOs else Os.Linux }
    host = Host(HostId("local"), os, userHome, scope).also { Host.hosts += it }
    workspace = change {
      new(WorkspaceEntity) {
        it[WorkspaceEntity.workspaceHostIdAttr] = host.hostId
        it[WorkspaceEntity.smartModeEnabledAttr] = smartMode
      }
    }
  }

  fun load(plugin: Plugin<*>) {
    val contributions = ContributionScope()
    with(plugin) { contributions.load(pluginScope) }
    contributions.workers.forEach { worker -> scope.launch { worker() } }
    for (services in WorkspaceServicesEntity.all()) {
      change {
        new(ServiceProviderEntity) {
          it[ServiceProviderEntity.processIdAttr] = ProcessId(0)
          it[ServiceProviderEntity.rootAttr] = null
          it[ServiceProviderEntity.servicesAttr] = services.factory(scope).registration().services
        }
      }
    }
    scope.launch {
      each(SharedProjectRootEntity).launchOnEach { root ->
        launch { configure(root) }
        ToolchainProviderEntity.all().map { it.kind }.distinct().forEach { kind -> launch { offerToolchains(root, kind) } }
      }
    }
  }

  /** Calls the configurators of the root's tag, each through the tag's backend controller, while smart mode is on. */
  private suspend fun configure(root: SharedProjectRootEntity) = collectLatest(query { currentWorkspaceOrDie().smartModeEnabled }) { on ->
    if (on) {
      for (configurator in ProjectConfiguratorEntity.all().filter { it.tag == root.tag.label }) {
        val controller = entity(BackendControllerEntity.tagAttr, configurator.tag)?.controller ?: continue
        launch { controller(configurator.id, emptyList()) { configurator.configurator.configure(root) } }
      }
    }
  }

  /** Keeps the root's toolchains of a kind: the providers' lists in the order of their priorities. */
  private suspend fun offerToolchains(root: SharedProjectRootEntity, kind: ToolchainKind) {
    val providers = ToolchainProviderEntity.all().filter { it.kind == kind }.sortedBy { it.priority }
    val lists = providers.map { provider ->
      val key = provider.settingKey
      val offered = if (key != null) queryAsFlow { settingValue(key) ?: emptyList() }.map { provider.fromSettings(host, it) }
      else provider.fromProject(root)
      offered.onStart { emit(emptyList()) }
    }
    combine(lists) { it.toList().flatten() }.collect { toolchains ->
      change {
        val entity = ToolchainsEntity.all().firstOrNull { it[ToolchainsEntity.rootAttr] == root && it[ToolchainsEntity.kindAttr] == kind }
                     ?: new(ToolchainsEntity) {
                       it[ToolchainsEntity.rootAttr] = root
                       it[ToolchainsEntity.kindAttr] = kind
                     }
        set(entity, ToolchainsEntity.toolchainsAttr, toolchains)
      }
    }
  }

  suspend fun runPostInstallHooks() = PostInstallHookEntity.all().forEach { it.hook() }

  fun addRoot(path: String, tag: String) = change {
    new(SharedProjectRootEntity) {
      it[SharedProjectRootEntity.addressAttr] = FileAddress(host.hostId, path)
      it[SharedProjectRootEntity.tagAttr] = ProjectRootTag(tag)
    }
  }

  fun openDocument(path: String) = change { new(DocumentEntity) { it[DocumentEntity.fileAttr] = FileAddress(host.hostId, path) } }

  /** Runs the task's preprocessors and then its launcher, and shows the output in its run node until the output ends. */
  suspend fun runTask(task: RunTask, debug: Boolean = false): RunNodeEntity {
    val output = entities(RunTaskPreprocessor.typeAttr, task.type).firstNotNullOfOrNull { it.preprocess(task) }
                 ?: checkNotNull(entity(RunTaskLauncher.typeAttr, task.type)) { "no launcher for ${task.type}" }
                   .launch(task, debug && entity(DebugSupportEntity.typeAttr, task.type) != null, pluginScope)
    val node = output.runNodeEntity
    for (channel in listOf(output.process.stdout, output.process.stderr)) {
      for (blob in channel) change { set(node, RunNodeEntity.outputAttr, node.output + blob.bytes.decodeToString()) }
    }
    return node
  }
}
