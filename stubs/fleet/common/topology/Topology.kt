// Stand-in for the host's service topology: service providers, and hosts (this machine).
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.api.exec.ExecApiProcess
import fleet.common.cleanup.Cleanup
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.Query
import fleet.rpc.core.Blob
import fleet.standin.runDotnet
import java.io.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

interface ApiKey<A : Any>

class ApiRegistration {
  val services = LinkedHashMap<ApiKey<*>, Any>()
}

fun <A : Any> ApiRegistration.register(key: ApiKey<A>, api: A) {
  services[key] = api
}

data class ProcessId(val id: Int)

data class Service<A>(val api: A, val provider: ServiceProviderEntity)

class ServiceProviderEntity : Entity() {
  val root: SharedProjectRootEntity? get() = this[rootAttr]
  val services: Map<ApiKey<*>, Any> get() = this[servicesAttr]

  companion object : EntityType<ServiceProviderEntity>(::ServiceProviderEntity) {
    val processIdAttr = attr<ProcessId>("processId")
    val rootAttr = attr<SharedProjectRootEntity?>("root")
    val servicesAttr = attr<Map<ApiKey<*>, Any>>("services")
  }
}

val ServiceProviderEntity.processId: ProcessId get() = this[ServiceProviderEntity.processIdAttr]

@Suppress("UNCHECKED_CAST")
fun <A : Any> each(key: ApiKey<A>): Query<Service<A>> =
  Query { ServiceProviderEntity.all().mapNotNullTo(LinkedHashSet()) { p -> p.services[key]?.let { Service(it as A, p) } } }

class HostFs(val os: Os, val userHome: FileAddress?)

/** This machine; an executable named `dotnet` runs the .NET runtime stand-in. */
class Host(val hostId: HostId, val os: Os, userHome: String, private val scope: CoroutineScope) {
  val fs = HostFs(os, FileAddress(hostId, userHome))
  val cleanup = Cleanup()
  var environment: Map<String, String> = System.getenv()

  fun exec(command: List<String>, workingDir: String, env: Map<String, String>): ExecApiProcess {
    val out = Channel<Blob>(Channel.UNLIMITED)
    val err = Channel<Blob>(Channel.UNLIMITED)
    val exit = scope.async {
      try {
        if (File(command[0]).name == "dotnet") ExitStatus.Exited(runDotnet(this@Host, command.drop(1), workingDir, environment + env, out))
        else runProcess(command, workingDir, environment + env, out)
      }
      catch (e: java.io.IOException) {
        err.send(Blob("${e.message}\n".encodeToByteArray()))
        ExitStatus.Other
      }
      finally {
        out.close()
        err.close()
      }
    }
    return ExecApiProcess(out, err, exit)
  }

  fun deliver(bundledFile: String, into: FsPath) {
    File(into.path).mkdirs()
    File(into.path, bundledFile).writeText("$bundledFile\n")
  }

  companion object {
    val hosts = mutableListOf<Host>()

    fun lookup(hostId: HostId): Host? = hosts.firstOrNull { it.hostId == hostId }
  }
}

private suspend fun runProcess(command: List<String>, dir: String, env: Map<String, String>, out: SendChannel<Blob>) = runInterruptible(Dispatchers.IO) {
  val process = ProcessBuilder(command).directory(File(dir)).redirectErrorStream(true).apply { environment().putAll(env) }.start()
  process.inputStream.bufferedReader().forEachLine { out.trySend(Blob("$it\n".encodeToByteArray())) }
  ExitStatus.Exited(process.waitFor())
}

class Fsdaemon(val host: Host) {
  val cleanup: Cleanup get() = host.cleanup

  companion object {
    fun lookup(hostId: HostId): Fsdaemon? = Host.lookup(hostId)?.let(::Fsdaemon)
  }
}
