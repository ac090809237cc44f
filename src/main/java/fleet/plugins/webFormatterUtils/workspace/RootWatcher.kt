/*
 * Turns each project root that is worth watching into a coroutine in the shared producer scope
 * that converts the root's formatter flow into Command messages. Each found formatter becomes a
 * ProjectRootUpdated, and the end of the flow sends one ProjectRootIsGone.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.onDispose
import fleet.kernel.withEntities
import fleet.util.logging.KLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** The per-root handler of availableFormatters: watches each root found through RootWatcher. */
internal fun availableFormattersCommands(logger: KLogger, scope: ProducerScope<Command>, finder: FormatterFinder) =
  RootWatcher(logger, scope, finder)::invoke

private class RootWatcher(
  private val logger: KLogger,
  private val producerScope: ProducerScope<Command>,
  private val finder: FormatterFinder
) {
  operator fun invoke(scope: CoroutineScope,
                      root: SharedProjectRootEntity) {
    logger.debug { "Looking at root ${root.id} with address ${root.fileAddress}" }
    // Roots that fail this check are only logged, and get no dispose hook and no coroutine.
    if (root.isWorthWatching()) {
      logger.debug { "Watching the root ${root.id}, by address ${root.fileAddress}" }

      val id = root.id
      // This hook only traces; the ProjectRootIsGone command comes from onCompletion below.
      root.onDispose(producerScope) {
        logger.trace { "Thr root $id entity is gone" }
      }

      producerScope.launch {
        supervisorScope {
          withEntities(root) {
            // Read the id up front; the entity may already be gone when the flow completes.
            val rootId = root.id
            containsFormatterFlow(root, finder, logger)
              .onCompletion { cause ->
                logger.debug {"root $rootId is gone, reason=$cause"}
                // onCompletion runs whether the flow ends normally, fails or is cancelled, and
                // passes the cause.
                producerScope.send(Command.ProjectRootIsGone(rootId))
              }
              .collect { (payRootId, address) ->
                logger.debug { "Root $payRootId has formatter with address $address" }
                // send suspends while the producer channel is full, so a slow consumer holds back
                // this collection.
                producerScope.send(Command.ProjectRootUpdated(payRootId, address))
              }
          }
        }
      }
    }
  }
}
