// Stand-in for the .NET runtime (`dotnet`): runs the backend and debugger worker stand-ins; any other
// command prints itself and exits 0, or 1 when a file that it names is missing.
package fleet.standin

import fleet.common.topology.Host
import fleet.rpc.core.Blob
import java.io.File
import java.net.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.SendChannel

private val namedFile = Regex(".+\\.(sln|csproj|dll|exe)")

internal suspend fun runDotnet(host: Host, args: List<String>, workingDir: String, env: Map<String, String>, out: SendChannel<Blob>): Int {
  val target = File(args.getOrElse(1) { "" }).name
  suspend fun print(line: String) = out.send(Blob("$line\n".encodeToByteArray()))
  when {
    args.firstOrNull() == "exec" && target == "DotnetBackend.dll" -> DotnetBackend(host, args[2].toInt(), args[3], workingDir, env).serve()
    args.firstOrNull() == "exec" && target.startsWith("DebuggerWorker.") -> {
      val sessionId = env.getValue("DebuggerSessionId")
      withContext(Dispatchers.IO) {
        Socket(InetAddress.getLoopbackAddress(), env.getValue("DebuggerServicePort").toInt()).use { it.getOutputStream().write("$sessionId\n".toByteArray()) }
      }
      print("Debugger worker $target connected for session $sessionId")
    }
    else -> {
      print("dotnet ${args.joinToString(" ")}")
      val missing = args.firstOrNull { namedFile.matches(it) && !File(workingDir).resolve(it).exists() }
      if (missing != null) {
        print("error: file not found: $missing")
        return 1
      }
    }
  }
  return 0
}
