/*
 * Builds per-host cache folders for the .NET backend under the user's home, and finds the project
 * root that holds a file.
 */
package fleet.plugins.dotnet.common

import com.jetbrains.rhizomedb.all
import fleet.api.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.*

fun getDotnetCachesPath(hostId: HostId, hostOs: Os, userHomeFsPath: String): FsPath =
  FsPath(userHomeFsPath).child(if (hostOs == Os.Windows) "AppData/Local/DotnetCaches" else ".cache/dotnet-caches").child(hostId.id)

private fun cachesOf(fs: HostFs): FsPath = getDotnetCachesPath(fs.userHome!!.hostId, fs.os, fs.userHome.path)

fun getBackendBinDir(fs: HostFs): FsPath = cachesOf(fs).child("bin")

fun getLogDirectory(fs: HostFs): FsPath = cachesOf(fs).child("log")

fun getBundledDotnetRuntime(host: Host): FsPath = getBackendBinDir(host.fs).child("runtime").child("dotnet")

fun contentRootOf(file: FileAddress): SharedProjectRootEntity? = SharedProjectRootEntity.all().firstOrNull {
  // Matching the exact path, or the path plus a slash, keeps a root /a/b from claiming /a/bc/x
  // while still claiming /a/b itself.
  it.address.hostId == file.hostId && (file.path == it.address.path || file.path.startsWith(it.address.path + "/"))
}
