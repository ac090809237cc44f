/*
 * Tests three helpers. The first turns formatter output into a text operation, the second finds a
 * package's binary through the "bin" map of its package.json, and the third keeps a file address
 * only when its host is registered and the file exists. localHost is the registered host that
 * FormatterDiscoveryTest defines.
 */
package fleet.plugins.webFormatterUtils.workspace

import andel.operation.Op
import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class FileTest {
  @TempDir
  lateinit var dir: Path

  private fun address(path: Path, hostId: String = localHost.hostId) = FileAddress(hostId, ProtocolPath(path))

  @Test
  fun `formatter output becomes a replace of the whole text, or nothing when equal`() {
    // The whole old text is deleted and the new text inserted, with no retains, even though only
    // part of the text differs.
    assertEquals(Operation(listOf(Op.Delete("a  = 1"), Op.Insert("a = 1;\n"))), createOperation("a  = 1", "a = 1;\n"))
    assertEquals(Operation.empty(), createOperation("a = 1;\n", "a = 1;\n"))
  }

  @Test
  fun `package json bin names the formatter when it exists`(): Unit = runBlocking {
    val pkg = dir.resolve("node_modules/fmt").also { it.resolve("bin").createDirectories() }
    suspend fun find(packageJson: String?): FileAddress? {
      // Passing null leaves any earlier package.json in place, so the find(null) below reuses the
      // one written just before it.
      packageJson?.let { pkg.resolve("package.json").writeText(it) }
      return findFormatterThroughPackageJson(address(pkg), "fmt", localHost)
    }
    assertNull(find(null))
    // The entry names bin/fmt.cjs, which does not exist yet, so the result is still null.
    assertNull(find("""{"bin": {"fmt": "./bin/fmt.cjs"}}"""))
    pkg.resolve("bin/fmt.cjs").writeText("")
    assertEquals(address(pkg.resolve("bin/fmt.cjs")), find(null))
    // Only the entry under the package's own name counts, and a package.json with no "bin" gives
    // null as well.
    assertNull(find("""{"bin": {"other": "./bin/fmt.cjs"}}"""))
    assertNull(find("""{"name": "fmt"}"""))
    // Malformed JSON throws instead of giving null.
    assertFailsWith<IllegalArgumentException> { find("""{"bin": """) }
  }

  @Test
  fun `a file address is kept only when its host is known and the file exists`(): Unit = runBlocking {
    val file = dir.resolve("f").also { it.writeText("") }
    assertEquals(address(file), verifyFileExistsOrNull(address(file)))
    assertNull(verifyFileExistsOrNull(address(dir.resolve("missing"))))
    // The file exists, but host "unknown" was never registered.
    assertNull(verifyFileExistsOrNull(address(file, hostId = "unknown")))
  }
}
