/*
 * Turns file-system events from the watched formatter folder into a stream of formatter addresses,
 * emitted to the wrapped collector.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.util.logging.KLogger
import kotlinx.coroutines.flow.FlowCollector

internal class FormatterAddressesCollector(
  private val logger: KLogger,
  private val collector: FlowCollector<FileAddress?>,
  private val checkOnWorld: suspend () -> FileAddress?,
) : FlowCollector<FsEvent> {
  override suspend fun emit(value: FsEvent) {
    logger.trace { "New FsEvent when watching formatter folder=$value" }
    // Changes and rescans rerun the existing-file check, while a removal emits null without
    // checking.
    when (value) {
      is FsEvent.Changed -> collector.emit(checkOnWorld())
      is FsEvent.Removed -> collector.emit(null)
      is FsEvent.Rescan -> collector.emit(checkOnWorld())
    }
  }
}
