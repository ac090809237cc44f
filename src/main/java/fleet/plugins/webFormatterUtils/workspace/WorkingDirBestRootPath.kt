package fleet.plugins.webFormatterUtils.workspace

import fleet.api.ProtocolPath

/**
 * Maps a path to its parent directory.
 */
private object WorkingDirBestRootPath : (ProtocolPath) -> ProtocolPath {
  /**
   * The working directory is the path's parent, not the path itself.
   */
  override fun invoke(path: ProtocolPath): ProtocolPath = path.parent()
}
