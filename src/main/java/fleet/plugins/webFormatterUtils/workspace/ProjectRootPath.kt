/*
 * Maps a shared project root entity to the path of its file address.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.ProtocolPath
import fleet.common.fs.SharedProjectRootEntity

private object ProjectRootPath : (SharedProjectRootEntity) -> ProtocolPath {
  override fun invoke(entity: SharedProjectRootEntity): ProtocolPath = entity.fileAddress.path
}
