// The start: does the host's part for one folder and prints the entities that result.
package fleet.standin

import com.jetbrains.rhizomedb.Db
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import java.io.File
import kotlinx.coroutines.*

fun main(args: Array<String>) {
  val folder = File(args.single()).canonicalFile
  runBlocking {
    val host = StandInHost(this)
    host.load(DotnetWorkspacePlugin())
    host.runPostInstallHooks()
    host.addRoot(folder.path, "resharper-content-root")
    folder.walk().filter { it.extension == "cs" }.forEach { host.openDocument(it.path) }
    delay(3000)
    (host.contributions + Db.entities).forEach(::println)
    coroutineContext.cancelChildren()
  }
}
