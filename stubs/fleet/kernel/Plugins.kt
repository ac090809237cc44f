// Stand-in for the host editor's plug-in lifetimes (see README).
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs [action] in [scope] when the entity is retracted. */
fun Entity.onDispose(scope: CoroutineScope, action: () -> Unit) {
  scope.launch {
    retracted.join()
    action()
  }
}
