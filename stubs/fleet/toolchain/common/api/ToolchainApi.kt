// Stand-in for the host's toolchain identifiers.
package fleet.toolchain.common.api

data class ToolchainProviderId(val id: String)

data class ToolchainKind(val id: String)

data class ToolchainKey(val id: String)
