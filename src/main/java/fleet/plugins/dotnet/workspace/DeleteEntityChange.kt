/*
 * Database change that removes one given DotnetProjectPropertiesEntity; PropertiesCollector issues
 * it when a descriptor's properties become Missing.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal class DeleteEntityChange(
    private val entity: DotnetProjectPropertiesEntity
) : (ChangeScope) -> Unit {
    override fun invoke(scope: ChangeScope) = with(scope) {
        delete(entity)
    }
}
