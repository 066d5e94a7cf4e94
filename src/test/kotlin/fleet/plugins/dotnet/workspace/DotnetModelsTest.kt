package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.*
import fleet.common.fs.singleProjectService
import fleet.common.settings.SettingEntity
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.*
import fleet.plugins.dotnet.common.api.DocumentStateResult.*
import fleet.plugins.dotnet.common.entities.*
import fleet.plugins.dotnet.common.features.projectModel.*
import fleet.plugins.dotnet.common.features.settings.dotnetSettingKey
import fleet.plugins.dotnet.workspace.services.*
import fleet.standin.StandInHost
import fleet.toolchain.common.api.ToolchainKind
import fleet.toolchain.workspace.api.ToolchainsEntity
import fleet.util.UID
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DotnetModelsTest {
  /**
   * Opens Program.cs, Tests.cs and Notes.cs; appendText creates any of them that is missing
   * without changing existing text.
   */
  private fun StandInHost.openSample(): File = sampleSolution().also { dir ->
    listOf("App/Program.cs", "Tests/Tests.cs", "Notes.cs").forEach { openDocument(dir.resolve(it).apply { appendText("") }.path) }
  }

  private fun stateOf(file: File) = DotnetDocumentStateEntity.all().singleOrNull { it[DotnetDocumentStateEntity.documentAttr].file.path == file.path }

  /**
   * Names the project files a state has asked properties for, by file name.
   */
  private fun requested(state: DotnetDocumentStateEntity) =
    ProjectPropertiesRequestEntity.ownerAttr.entities(state).map { File(it.descriptor.projectFilePath).name }.toSet()

  private fun frameworks() = DotnetProjectPropertiesEntity.all().associate {
    File(it[DotnetProjectPropertiesEntity.descriptorAttr].projectFilePath).name to it[DotnetProjectPropertiesEntity.frameworksAttr]
  }

  /**
   * Null when no entity of that kind exists, which differs from an empty list.
   */
  private fun toolchains(kind: ToolchainKind) = ToolchainsEntity.all().singleOrNull { it[ToolchainsEntity.kindAttr] == kind }?.toolchains

  @Test
  fun `each open document gets one state, its projects' properties are requested, and a newer state replaces the requests in place`() = hostTest { host ->
    val dir = host.openSample()
    // Notes.cs is expected to open without code insight, leaving two requests for three states.
    until { DotnetDocumentStateEntity.all().size == 3 && ProjectPropertiesRequestEntity.all().size == 2 }
    val program = stateOf(dir.resolve("App/Program.cs"))!!
    assertEquals(setOf("App.csproj"), requested(program))
    assertEquals(OpenedWithoutCodeInsight, stateOf(dir.resolve("Notes.cs"))!!.state)
    // Kept so the test can show that adding a project replaces this request with a new entity.
    val old = ProjectPropertiesRequestEntity.ownerAttr.entities(program).single()
    dir.resolve("Root.csproj").writeText("<Project />")
    // Listing Root.csproj in the solution makes Program.cs belong to it as well.
    dir.resolve("Sample.sln").appendText("Project(\"{F}\") = \"Root\", \"Root.csproj\", \"{3}\"\n")
    until { requested(program) == setOf("App.csproj", "Root.csproj") }
    assertFalse(old.exists())
    assertEquals(3, DotnetDocumentStateEntity.all().size)
  }

  @Test
  fun `requested projects get their target frameworks, kept current, removed when the file goes, and a dropped request stops following its file`() = hostTest { host ->
    val dir = host.openSample()
    // Tests.csproj is expected to list net8.0 before net48.
    until { frameworks() == mapOf("App.csproj" to listOf("net8.0"), "Tests.csproj" to listOf("net8.0", "net48")) }
    dir.write("App/App.csproj", "<TargetFramework>net9.0</TargetFramework>")
    until { frameworks()["App.csproj"] == listOf("net9.0") }
    // Deleting a requested project drops its properties.
    dir.resolve("Tests/Tests.csproj").delete()
    until { frameworks().keys == setOf("App.csproj") }
    // Rewrites the solution without the App.csproj line, which leaves one request.
    dir.resolve("Sample.sln").run { writeText(readText().lines().filterNot { "App.csproj" in it }.joinToString("\n")) }
    until { ProjectPropertiesRequestEntity.all().size == 1 }
    dir.resolve("App/App.csproj").delete()
    // The pause gives a stray update time to show up: App's properties must outlive its file once
    // no request follows it.
    delay(500)
    assertEquals(setOf("App.csproj"), frameworks().keys)
  }

  @Test
  fun `the provider key keeps the states of two backends apart, and a document the database does not hold is skipped`() = hostTest { host ->
    val dir = host.openSample()
    // A second root at App puts Program.cs under two providers, hence a fourth state.
    host.addRoot(dir.resolve("App").path, "resharper-content-root")
    until { DotnetDocumentStateEntity.all().size == 4 }
    val solution = ActiveSolutionFileEntity.all().first()
    // Emits a state for a random document id straight into a collector; the count must stay at
    // four.
    DocumentStateCollector(singleProjectService(DotnetOpenedDocumentStateApi, solution.root)!!, solution)
      .emit(DotnetDocumentState(UID.random(), OpenedWithoutCodeInsight))
    assertEquals(4, DotnetDocumentStateEntity.all().size)
  }

  @Test
  fun `a Unity-shaped folder gets one marker, a plain one none`() = hostTest { host ->
    val unity = host.sampleSolution(tempDir().apply { resolve("Assets").mkdir(); resolve("ProjectSettings").mkdir() })
    host.sampleSolution()
    eventually { UnitySolutionMarkerEntity.all().singleOrNull() }
    // Gives the plain folder time to get a marker, which the next line rules out.
    delay(300)
    assertEquals(listOf(unity.path), UnitySolutionMarkerEntity.all().map { it[UnitySolutionMarkerEntity.serviceAttr].root!!.address.path })
  }

  @Test
  fun `solution configurations fill one entity, and a chosen pair reaches the backend only when complete`() = hostTest { host ->
    host.sampleSolution()
    val parameters = eventually { SolutionParametersEntity.all().singleOrNull() }
    assertEquals(listOf("Debug", setOf("Debug", "Release"), "Any CPU", setOf("Any CPU", "x64")),
                 listOf(parameters.configuration, parameters[SolutionParametersEntity.configurationsAttr], parameters.platform,
                        parameters[SolutionParametersEntity.platformsAttr]))
    val backend = singleProjectService(SolutionConfigurationAndPlatformApi, parameters[SolutionParametersEntity.rootAttr])!!.api
    // Release with no platform is an incomplete pair, so after the pause the backend must still
    // report Debug.
    change {
      set(parameters, SolutionParametersEntity.configurationAttr, "Release")
      set(parameters, SolutionParametersEntity.platformAttr, null)
    }
    delay(300)
    assertEquals("Debug", backend.subscribe().first().configuration.active)
    change { set(parameters, SolutionParametersEntity.platformAttr, "x64") }
    // Once x64 completes the pair, the backend reports Release with it, and the same single entity
    // remains.
    assertEquals("Release", backend.subscribe().first { it.platform.active == "x64" }.configuration.active)
    assertEquals(listOf(parameters), SolutionParametersEntity.all())
  }

  @Test
  fun `toolchains come from the settings and from the backend's discovery, without duplicates`() = hostTest { host ->
    val sdk = tempDir().apply { write("sdk/8.0.100/MSBuild.dll", "") }
    val configured = tempDir().resolve("dotnet").apply { writeText("") }
    // Listing the same folder twice on PATH must still yield only one toolchain from it.
    host.host.environment = mapOf("PATH" to "$sdk${File.pathSeparator}$sdk")
    change {
      new(SettingEntity) {
        it[SettingEntity.keyAttr] = dotnetSettingKey
        // The second path names no file, so it must give no toolchain.
        it[SettingEntity.valueAttr] = listOf(configured.path, tempDir().resolve("missing").path)
      }
    }
    sdk.write("dotnet", "")
    host.sampleSolution()
    // The configured path comes before the one found on PATH.
    until { toolchains(dotnetToolchainKind)?.map { it.path } == listOf(configured.path, sdk.resolve("dotnet").path) }
    // The version is expected to come from the sdk/8.0.100 folder.
    assertEquals(mapOf("msBuildVersion" to "8.0.100"), eventually { toolchains(msBuildToolchainKind)?.singleOrNull() }.properties)
  }

  @Test
  fun `trackers log backend link time, counts, unit-test files and an absent runtime, which offers no toolchain`() = hostTest { host ->
    host.host.environment = mapOf("PATH" to tempDir().path)
    val dir = host.sampleSolution()
    until { logged.any { "linked its first service provider" in it } && "Active solutions: 1, dotnet backends: 1, project properties: 0" in logged }
    until { "Unit tests found in: [${dir.resolve("Tests/Tests.cs").path}]" in logged && logged.any { it.endsWith(".NET runtime missing") } }
    // The toolchain entity exists but lists nothing when no runtime is present.
    assertEquals(emptyList<Any>(), toolchains(dotnetToolchainKind))
  }
}
