/*
 * Tests availableFormatters, a flow of states that maps each watched root's id to the formatter
 * its finder names. The state changes as files under the watched folder change and as roots are
 * added or retracted. The file also holds FmtFinder, localHost and addRoot, which the other tests
 * in this package share.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mu.KotlinLogging
import org.junit.jupiter.api.io.TempDir

/** The caller's finder in these tests: `node_modules/fmt` of the root. */
object FmtFinder : FormatterFinder {
  override fun folderToWatch(projectRoot: SharedProjectRootEntity) = projectRoot.fileAddress.child("node_modules")
  /**
   * The address is returned whether or not the file exists. The first test shows that the state
   * drops it once the file is gone.
   */
  override suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath) =
    folderToWatch(projectRoot).child("fmt")
}

/**
 * Registered once, so that addresses on "local" resolve. The "unknown" id used elsewhere stays
 * unregistered.
 */
val localHost = Host.register(Host("local"))

/**
 * The id joins host and directory, so roots differ by either one. The defaults give a root that is
 * worth watching, and the returned entity is the one to retract later.
 */
fun addRoot(dir: Path, hostId: String = localHost.hostId, configurators: List<String> = listOf("npm"),
            label: String = "project"): SharedProjectRootEntity =
  SharedProjectRootEntity.add(SharedProjectRootEntity(ProjectRootId("$hostId:$dir"), FileAddress(hostId, ProtocolPath(dir)),
                                                      configurators, SharedProjectRootEntity.Tag(label)))

@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class FormatterDiscoveryTest {
  @TempDir
  lateinit var dir: Path

  // createDirectories does nothing when the folder exists, so this can recreate the file after it
  // or its folder has been deleted.
  private fun formatterIn(root: String): Path =
    dir.resolve("$root/node_modules").createDirectories().resolve("fmt").also { it.writeText("") }

  @Test
  fun `a root's formatter is reported while it exists, and a retracted root is dropped`(): Unit = runBlocking {
    val fmt = formatterIn("p")
    val root = addRoot(dir.resolve("p"))
    // stateIn keeps the latest state from a collector started in this scope. first then checks the
    // current value before waiting, so a change that has already happened is not missed.
    val states = availableFormatters(FmtFinder, KotlinLogging.logger("test")).stateIn(this)
    suspend fun awaitFormatter(expected: Path?) = withTimeout(10_000) {
      // The expression is null both when the root is absent and when it has no formatter, so
      // awaiting null covers deletion and retraction alike.
      states.first { it.allRoots[root.id]?.path == expected?.let(::ProtocolPath) }
    }
    awaitFormatter(fmt)
    fmt.deleteExisting()
    awaitFormatter(null)
    formatterIn("p")
    awaitFormatter(fmt)
    // This removes the watched folder itself, not just a file inside it.
    dir.resolve("p/node_modules").deleteRecursively()
    awaitFormatter(null)
    formatterIn("p")
    awaitFormatter(fmt)
    SharedProjectRootEntity.retract(root)
    awaitFormatter(null)
    // The stateIn collector and the watches never finish on their own, so runBlocking would not
    // return without this.
    coroutineContext.cancelChildren()
  }

  @Test
  fun `roots not worth watching or on an unknown host are never reported`(): Unit = runBlocking {
    // Only "ok" qualifies. The others are a git_root, a root without configurators, and a root on
    // an unregistered host.
    val roots = listOf(addRoot(dir.resolve("ok")), addRoot(dir.resolve("git"), label = "git_root"),
                       addRoot(dir.resolve("bare"), configurators = emptyList()), addRoot(dir.resolve("far"), hostId = "unknown"))
    // Every root gets a formatter file, so any root that is missing is left out because of the
    // root itself.
    roots.forEach { formatterIn(it.fileAddress.path.nioPath.fileName.toString()) }
    val state = withTimeout(10_000) {
      // The wait ends once "ok" appears, and the other roots are then checked as absent in that
      // same state.
      availableFormatters(FmtFinder, KotlinLogging.logger("test")).first { roots[0].id in it.allRoots }
    }
    // Intersecting with this test's ids ignores roots that other tests may have left in the shared
    // store.
    assertEquals(setOf(roots[0].id), state.allRoots.keys intersect roots.map { it.id }.toSet())
    roots.forEach { SharedProjectRootEntity.retract(it) }
  }
}
