package fleet.plugins.dotnet.common

import com.jetbrains.rhizomedb.all
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.HostId
import fleet.api.Os
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.common.topology.HostFs

fun getDotnetCachesPath(hostId: HostId, hostOs: Os, userHomeFsPath: String): FsPath =
  FsPath(userHomeFsPath).child(if (hostOs == Os.Windows) "AppData/Local/DotnetCaches" else ".cache/dotnet-caches").child(hostId.id)

fun getBackendBinDir(fs: HostFs): FsPath = getDotnetCachesPath(fs.userHome!!.hostId, fs.os, fs.userHome.path).child("bin")

fun getLogDirectory(fs: HostFs): FsPath = getDotnetCachesPath(fs.userHome!!.hostId, fs.os, fs.userHome.path).child("log")

fun getBundledDotnetRuntime(host: Host): FsPath = getBackendBinDir(host.fs).child("runtime").child("dotnet")

/** The project root that holds the file, on the file's host. */
fun contentRootOf(file: FileAddress): SharedProjectRootEntity? = SharedProjectRootEntity.all().firstOrNull {
  it.address.hostId == file.hostId && (file.path == it.address.path || file.path.startsWith(it.address.path + "/"))
}
