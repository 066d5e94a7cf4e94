/*
 * Defines the serializable events of a unit-test session: an initial tree, then node additions,
 * status changes, removals and output keyed by integer ids, a finishing status, and a
 * debug-process request that carries a reply channel.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.rpc.core.SendChannelSerializer
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

@Serializable
sealed class UnitTestEvent {
  @Serializable
  data class TestTreeInitial(val root: UnitTestNodeDto) : UnitTestEvent()

  @Serializable
  data class NodeAdded(val parentId: Int, val node: UnitTestNodeDto) : UnitTestEvent()

  /**
   * shortMessage is nullable, so a status change may arrive without any text.
   */
  @Serializable
  data class NodeChanged(
    val id: Int,
    val itemStatus: UnitTestItemStatus,
    val shortMessage: String?
  ) : UnitTestEvent()

  @Serializable
  data class NodeRemoved(val nodeId: Int) : UnitTestEvent()

  @Serializable
  data class NodeOutput(
    val id: Int,
    val messageType: OutputMessageType,
    val message: String
  ): UnitTestEvent()

  @Serializable
  data class SessionFinished(val status: RunUnitTestsStatus, val message: String) : UnitTestEvent()

  @Serializable
  data class UnitTestDebugProcessRequest(
    val launchSettings: ProcessLaunchSettings,
    @Serializable(with = SendChannelSerializer::class)
    val origin: SendChannel<UnitTestDebuggerProcessInfo>
    ): UnitTestEvent()
}
