/*
 * Database change that creates a DotnetProjectPropertiesEntity for one project descriptor. It
 * hands the attribute writes to PropertiesEntityInit, which it runs through withDefaultPart with
 * the argument 2 in the given change scope.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.topology.Service
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor

internal class CreatePropertiesChange(
    private val properties: DotnetProjectProperties,
    private val descriptor: FleetDotnetProjectDescriptor,
    private val projectService: Service<DotnetProjectApi>
) : (ChangeScope) -> Unit {
    override fun invoke(scope: ChangeScope) = with(scope) {
        withDefaultPart(2, PropertiesEntityInit(properties, descriptor, projectService))
    }
}
