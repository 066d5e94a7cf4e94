/*
 * Serializable pair of an optional active configuration name and a set of options.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

@Serializable
data class SolutionConfiguration(val active: String?, val options: Set<String>)
