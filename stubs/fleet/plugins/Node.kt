// Stand-in for the host editor's Node.js lookup (see README).
package fleet.plugins.javascript.common.node

import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.common.topology.Host
import java.io.File
import java.nio.file.Path

/** The configured path, else the first `node` on this machine's PATH; null when none exists on the host. */
suspend fun findNodeExecutable(host: Host, configuredPath: ProtocolPath?): ProtocolPath? {
  val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
  return (listOfNotNull(configuredPath) + onPath.map { ProtocolPath(Path.of(it, "node")) })
    .firstOrNull { host.fs.exists(it) }
}
