/*
 * Shared fixtures for the plug-in tests, and tests of what loading the plug-in registers and how
 * the workspace reacts to solutions. A root-logger handler collects every log message into logged.
 * hostTest clears that list, starts a StandInHost with the plug-in loaded, runs the body and then
 * cancels what the host left running, all within 30 seconds. eventually and until poll every 50
 * ms, sampleSolution writes a two-project solution and adds it as a root, and linkedProviders
 * lists the providers linked to each backend. The tests cover registration counts, post-install
 * cleanup, service sets, JSON round trips, backend start and replacement, start conditions and
 * error reporting.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.common.WorkspaceEntity
import fleet.common.topology.*
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.*
import fleet.plugins.dotnet.common.entities.*
import fleet.plugins.dotnet.common.getDotnetCachesPath
import fleet.plugins.dotnet.workspace.services.*
import fleet.standin.StandInHost
import fleet.workspace.notifications.ReportedExceptionEntity
import fleet.workspace.run.api.*
import java.io.File
import java.nio.file.Files
import java.util.logging.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * The handler is attached once, when the file's top-level properties are first initialised, and
 * stays on the root logger for the rest of the JVM. Only the raw message is kept, without
 * formatting or parameters.
 */
val logged = mutableListOf<String>().also { lines ->
  Logger.getLogger("").addHandler(object : Handler() {
    // publish may run on whichever thread logs; it takes the same lock hostTest uses to clear the
    // list.
    override fun publish(record: LogRecord) = synchronized(lines) { lines += record.message }
    override fun flush() {}
    override fun close() {}
  })
}

fun tempDir(): File = Files.createTempDirectory("dotnet").toFile()

/** Loads the plug-in into a new stand-in host, runs the body, then stops the host. */
fun hostTest(smartMode: Boolean = true, body: suspend CoroutineScope.(StandInHost) -> Unit) = runBlocking {
  // Clearing at the start gives each test only its own log lines, since the handler lives across
  // tests.
  synchronized(logged) { logged.clear() }
  // Any polling loop that never succeeds ends here with a timeout exception, which fails the test.
  withTimeout(30_000) {
    // The host gets this scope, so the coroutines it launches are children of the timeout block.
    StandInHost(this, tempDir().path, smartMode).apply { load(DotnetWorkspacePlugin()) }.let { body(it) }
    // Cancels the host's remaining coroutines; without this, the block would wait on them until
    // the timeout.
    coroutineContext.cancelChildren()
  }
}

/**
 * There is no limit of its own; the caller's timeout bounds the loop.
 */
suspend fun <T : Any> eventually(f: () -> T?): T {
  // A null result from f leads to a 50 ms delay and another try; the first non-null value is
  // returned.
  while (true) f()?.let { return it } ?: delay(50)
}

/**
 * Turns the condition into true or null, so eventually returns once the condition holds.
 */
suspend fun until(condition: () -> Boolean) = eventually { true.takeIf { condition() } }

/**
 * Creates the missing parent directories first, so nested paths such as "App/App.csproj" can be
 * written.
 */
fun File.write(path: String, text: String) = resolve(path).apply { parentFile.mkdirs() }.writeText(text)

/** Sample.sln naming App (net8.0) and Tests (net8.0 and net48) with their sources, added as a content root. */
fun StandInHost.sampleSolution(dir: File = tempDir(), tag: String = "resharper-content-root"): File {
  // The solution lists App and Tests with backslash project paths and two configurations,
  // Debug|Any CPU and Release|x64.
  dir.write("Sample.sln", """Project("{F}") = "App", "App\App.csproj", "{1}"
Project("{F}") = "Tests", "Tests\Tests.csproj", "{2}"
GlobalSection(SolutionConfigurationPlatforms) = preSolution
Debug|Any CPU = D
Release|x64 = R
EndGlobalSection
""")
  dir.write("App/App.csproj", "<Project><PropertyGroup><TargetFramework>net8.0</TargetFramework></PropertyGroup></Project>")
  // Tests uses the plural TargetFrameworks element to name two frameworks, while App names one.
  dir.write("Tests/Tests.csproj", "<Project><PropertyGroup><TargetFrameworks>net8.0;net48</TargetFrameworks></PropertyGroup></Project>")
  dir.write("App/Program.cs", "class Program {}")
  // Adds carries [Fact] and Subtracts carries [Test]; the unit-test run filters on these names.
  dir.write("Tests/Tests.cs", "class Tests {\n  [Fact]\n  public void Adds() {}\n  [Test]\n  public async Task Subtracts() {}\n}")
  // Nothing starts for a root under a tag other than the default one, as the smart-mode test
  // shows.
  addRoot(dir.path, tag)
  return dir
}

/**
 * Gathers the service providers of every backend's services container; its size counts the linked
 * backends.
 */
fun linkedProviders() = DotnetBackendEntity.all().flatMap { getMany(it.dotnetBackendServicesContainer, DotnetBackendServicesContainer.servicesAttr) }

class WorkspaceTest {
  @Test
  fun `load registers launchers, debug support, preprocessors, configurator, toolchains, controller, services and workers`() = hostTest { host ->
    val registered = (host.contributions + Db.entities).groupingBy { it.javaClass.simpleName.removeSuffix("Contribution") }.eachCount()
    // Each expected count pairs with the name at the same position; for example, 4 belongs to
    // ToolchainProvider.
    assertEquals(listOf(3, 1, 4, 2, 1, 1, 1), listOf("DebugSupportEntity", "ProjectConfigurator", "ToolchainProvider", "ToolchainBinding",
                                                    "BackendController", "WorkspaceServices", "PostInstallHook").map { registered[it] })
    assertEquals(listOf(6, 3), listOf(Db.entities.count { it is RunTaskLauncher }, Db.entities.count { it is RunTaskPreprocessor }))
    // An exact log line is needed; with no solution added, all three counts read 0.
    until { "Active solutions: 0, dotnet backends: 0, project properties: 0" in logged }
  }

  @Test
  fun `the post-install hook registers the legacy backend folder for cleanup, and fails without the host`() = hostTest { host ->
    val fs = host.host.fs
    // The legacy folder is "backend" under this host's caches path, created so the hook has
    // something to register.
    val legacy = File(getDotnetCachesPath(host.host.hostId, fs.os, fs.userHome!!.path).resolveChild("backend").path).apply { mkdirs() }
    host.runPostInstallHooks()
    // The test expects the folder to be gone right after one cleanup run.
    host.host.cleanup.run()
    assertFalse(legacy.exists())
    // With no hosts registered the hook cannot find its host and fails with IllegalStateException.
    Host.hosts.clear()
    assertTrue(runCatching { host.runPostInstallHooks() }.exceptionOrNull() is IllegalStateException)
  }

  @Test
  fun `workspace services are registered, the settings service only outside test mode`() {
    hostTest { assertEquals(setOf(ActiveSolutionApi, DotnetBuildApi, ReSharperSettingsApi), ServiceProviderEntity.all().single().services.keys) }
    System.setProperty("fleet.dotnet.isTestMode", "")
    try {
      hostTest { assertEquals(setOf(ActiveSolutionApi, DotnetBuildApi), ServiceProviderEntity.all().single().services.keys) }
    }
    finally {
      // Clearing the property keeps test mode off for later tests in the same JVM.
      System.clearProperty("fleet.dotnet.isTestMode")
    }
  }

  @Test
  fun `unit-test protocol types round-trip through JSON, the origin channel included`() = runBlocking {
    // Capacity 1 lets the send below finish before receive is called.
    val origin = Channel<UnitTestDebuggerProcessInfo>(1)
    val events = listOf(UnitTestEvent.NodeChanged(1, UnitTestItemStatus.Passed, null), UnitTestEvent.SessionFinished(RunUnitTestsStatus.Failed, "0 of 1"),
                        UnitTestEvent.UnitTestDebugProcessRequest(ProcessLaunchSettings("dotnet", "/", arrayOf("test"), emptyMap()), origin))
    // Each event is encoded and decoded as the polymorphic UnitTestEvent type.
    val decoded = events.map { Json.decodeFromString<UnitTestEvent>(Json.encodeToString<UnitTestEvent>(it)) }
    // The third event is checked by behaviour instead: a send on its decoded origin must arrive on
    // the original channel.
    assertEquals(events.take(2), decoded.take(2))
    (decoded[2] as UnitTestEvent.UnitTestDebugProcessRequest).origin.send(UnitTestDebuggerProcessInfo("session"))
    assertEquals("session", origin.receive().debugSessionId)
    val request = """{"debug":true,"path":"p","namespace":"","category":"","items":[],"list":false,"pathType":null,"groupings":null}"""
    // The JSON has no testId key, so testId decodes as null.
    assertNull(Json.decodeFromString<UnitTestLaunchRequest>(request).testId)
  }

  @Test
  fun `the sln becomes active and its backend starts and links by process id, and a new active solution replaces the backend`() = hostTest { host ->
    val dir = host.sampleSolution()
    // The first backend's provider gives the process id that the replacement is compared against.
    val old = eventually { linkedProviders().singleOrNull() }.processId.id
    assertEquals(listOf(old), DotnetBackendEntity.all().map { it[DotnetBackendEntity.processIdAttr] })
    assertEquals(dir.resolve("Sample.sln").path, ActiveSolutionFileEntity.all().single().fileAddress.path)
    val project = dir.resolve("App/App.csproj").path
    // Making App.csproj the active solution should stop the old backend and start a new one.
    each(ActiveSolutionApi).matches().single().api.setActiveSolution(FileAddress(host.host.hostId, project))
    assertEquals(old + 1, eventually { linkedProviders().singleOrNull()?.processId?.id?.takeIf { it != old } })
    assertEquals(listOf(old + 1), DotnetBackendEntity.all().map { it[DotnetBackendEntity.processIdAttr] })
    assertEquals(listOf(project), ActiveSolutionFileEntity.all().map { it.fileAddress.path })
    // The replacement reuses the installed backend, so only one installation exists.
    assertEquals(1, InstalledDotnetBackendEntity.all().size)
  }

  @Test
  fun `nothing starts without a solution, for another tag, or before smart mode, and a csproj waits until it reads as a project`() = hostTest(false) { host ->
    host.addRoot(tempDir().path, "resharper-content-root")
    host.sampleSolution(tag = "other")
    host.sampleSolution()
    // "<Project" is not well-formed XML, so this csproj does not read as a project yet.
    val project = tempDir().apply { host.addRoot(path, "resharper-content-root") }.resolve("App.csproj").apply { writeText("<Project") }
    // Active solution files are recorded even before smart mode is on.
    until { ActiveSolutionFileEntity.all().size == 2 }
    delay(300)
    // After 300 ms there are still no download requests, showing that nothing starts before smart
    // mode.
    assertTrue(DownloadDotnetBackendRequestEntity.all().isEmpty())
    change { set(host.workspace, WorkspaceEntity.smartModeEnabledAttr, true) }
    until { linkedProviders().size == 1 }
    delay(300)
    // After another 300 ms there is still one provider, so the malformed csproj has not started a
    // backend.
    assertEquals(1, linkedProviders().size)
    // Once the file parses as a project, a second backend links.
    project.writeText("<Project />")
    until { linkedProviders().size == 2 }
  }

  @Test
  fun `a broken project shows its message in the log and the exception reporter`() = hostTest { host ->
    host.sampleSolution().resolve("Tests/Tests.csproj").writeText("<Project>")
    val event = eventually { ReportedExceptionEntity.all().firstOrNull()?.event }
    // The reported message must name the file and also appear verbatim among the logged lines.
    assertTrue("Tests.csproj" in event.message && event.message in logged)
  }
}
