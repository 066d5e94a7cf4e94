/*
 * Carries the settings for launching, debugging or listing unit tests as one kotlinx-serializable
 * value.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.plugins.dotnet.common.features.run.PathType
import kotlinx.serialization.Serializable

/**
 * Only testId, targetFramework and provider have defaults, so with default Json settings input
 * must include every other field, even nullable pathType and groupings.
 */
@Serializable
internal data class UnitTestLaunchRequest(
  val debug: Boolean,
  val path: String,
  val namespace: String,
  val category: String,
  val testId: String? = null,
  val targetFramework: String? = null,
  val provider: String? = null,
  val items: Array<UnitTestItem>,
  val list: Boolean,
  val pathType: PathType?,
  val groupings: List<String>?
)
