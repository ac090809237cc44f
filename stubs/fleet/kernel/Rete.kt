// Stand-in for the host editor's entity queries (see README).
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.withEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Each<E : Entity>(val type: EntityType<E>)

fun <E : Entity> EntityType<E>.each(): Each<E> = Each(this)

/** Calls [handler] for each entity present or added later, with a scope cancelled when that entity is retracted. */
suspend fun <E : Entity> Each<E>.collect(handler: (CoroutineScope, E) -> Unit): Nothing = coroutineScope {
  val seen = HashSet<E>()
  type.present.collect { entities ->
    entities.filter(seen::add).forEach { entity ->
      launch {
        withEntities(entity) {
          handler(this, entity)
          awaitCancellation()
        }
      }
    }
  }
}
