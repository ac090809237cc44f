// Stand-in for the host editor's entity store (see README): entities in memory, added and retracted by the caller.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

abstract class Entity {
  /** Completes when the entity is retracted. */
  val retracted: CompletableJob = Job()
}

open class EntityType<E : Entity> {
  private val entities = MutableStateFlow<List<E>>(emptyList())
  val present: StateFlow<List<E>> get() = entities

  fun add(entity: E): E = entity.also { e -> entities.update { it + e } }
  fun retract(entity: E) {
    entities.update { it - entity }
    entity.retracted.complete()
  }
  fun all(): List<E> = entities.value
}

class Attribute<E : Entity, V>(val type: EntityType<E>, val read: (E) -> V)

fun <E : Entity, V> Attribute<E, V>.entities(value: V): List<E> = type.all().filter { read(it) == value }

fun <E : Entity, V> Attribute<E, V>.entity(value: V): E? = entities(value).firstOrNull()
