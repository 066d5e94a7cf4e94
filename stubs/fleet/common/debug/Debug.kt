// Stand-in for the host's debug sessions.
package fleet.common.debug

import com.jetbrains.rhizomedb.*
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.debug.DebugSessionId
import kotlinx.serialization.json.JsonElement

class DebugSessionEntity : Entity() {
  val debugSessionId: DebugSessionId get() = this[debugSessionIdAttr]

  companion object : EntityType<DebugSessionEntity>(::DebugSessionEntity) {
    val attachTypeAttr = attr<String>("attachType")
    val attachInfoAttr = attr<JsonElement>("attachInfo")
    val runNodeAttr = attr<RunNodeEntity>("runNode")
    val debugSessionIdAttr = attr<DebugSessionId>("debugSessionId")
    val restartableAttr = attr<Boolean>("restartable")
  }
}

fun SharedChangeScope.createDebugSessionEntity(runDebugAttachType: String, attachInfo: JsonElement, runNodeEntity: RunNodeEntity,
                                               debugSessionId: DebugSessionId, restartable: Boolean) = new(DebugSessionEntity) {
  it[DebugSessionEntity.attachTypeAttr] = runDebugAttachType
  it[DebugSessionEntity.attachInfoAttr] = attachInfo
  it[DebugSessionEntity.runNodeAttr] = runNodeEntity
  it[DebugSessionEntity.debugSessionIdAttr] = debugSessionId
  it[DebugSessionEntity.restartableAttr] = restartable
}
