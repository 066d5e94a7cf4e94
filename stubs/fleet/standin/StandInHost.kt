// Stand-in for the host IDE: loads a plug-in, serves its contributions for each project root and runs
// tasks, all on the caller's thread.
package fleet.standin

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.*
import fleet.common.run.api.*
import fleet.common.ship.PostInstallHookContribution
import fleet.common.topology.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.kernel.rete.*
import fleet.plugins.smartMode.workspace.api.*
import fleet.protocol.run.RunTask
import fleet.toolchain.common.api.ToolchainKind
import fleet.toolchain.workspace.api.*
import fleet.workspace.run.api.*
import fleet.workspace.topology.WorkspaceServicesContribution
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class StandInHost(private val scope: CoroutineScope, userHome: String = System.getProperty("user.home"), smartMode: Boolean = true) {
  val host: Host
  val workspace: WorkspaceEntity
  private val pluginScope = PluginScope(scope)
  private val loaded = ContributionScope()
  val contributions: List<Any> get() = loaded.contributions

  init {
    Db.entities.clear()
    Host.hosts.clear()
    host = Host(HostId("local"), if (File.separatorChar == '\\') Os.Windows else Os.Linux, userHome, scope).also { Host.hosts += it }
    workspace = change {
      new(WorkspaceEntity) {
        it[WorkspaceEntity.workspaceHostIdAttr] = host.hostId
        it[WorkspaceEntity.smartModeEnabledAttr] = smartMode
      }
    }
  }

  fun load(plugin: Plugin<*>) {
    with(plugin) { loaded.load(pluginScope) }
    loaded.workers.forEach { worker -> scope.launch { worker() } }
    for (services in contributions.filterIsInstance<WorkspaceServicesContribution>()) {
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
        contributions.filterIsInstance<ToolchainProviderContribution>().map { it.kind }.distinct().forEach { kind -> launch { offerToolchains(root, kind) } }
      }
    }
  }

  /** Calls the root tag's configurators through its backend controller while smart mode is on. */
  private suspend fun configure(root: SharedProjectRootEntity) = collectLatest(query { currentWorkspaceOrDie().smartModeEnabled }) { on ->
    if (on) {
      for (configurator in contributions.filterIsInstance<ProjectConfiguratorContribution>().filter { it.tag == root.tag.label }) {
        val controller = contributions.filterIsInstance<BackendControllerContribution>().firstOrNull { it.tag == configurator.tag } ?: continue
        launch { controller.controller(configurator.id, emptyList()) { configurator.configurator.configure(root) } }
      }
    }
  }

  /** The root's toolchains of a kind, in the order of the providers' priorities. */
  private suspend fun offerToolchains(root: SharedProjectRootEntity, kind: ToolchainKind) {
    val lists = contributions.filterIsInstance<ToolchainProviderContribution>().filter { it.kind == kind }.sortedBy { it.priority }
      .map { it.offers(host, root).onStart { emit(emptyList()) } }
    val entity = change {
      new(ToolchainsEntity) {
        it[ToolchainsEntity.rootAttr] = root
        it[ToolchainsEntity.kindAttr] = kind
        it[ToolchainsEntity.toolchainsAttr] = emptyList()
      }
    }
    combine(lists) { it.toList().flatten() }.collect { change { set(entity, ToolchainsEntity.toolchainsAttr, it) } }
  }

  suspend fun runPostInstallHooks() = contributions.filterIsInstance<PostInstallHookContribution>().forEach { it.hook() }

  fun addRoot(path: String, tag: String) = change {
    new(SharedProjectRootEntity) {
      it[SharedProjectRootEntity.addressAttr] = FileAddress(host.hostId, path)
      it[SharedProjectRootEntity.tagAttr] = ProjectRootTag(tag)
    }
  }

  fun openDocument(path: String) = change { new(DocumentEntity) { it[DocumentEntity.fileAttr] = FileAddress(host.hostId, path) } }

  /** Runs the preprocessors, then the launcher, and shows the output in the run node until it ends. */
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
