/*
 * Builds a project by running dotnet build in the project's folder on its host, and reports the
 * exit result and the printed text.
 */
package fleet.plugins.dotnet.workspace.build

import fleet.api.*
import fleet.api.exec.ExecApiProcess
import fleet.common.topology.Host
import fleet.plugins.dotnet.common.api.*
import java.io.File

/**
 * All of stdout comes before any of stderr, so lines from the two streams are not interleaved.
 */
suspend fun ExecApiProcess.readOutput(): String = buildString {
  for (blob in stdout) append(blob.bytes.decodeToString())
  for (blob in stderr) append(blob.bytes.decodeToString())
}

internal class WorkspaceDotnetBuildApi : DotnetBuildApi {
  override suspend fun build(project: FileAddress): DotnetBuildResult {
    val host = checkNotNull(Host.lookup(project.hostId))
    val process = host.exec(listOf("dotnet", "build", project.path), File(project.path).parent, emptyMap())
    val output = process.readOutput()
    return DotnetBuildResult(process.exitStatus.await() == ExitStatus.Exited(0), output)
  }
}
