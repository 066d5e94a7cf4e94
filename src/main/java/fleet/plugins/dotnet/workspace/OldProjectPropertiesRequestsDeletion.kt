/*
 * A change function that deletes each project properties request entity in the given set; an empty
 * set leaves the database unchanged.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity

internal class OldProjectPropertiesRequestsDeletion(private val oldEntities: Set<ProjectPropertiesRequestEntity>) : (ChangeScope) -> Unit {
  override operator fun invoke(change: ChangeScope) {
    for (oldEntity in oldEntities) {
      change.delete(oldEntity)
    }
  }
}
