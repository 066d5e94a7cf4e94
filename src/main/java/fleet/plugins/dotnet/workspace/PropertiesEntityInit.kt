/*
 * Initializer run inside a change scope that creates one DotnetProjectPropertiesEntity and fills
 * its frameworks, descriptor and owner attributes from the constructor arguments.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.topology.Service
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal class PropertiesEntityInit(
    private val properties: DotnetProjectProperties,
    private val descriptor: FleetDotnetProjectDescriptor,
    private val projectService: Service<DotnetProjectApi>
) : (ChangeScope) -> Unit {
    override fun invoke(scope: ChangeScope) {
        with(scope) {
            new(DotnetProjectPropertiesEntity) {
                // The properties must be the Properties variant. A Missing value would fail this
                // cast with a ClassCastException, and PropertiesCollector requests creation only
                // for Properties.
                it.set(DotnetProjectPropertiesEntity.frameworksAttr, (properties as DotnetProjectProperties.Properties).frameworks)
                it.set(DotnetProjectPropertiesEntity.descriptorAttr, descriptor)
                it.set(DotnetProjectPropertiesEntity.ownerAttr, projectService.provider)
            }
        }
    }
}
