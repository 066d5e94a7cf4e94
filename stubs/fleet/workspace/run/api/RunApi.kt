// Stand-in for the host's run API: launchers and preprocessors are entities keyed by task type.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Attribute
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.RunTask

data class RunOutput(val runNodeEntity: RunNodeEntity, val process: ExecApiProcess)

interface RunTaskLauncher {
  suspend fun launch(runTask: RunTask, debug: Boolean, pluginScope: PluginScope): RunOutput

  companion object {
    val typeAttr = Attribute<RunTaskLauncher, String>("type")
  }
}

/** Runs before the launcher; an output it returns is shown instead of launching. */
interface RunTaskPreprocessor {
  suspend fun preprocess(runTask: RunTask): RunOutput?

  companion object {
    val typeAttr = Attribute<RunTaskPreprocessor, String>("type")
  }
}
