/*
 * Query that yields the ProjectPropertiesRequestEntity instances whose providerAttr holds the
 * provider of the wrapped project service, so only requests tied to that provider are returned.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entities
import fleet.common.topology.Service
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity

internal class ProjectPropertiesQuery(
    private val projectService: Service<DotnetProjectApi>
) : () -> Set<ProjectPropertiesRequestEntity> {
    override fun invoke(): Set<ProjectPropertiesRequestEntity> =
        ProjectPropertiesRequestEntity.providerAttr.entities(projectService.provider)
}
