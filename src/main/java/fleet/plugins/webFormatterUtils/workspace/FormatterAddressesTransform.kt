package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.util.logging.KLogger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 *  @param projectRoot the project root to search in
 *  @param host the host for that project root
 *  @param  finder finds the formatter for the project root
 *   */
internal class FormatterAddressesTransform(
  private val projectRoot: SharedProjectRootEntity,
  private val host: Host,
  private val finder: FormatterFinder,
  private val logger: KLogger,
) : suspend (FlowCollector<FileAddress?>, ProtocolPath?) -> Unit {
  /**
   * Called with each Node.js binary path; a null binary yields a single null address instead of
   * running a formatter search.
   */
  override suspend fun invoke(collector: FlowCollector<FileAddress?>, nodeJsBinary: ProtocolPath?) {
    // Without a Node.js binary there is no formatter address to watch.
    val flow = nodeJsBinary?.let { formatterAddresses(projectRoot, host, it, finder, logger) } ?: flowOf(null)
    // emitAll returns only after the chosen flow completes.
    collector.emitAll(flow)
  }
}
