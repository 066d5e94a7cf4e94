package fleet.plugins.dotnet.common.features.projectModel

import fleet.common.topology.Host
import fleet.toolchain.common.api.*
import fleet.toolchain.protocol.ToolchainDescription
import java.io.File

const val dotnetConfiguratorId = "dotnet"

val dotnetToolchainKind = ToolchainKind("dotnet")
val msBuildToolchainKind = ToolchainKind("msbuild")
val dotnetToolchainKey = ToolchainKey("dotnet")
val msBuildToolchainKey = ToolchainKey("msbuild")

/** A path from the settings becomes a toolchain when it names a file on the host. */
fun String.toToolchainDescription(host: Host): ToolchainDescription? =
  ToolchainDescription(path = this, displayName = File(this).name).takeIf { File(this).isFile }

fun withMsBuildVersion(properties: Map<String, String>, version: String): Map<String, String> = properties + ("msBuildVersion" to version)
