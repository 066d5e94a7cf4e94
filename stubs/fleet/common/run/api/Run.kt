// Stand-in for the host's run nodes and the task types it may debug.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.api.ExitStatus
import fleet.kernel.SharedChangeScope

sealed interface RunNodeStatus {
  data object Starting : RunNodeStatus

  data object Running : RunNodeStatus

  data class Finished(val exitStatus: ExitStatus) : RunNodeStatus
}

class RunNodeEntity : Entity() {
  val status: RunNodeStatus get() = this[statusAttr]
  val output: String get() = this[outputAttr]

  companion object : EntityType<RunNodeEntity>(::RunNodeEntity) {
    val titleAttr = attr<String>("title")
    val statusAttr = attr<RunNodeStatus>("status")
    val outputAttr = attr<String>("output")
  }
}

fun SharedChangeScope.RunNodeEntity(title: String, status: RunNodeStatus): RunNodeEntity = new(RunNodeEntity) {
  it[RunNodeEntity.titleAttr] = title
  it[RunNodeEntity.statusAttr] = status
  it[RunNodeEntity.outputAttr] = ""
}

class DebugSupportEntity : Entity() {
  companion object : EntityType<DebugSupportEntity>(::DebugSupportEntity) {
    val typeAttr = attr<String>("type")
  }
}
