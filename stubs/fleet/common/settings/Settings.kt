// Stand-in for the host's settings: one entity per set key.
package fleet.common.settings

import com.jetbrains.rhizomedb.*

data class SettingKey<T>(val id: String)

class SettingEntity : Entity() {
  companion object : EntityType<SettingEntity>(::SettingEntity) {
    val keyAttr = attr<SettingKey<*>>("key")
    val valueAttr = attr<Any?>("value")
  }
}

@Suppress("UNCHECKED_CAST")
fun <T> settingValue(key: SettingKey<T>): T? = entity(SettingEntity.keyAttr, key)?.get(SettingEntity.valueAttr) as T?
