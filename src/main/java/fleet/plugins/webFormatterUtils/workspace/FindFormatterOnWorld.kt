/*
 * Binds a formatter finder to one project root, host and Node.js binary, so the lookup can later
 * run as a suspend call with no arguments. checkOnWorld runs it once and checks the result.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host

internal class FindFormatterOnWorld(
  private val finder: FormatterFinder,
  private val projectRoot: SharedProjectRootEntity,
  private val host: Host,
  private val nodeJsBinary: ProtocolPath,
) : suspend () -> FileAddress {
  /**
   * Each call runs the lookup again rather than caching an earlier address.
   */
  override suspend fun invoke(): FileAddress = finder.findFormatter(projectRoot, host, nodeJsBinary)
}

/** The formatter that [finder] names, when that file exists on [host]; else null. */
internal suspend fun checkOnWorld(finder: FormatterFinder,
                                  projectRoot: SharedProjectRootEntity,
                                  host: Host,
                                  nodeJsBinary: ProtocolPath): FileAddress? =
  verifyFileExistsOrNull(FindFormatterOnWorld(finder, projectRoot, host, nodeJsBinary)())
