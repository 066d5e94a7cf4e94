/*
 * Sets the active solution by recording a shared action for the file and its project root.
 */
package fleet.plugins.dotnet.workspace.services

import fleet.api.FileAddress
import fleet.kernel.*
import fleet.plugins.dotnet.common.api.ActiveSolutionApi
import fleet.plugins.dotnet.common.contentRootOf

internal class WorkspaceActiveSolutionApi : ActiveSolutionApi {
  override suspend fun setActiveSolution(file: FileAddress) {
    change {
      // A file that lies in no root throws with this message.
      shared(SetActiveSolutionAction(checkNotNull(contentRootOf(file)) { "$file is in no project root" }, file))
    }
  }
}
