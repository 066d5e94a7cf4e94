/*
 * Serializable unit test state: an integer id, an item status and a short message.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestStateDto(
  val id: Int,
  val itemStatus: UnitTestItemStatus,
  val shortMessage: String,
)
