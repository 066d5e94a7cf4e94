/*
 * Flow collector that mirrors one descriptor's emitted project properties into the database. Each
 * emission looks up the DotnetProjectPropertiesEntity by descriptor and then issues a separate
 * change: Missing deletes it, while Properties either creates it or overwrites its frameworks.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.common.topology.Service
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import kotlinx.coroutines.flow.FlowCollector

internal class PropertiesCollector(
    private val descriptor: FleetDotnetProjectDescriptor,
    private val projectService: Service<DotnetProjectApi>
): FlowCollector<DotnetProjectProperties> {
    override suspend fun emit(value: DotnetProjectProperties) {
        when(value) {
            // A Missing value with no stored entity is a no-op, so repeated Missing emissions
            // change nothing.
            DotnetProjectProperties.Missing -> {
                DotnetProjectPropertiesEntity.descriptorAttr.entityOnNonUniqueAttribute(descriptor)?.let { oldEntity ->
                    change(DeleteEntityChange(oldEntity))
                }
            }
            is DotnetProjectProperties.Properties -> {
                // An existing entity takes the emitted frameworks; otherwise one is created.
                val oldEntity = DotnetProjectPropertiesEntity.descriptorAttr.entityOnNonUniqueAttribute(descriptor)
                // Creation is reached only when no entity holds this descriptor.
                // CreatePropertiesChange later casts its properties to Properties, so it must
                // receive this value and never Missing.
                if (oldEntity == null) {
                    change(CreatePropertiesChange(value, descriptor, projectService))
                } else {
                    // Only the frameworks are replaced, so the stored descriptor and owner stay as
                    // they were when the entity was created.
                    change { oldEntity.set(DotnetProjectPropertiesEntity.frameworksAttr, value.frameworks) }
                }
            }
        }
    }
}
