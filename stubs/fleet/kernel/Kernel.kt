// Stand-in for the host editor's kernel (see README).
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs [body], cancelled when [entity] is retracted. */
suspend fun <T> withEntities(entity: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    entity.retracted.join()
    this@coroutineScope.cancel("$entity was retracted")
  }
  body().also { watcher.cancel() }
}
