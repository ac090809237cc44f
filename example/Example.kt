// Example caller: the formatter plug-in's part. Watches <project-dir> for prettier, maps <document-file> to it and
// formats the document with it. Runs until interrupted.
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.plugins.javascript.common.node.findNodeExecutable
import fleet.plugins.webFormatterUtils.workspace.FormatterFinder
import fleet.plugins.webFormatterUtils.workspace.availableFormatters
import fleet.plugins.webFormatterUtils.workspace.conformsToGlob
import fleet.plugins.webFormatterUtils.workspace.createOperation
import fleet.plugins.webFormatterUtils.workspace.findFormatterThroughPackageJson
import fleet.plugins.webFormatterUtils.workspace.localFormatterBinaryPathForDocument
import fleet.plugins.webFormatterUtils.workspace.workingDirForDocument
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mu.KotlinLogging

/**
 * Points the watch at the root's node_modules folder. It looks up prettier's binary through its
 * package.json and falls back to node_modules/.bin/prettier.
 */
private object PrettierFinder : FormatterFinder {
  /**
   * findFormatter builds on this same folder, so the folder that is watched and the folder that is
   * searched are always the same one.
   */
  override fun folderToWatch(projectRoot: SharedProjectRootEntity) = projectRoot.fileAddress.child("node_modules")

  override suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress {
    val nodeModules = folderToWatch(projectRoot)
    // findFormatterThroughPackageJson throws where "bin" is a string, as prettier's package.json has it.
    val fromPackageJson = try {
      findFormatterThroughPackageJson(nodeModules.child("prettier"), "prettier", host)
    } catch (e: IllegalArgumentException) {
      null
    }
    // This path is taken when package.json names nothing or the lookup threw. It is returned as it
    // is, and whether it exists is not checked here.
    return fromPackageJson ?: nodeModules.child(".bin").child("prettier")
  }
}

/**
 * Destructuring the array reads its first three entries, so fewer than three arguments throw
 * ArrayIndexOutOfBoundsException, and any extra ones are ignored.
 */
fun main(args: Array<String>) = runBlocking {
  val (projectDir, documentFile, glob) = args
  // Registering the host lets lookups by its id find it; an address on a host id that was never
  // registered is dropped by verifyFileExistsOrNull.
  val host = Host.register(Host("local"))
  // Paths are made absolute and normalized so that root and document addresses share one form and
  // the prefix checks between them hold. For example, "p/../p/a.ts" run from /w becomes /w/p/a.ts.
  val address = { path: String -> FileAddress(host.hostId, ProtocolPath(Path.of(path).toAbsolutePath().normalize())) }
  val root = address(projectDir)
  SharedProjectRootEntity.add(
    SharedProjectRootEntity(ProjectRootId(root.path.toString()), root, listOf("example"), SharedProjectRootEntity.Tag("project")))
  // With a location and no media type, the document is matched by its path.
  val document = DocumentEntity(address(documentFile), null)

  // The body runs once for each state the flow emits, so the document is formatted again whenever
  // the found formatters change.
  availableFormatters(PrettierFinder, KotlinLogging.logger("example")).collect { state ->
    println("state: $state")
    val formatter = localFormatterBinaryPathForDocument(document, state)
    val workingDir = workingDirForDocument(document)
    println("formatter: $formatter; working dir: $workingDir; conforms to $glob: ${conformsToGlob(document, glob)}")
    if (formatter != null && workingDir != null) {
      // return@collect skips only this state, and the next state tries again; println gives the
      // Unit that the lambda returns.
      val node = findNodeExecutable(host, null) ?: return@collect println("no node on PATH")
      val oldText = File(documentFile).readText()
      // Starting the process and reading from it block, so this work is moved off the thread that
      // runBlocking occupies.
      withContext(Dispatchers.IO) {
        val process = ProcessBuilder(node.toString(), formatter.path.toString(), "--stdin-filepath", documentFile)
          .directory(workingDir.path.nioPath.toFile()).start()
        // Closing stdin after the write marks the end of input, which the formatter needs before
        // it writes its result.
        process.outputStream.use { it.write(oldText.toByteArray()) }
        val newText = process.inputStream.bufferedReader().readText()
        val errors = process.errorStream.bufferedReader().readText()
        // Only exit code 0 counts as success. When the output equals the input, createOperation
        // gives the empty operation.
        println(if (process.waitFor() == 0) "operation: ${createOperation(oldText, newText)}" else "formatter failed: $errors")
      }
    }
  }
}
