/*
 * Configures a .NET project root by serving its backend and its solution configuration side by
 * side. It also offers a lookup of a root's active solutions and a check that the active project
 * files parse.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.*
import fleet.api.extension
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.*
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*

class DotnetProjectConfigurator(val pluginScope: PluginScope) : ProjectConfigurator {
  override suspend fun configure(root: SharedProjectRootEntity) {
    coroutineScope {
      launch { serveRootBackend(root) }
      launch { serveRootSolutionConfiguration(root) }
    }
  }

  // Starts serveSolutionBackends with a mutable holder that begins as an empty set of active
  // solutions, together with the root's host id.
  internal suspend fun serveBackend(projectRootEntity: SharedProjectRootEntity) =
    serveSolutionBackends(projectRootEntity, Ref.ObjectRef<Set<ActiveSolutionFileEntity>>().apply { element = emptySet() },
                          projectRootEntity.address.hostId)

  // collectLatest cancels the serving of an older lookup when a new one arrives; a null lookup
  // serves nothing until the next one.
  internal suspend fun serveSolutionConfiguration(projectRootEntity: SharedProjectRootEntity) =
    collectLatest(query(SolutionConfigurationLookup(projectRootEntity))) { lookup ->
      if (lookup != null) serveSolutionConfiguration(lookup.first, projectRootEntity, lookup.second)
    }

  fun activeSolutionsOf(projectRootEntity: SharedProjectRootEntity): Set<ActiveSolutionFileEntity> =
    ActiveSolutionFileEntity.rootAttr.entities(projectRootEntity)

  /** Holds once each active `.csproj` file exists and reads as a project. */
  fun solutionLoaded(): Boolean = ActiveSolutionFileEntity.all().filter { it.fileAddress.extension == "csproj" }.all {
    // Any read or parse failure counts as not loaded; files with other extensions are never
    // checked, and with no csproj at all the check holds.
    runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(it.fileAddress.path)).documentElement.tagName == "Project" }
      .getOrDefault(false)
  }
}
