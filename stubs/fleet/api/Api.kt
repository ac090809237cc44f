// Stand-in for the host editor's file API (see README): paths, addresses and file calls on this machine's files.
package fleet.api

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

data class ProjectRootId(val uid: String)

/** An absolute path on a host. */
data class ProtocolPath(val nioPath: Path) {
  fun getParentOrNull(): ProtocolPath? = nioPath.parent?.let(::ProtocolPath)
  fun parent(): ProtocolPath = requireNotNull(getParentOrNull()) { "$this has no parent" }
  fun startsWith(path: ProtocolPath): Boolean = nioPath.startsWith(path.nioPath)
  fun resolveChild(relative: String): ProtocolPath = ProtocolPath(nioPath.resolve(relative).normalize())
  fun joinToString(separator: Char = File.separatorChar): String = nioPath.toString().replace(File.separatorChar, separator)
  override fun toString(): String = joinToString()
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

fun FileAddress.child(name: String): FileAddress = FileAddress(hostId, path.resolveChild(name))

sealed interface FsEvent {
  data object Changed : FsEvent
  data object Removed : FsEvent
  data object Rescan : FsEvent
}

/** A host's file system: this machine's. */
object FsApi

suspend fun FsApi.exists(path: ProtocolPath): Boolean = withContext(Dispatchers.IO) { Files.exists(path.nioPath) }

suspend fun FsApi.readFile(path: ProtocolPath): Result<ByteArray> =
  withContext(Dispatchers.IO) { runCatching { Files.readAllBytes(path.nioPath) } }

val FsApi.watch: FsWatchApi get() = FsWatchApi

object FsWatchApi {
  /** Polls a recursive snapshot: Changed when anything under [path] changes, Removed when it goes away. */
  fun watch(path: ProtocolPath): Flow<FsEvent> {
    // Read at the call, so that what changes after it is seen, however late the flow is collected.
    val first = runCatching { snapshot(path.nioPath) }.getOrNull()
    return flow {
      var last = first
      while (true) {
        delay(100)
        // A file that goes away while the folder is read: read it again at the next poll.
        val now = try { snapshot(path.nioPath) } catch (e: Exception) { continue }
        if (now != last) emit(if (now == null) FsEvent.Removed else FsEvent.Changed)
        last = now
      }
    }.flowOn(Dispatchers.IO)
  }

  private fun snapshot(folder: Path): Map<Path, FileTime>? = if (!Files.exists(folder)) null else Files.walk(folder).use { paths ->
    paths.toList().associateWith { Files.getLastModifiedTime(it, LinkOption.NOFOLLOW_LINKS) }
  }
}
