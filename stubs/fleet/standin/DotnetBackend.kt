// Stand-in for the .NET backend server started per solution: one service provider with its process
// id, serving its root from the files, PATH, a loopback debug port and the host's process execution.
package fleet.standin

import com.jetbrains.rhizomedb.all
import fleet.api.ExitStatus
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.*
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.*
import fleet.plugins.dotnet.workspace.build.readOutput
import fleet.plugins.dotnet.workspace.services.*
import fleet.util.UID
import java.io.File
import java.net.*
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*

private val slnProject = Regex("""^Project\("[^"]*"\)\s*=\s*"[^"]*",\s*"([^"]+\.csproj)"""", RegexOption.MULTILINE)
private val slnConfigurationPlatform = Regex("""^\s*([^{|=\s][^|=]*)\|([^=]*?)\s*=""", RegexOption.MULTILINE)
private val targetFrameworks = Regex("<TargetFrameworks?>([^<]*)</TargetFrameworks?>")
private val testMethod = Regex("""\[(?:Fact|Test|TestMethod)]\s*public\s+(?:async\s+)?[\w<>]+\s+(\w+)\s*\(""")

internal class DotnetBackend(private val host: Host, private val processId: Int, solutionPath: String, rootPath: String,
                             private val env: Map<String, String>) :
  DotnetOpenedDocumentStateApi, DotnetProjectApi, DotnetBackendControllerApi, UnitySolutionTrackerApi,
  SolutionConfigurationAndPlatformApi, DotnetRuntimeApi, DotnetDebugApi, UnitTestApi {

  private val solution = File(solutionPath)
  private val rootDir = File(rootPath)
  private val root = SharedProjectRootEntity.all().first { it.address.path == rootPath }
  private val configuration = MutableStateFlow(readConfigurations())
  private val connectedWorkers = MutableStateFlow(emptySet<String>())
  private lateinit var scope: CoroutineScope

  suspend fun serve(): Unit = coroutineScope {
    scope = this
    val keys = listOf<ApiKey<*>>(DotnetOpenedDocumentStateApi, DotnetProjectApi, DotnetBackendControllerApi, UnitySolutionTrackerApi,
                                 SolutionConfigurationAndPlatformApi, DotnetRuntimeApi, DotnetDebugApi, UnitTestApi)
    val provider = change {
      new(ServiceProviderEntity) {
        it[ServiceProviderEntity.processIdAttr] = ProcessId(processId)
        it[ServiceProviderEntity.rootAttr] = root
        it[ServiceProviderEntity.servicesAttr] = keys.associateWith { this@DotnetBackend }
      }
    }
    try {
      awaitCancellation()
    }
    finally {
      change { delete(provider) }
    }
  }

  private fun <T> poll(read: () -> T): Flow<T> = flow {
    while (true) {
      emit(read())
      delay(200)
    }
  }.distinctUntilChanged()

  /** The projects of the solution: those that the `.sln` names, or the `.csproj` itself. */
  private fun projects(): List<File> =
    if (solution.extension == "csproj") listOf(solution)
    else slnProject.findAll(solution.readText()).map { File(solution.parentFile, it.groupValues[1].replace('\\', '/')).normalize() }.toList()

  override fun subscribeForDocumentState(): Flow<DotnetDocumentState> = flow {
    val sent = HashMap<UID, DocumentStateResult>()
    poll { DocumentEntity.all().filter { it.file.path.startsWith(rootDir.path + "/") }.associate { it.uid to stateOf(it.file.path) } }
      .collect { states -> states.filter { (id, state) -> sent.put(id, state) != state }.forEach { (id, state) -> emit(DotnetDocumentState(id, state)) } }
  }

  private fun stateOf(path: String): DocumentStateResult {
    val projects = projects().filter { path.startsWith(it.parentFile.path + "/") }
    return if (projects.isEmpty()) DocumentStateResult.OpenedWithoutCodeInsight
    else DocumentStateResult.OpenedWithCodeInsight(projects.map { DotnetProjectId(FleetDotnetProjectDescriptor(it.path)) })
  }

  override fun subscribeProjectProperties(descriptor: FleetDotnetProjectDescriptor): Flow<DotnetProjectProperties> = poll {
    val file = File(descriptor.projectFilePath)
    if (!file.isFile) DotnetProjectProperties.Missing
    else DotnetProjectProperties.Properties(targetFrameworks.find(file.readText())?.groupValues?.get(1)?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty())
  }

  override fun subscribeToDotnetBackendException(): Flow<String> = flow {
    val reported = HashSet<String>()
    poll { projects().filter { it.isFile }.mapNotNull(::loadError) }.collect { errors -> errors.filter(reported::add).forEach { emit(it) } }
  }

  private fun loadError(project: File): String? =
    runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project) }.exceptionOrNull()?.let { "Cannot load project ${project.path}: ${it.message}" }

  override suspend fun isUnityProject() = File(rootDir, "Assets").isDirectory && File(rootDir, "ProjectSettings").isDirectory

  private fun readConfigurations(): SolutionConfigurationAndPlatform {
    val pairs = slnConfigurationPlatform.findAll(if (solution.extension == "sln") solution.readText() else "").map { it.groupValues[1].trim() to it.groupValues[2].trim() }.toList()
    val configurations = pairs.map { it.first }.toSet()
    val platforms = pairs.map { it.second }.toSet()
    return SolutionConfigurationAndPlatform(SolutionConfiguration(configurations.firstOrNull(), configurations),
                                            SolutionConfiguration(platforms.firstOrNull(), platforms))
  }

  override fun subscribe(): Flow<SolutionConfigurationAndPlatform> = configuration

  override suspend fun setConfigurationAndPlatform(configuration: String, platform: String) =
    this.configuration.update { SolutionConfigurationAndPlatform(it.configuration.copy(active = configuration), it.platform.copy(active = platform)) }

  private fun dotnetsOnPath(): List<String> =
    env["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map { File(it, "dotnet") }.filter { it.isFile }.map { it.path }

  private fun msBuildsOf(dotnet: String): List<MsBuildDescriptor> =
    File(dotnet).resolveSibling("sdk").listFiles().orEmpty().sortedBy { it.name }.map { File(it, "MSBuild.dll") }.filter { it.isFile }
      .map { MsBuildDescriptor(it.path, "MSBuild", it.parentFile.name) }

  override fun subscribeChanges(): Flow<Unit> = poll { dotnetsOnPath().associateWith(::msBuildsOf) }.map { }

  override suspend fun discoverDotnetCli() = dotnetsOnPath().map(::DotnetCli)

  override suspend fun getActiveDotnetCli() = discoverDotnetCli().firstOrNull()

  override suspend fun discoverMsBuilds() = dotnetsOnPath().flatMap(::msBuildsOf)

  override suspend fun getActiveMsBuild() = getActiveDotnetCli()?.let { msBuildsOf(it.path).lastOrNull() }

  override suspend fun getWebSocketPortForWorker(sessionId: UID): Int {
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    scope.launch(Dispatchers.IO) {
      server.use { val id = it.accept().use { worker -> worker.getInputStream().bufferedReader().readLine() }
        if (id == sessionId.id) connectedWorkers.update { workers -> workers + id }
      }
    }
    return server.localPort
  }

  override suspend fun waitForWorker(sessionId: UID) {
    connectedWorkers.first { sessionId.id in it }
  }

  private fun testsIn(path: File): List<Pair<String, String>> = path.walk().filter { it.extension == "cs" }
    .flatMap { file -> testMethod.findAll(file.readText()).map { file.path to it.groupValues[1] } }.toList()

  override fun subscribeTestFiles(): Flow<List<String>> = poll { testsIn(rootDir).map { it.first }.distinct() }

  override fun runTests(request: UnitTestLaunchRequest): Flow<UnitTestEvent> = flow {
    val path = File(request.path)
    val project = projects().firstOrNull { path == it || path.path.startsWith(it.parentFile.path + "/") } ?: solution
    val names = request.items.map { it.name }
    val tests = testsIn(if (path.isDirectory || path.extension == "cs") path else path.parentFile).map { it.second }
      .filter { names.isEmpty() || it in names }
    val nodes = tests.mapIndexed { i, name -> UnitTestNodeDto(name, UnitTestStateDto(i + 1, UnitTestItemStatus.Pending, ""), null, emptyList()) }
    emit(UnitTestEvent.TestTreeInitial(UnitTestNodeDto(path.name, UnitTestStateDto(0, UnitTestItemStatus.Pending, ""), null, nodes)))
    if (request.debug) {
      val origin = Channel<UnitTestDebuggerProcessInfo>(1)
      emit(UnitTestEvent.UnitTestDebugProcessRequest(ProcessLaunchSettings("dotnet", project.parent, arrayOf("test", project.path), emptyMap()), origin))
      waitForWorker(UID(origin.receive().debugSessionId))
    }
    var failed = 0
    for ((i, name) in tests.withIndex()) {
      emit(UnitTestEvent.NodeChanged(i + 1, UnitTestItemStatus.Running, null))
      val process = host.exec(listOf("dotnet", "test", project.path, "--filter", "Name=$name"), project.parent, emptyMap())
      emit(UnitTestEvent.NodeOutput(i + 1, OutputMessageType.Standard, process.readOutput()))
      val passed = process.exitStatus.await() == ExitStatus.Exited(0)
      if (!passed) failed++
      emit(UnitTestEvent.NodeChanged(i + 1, if (passed) UnitTestItemStatus.Passed else UnitTestItemStatus.Failed, null))
    }
    emit(UnitTestEvent.SessionFinished(if (failed == 0) RunUnitTestsStatus.Succeeded else RunUnitTestsStatus.Failed,
                                       "${tests.size - failed} of ${tests.size} tests passed"))
  }
}
