// Stand-in for the host's entity database: one in-memory store that the kernel's one thread uses;
// each write bumps the version that queries follow.
package com.jetbrains.rhizomedb

import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow

class Attribute<E, T>(val name: String)

open class EntityType<E : Entity>(val create: () -> E) {
  fun <T> attr(name: String) = Attribute<E, T>(name)
}

open class Entity {
  val uid: UID = UID.random()
  internal var entityType: EntityType<*>? = null
  private val values = LinkedHashMap<Attribute<*, *>, Any?>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(attribute: Attribute<*, T>): T = values[attribute] as T

  operator fun <T> set(attribute: Attribute<*, T>, value: T) {
    values[attribute] = value
    Db.version.value++
  }

  internal fun hasValue(attribute: Attribute<*, *>, value: Any?) = values[attribute] == value

  override fun toString() = javaClass.simpleName + values.entries.joinToString(", ", "(", ")") { (a, v) -> "${a.name}=${show(v)}" }

  private fun show(value: Any?): Any? = when (value) {
    is Entity -> value.javaClass.simpleName
    is Collection<*> -> value.map(::show)
    is Map<*, *> -> value.keys.map { it?.javaClass?.enclosingClass?.simpleName ?: it }
    is Function<*> -> "function"
    else -> value
  }
}

object Db {
  val entities = LinkedHashSet<Entity>()
  val version = MutableStateFlow(0L)
}

open class ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: Entity.(E) -> Unit = {}): E =
    type.create().also {
      it.entityType = type
      it.init(it)
      Db.entities += it
      Db.version.value++
    }

  fun delete(entity: Entity) {
    Db.entities -= entity
    Db.version.value++
  }

  fun <T> set(entity: Entity, attribute: Attribute<*, T>, value: T) = entity.set(attribute, value)

  fun <T> withDefaultPart(part: Int, f: ChangeScope.() -> T): T = f()
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity> EntityType<E>.all(): List<E> = Db.entities.filter { it.entityType === this } as List<E>

@Suppress("UNCHECKED_CAST")
fun <E, T> entities(attribute: Attribute<E, T>, value: T): Set<E> =
  Db.entities.filterTo(LinkedHashSet()) { it.hasValue(attribute, value) } as Set<E>

fun <E, T> entity(attribute: Attribute<E, T>, value: T): E? = entities(attribute, value).firstOrNull()
@JvmName("entitiesOf")
fun <E, T> Attribute<E, T>.entities(value: T): Set<E> = entities(this, value)
@JvmName("entityOf")
fun <E, T> Attribute<E, T>.entity(value: T): E? = entity(this, value)
fun <E, T> Attribute<E, T>.entityOnNonUniqueAttribute(value: T): E? = entity(this, value)
fun <T> getMany(entity: Entity, attribute: Attribute<*, Set<T>>): Set<T> = entity[attribute]
fun Entity.exists(): Boolean = this in Db.entities
