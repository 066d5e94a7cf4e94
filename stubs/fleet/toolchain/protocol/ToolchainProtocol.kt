// Stand-in for the host's toolchain description.
package fleet.toolchain.protocol

data class ToolchainDescription(val path: String, val displayName: String, val properties: Map<String, String> = emptyProperties) {
  companion object {
    val emptyProperties = emptyMap<String, String>()
  }
}
