/*
 * Tests how a document is tied to the workspace: which formatter and which working directory
 * belong to it, going by the project roots in the shared store, and whether it matches a glob. The
 * roots and media type definitions live in global companion stores, so each test adds what it
 * needs and retracts it at the end. That keeps later tests from seeing them.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.language.FileNameMatcher
import fleet.common.language.MediaTypeFileNameDetectionSharedEntity
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DocumentTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The default host id "local" is the one localHost registers. The media type is null, so these
   * documents are matched by path.
   */
  private fun document(path: String, hostId: String = "local") = DocumentEntity(FileAddress(hostId, ProtocolPath(dir.resolve(path))), null)

  @Test
  fun `a document's formatter is the one of the root that holds it, on its host`() {
    val root = addRoot(dir.resolve("p"))
    val formatter = FileAddress("local", ProtocolPath(dir.resolve("p/node_modules/fmt")))
    // The state maps a root's id to its formatter, and the document is placed by the root that
    // holds its path.
    val state = ProjectRootsAndFormatters(mapOf(root.id to formatter))
    assertEquals(formatter, localFormatterBinaryPathForDocument(document("p/src/a.ts"), state))
    // q/a.ts lies outside root p, a document on host "other" is outside it too although its path
    // is the same, and an untitled document has no path at all.
    assertNull(localFormatterBinaryPathForDocument(document("q/a.ts"), state))
    assertNull(localFormatterBinaryPathForDocument(document("p/a.ts", hostId = "other"), state))
    assertNull(localFormatterBinaryPathForDocument(DocumentEntity(null, null), state))
    SharedProjectRootEntity.retract(root)
  }

  @Test
  fun `the working directory is the nearest worth-watching root on the document's host`() {
    // The innermost root is tagged text_index and is not worth watching. So a/b/c.ts gets root
    // "a", the nearest of the rest, rather than the outer dir.
    val roots = listOf(addRoot(dir), addRoot(dir.resolve("a")), addRoot(dir.resolve("a/b"), label = "text_index"))
    assertEquals(FileAddress("local", ProtocolPath(dir.resolve("a"))), workingDirForDocument(document("a/b/c.ts")))
    // No root is on host "other", so the document gets null even though its path lies under these
    // roots.
    assertNull(workingDirForDocument(document("a/c.ts", hostId = "other")))
    assertNull(workingDirForDocument(DocumentEntity(null, null)))
    roots.forEach { SharedProjectRootEntity.retract(it) }
  }

  @Test
  fun `a located document matches by its path, an untitled one by its media type's file names`() {
    assertTrue(conformsToGlob(document("src/a.ts"), "**/*.{ts,tsx}"))
    assertFalse(conformsToGlob(document("src/a.ts"), "**/*.js"))
    // test/ts has two matchers, and the dummy name expected below is "foo.ts" even though
    // NameWithoutExtension is listed first. A Name matcher gives the name itself, and a media type
    // with no definition gives "".
    val definitions = listOf(MediaTypeFileNameDetectionSharedEntity("test/ts", FileNameMatcher.NameWithoutExtension("ts")),
                             MediaTypeFileNameDetectionSharedEntity("test/ts", FileNameMatcher.Extension("ts")),
                             MediaTypeFileNameDetectionSharedEntity("test/docker", FileNameMatcher.Name("Dockerfile")))
    definitions.forEach { MediaTypeFileNameDetectionSharedEntity.add(it) }
    // An untitled document has no path, so it is matched through a dummy file name made from its
    // media type.
    assertTrue(conformsToGlob(DocumentEntity(null, "test/ts"), "*.ts"))
    assertEquals("foo.ts", DocumentEntity(null, "test/ts").dummyFileName('/'))
    assertEquals("Dockerfile", DocumentEntity(null, "test/docker").dummyFileName('/'))
    assertEquals("", DocumentEntity(null, "test/none").dummyFileName('/'))
    definitions.forEach { MediaTypeFileNameDetectionSharedEntity.retract(it) }
  }

  @Test
  fun `roots with no configurators and index and git roots are not worth watching`() {
    // The root is built but never added to the store, so isWorthWatching is judged on the entity's
    // own fields alone.
    fun worthWatching(configurators: List<String>, label: String) = SharedProjectRootEntity(
      ProjectRootId("r"), FileAddress("local", ProtocolPath(dir)), configurators, SharedProjectRootEntity.Tag(label)).isWorthWatching()
    assertTrue(worthWatching(listOf("npm"), "project"))
    assertFalse(worthWatching(emptyList(), "project"))
    // Each of these labels rules the root out even though it has a configurator.
    listOf("text_index", "path_index", "git_root").forEach { assertFalse(worthWatching(listOf("npm"), it)) }
  }
}
