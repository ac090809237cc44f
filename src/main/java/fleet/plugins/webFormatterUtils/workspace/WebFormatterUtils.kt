/*
 * Tracks which project roots have a usable formatter binary and offers helpers that match
 * documents to roots, formatters and globs. Per root, containsFormatterFlow finds the host, polls
 * for a Node.js executable and, while one exists, re-runs the formatter search whenever the
 * watched folder changes. availableFormatters folds per-root Command values into one immutable
 * ProjectRootsAndFormatters snapshot. The other functions read that snapshot or the entity
 * database to resolve a document's working directory or formatter, check file existence, read a
 * package.json "bin" entry, or build a whole-text replace Operation.
 */
package fleet.plugins.webFormatterUtils.workspace

import andel.operation.Operation
import andel.operation.normalizeHard

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.exists
import fleet.api.readFile
import fleet.api.watch
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.mediaType
import fleet.common.fs.globToRegex
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.language.MediaTypeFileNameDetectionSharedEntity
import fleet.common.topology.Host
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.plugins.javascript.common.node.findNodeExecutable
import fleet.util.logging.KLogger

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun availableFormatters(
  finder: FormatterFinder,
  logger: KLogger,
): Flow<ProjectRootsAndFormatters> {
  // The channelFlow scope is handed to the collector so commands for every project root can be
  // sent into one channel.
  val commandsFlow = channelFlow {
    logger.debug { "Started combining the ProjectRoots" }
    SharedProjectRootEntity.each().collect(
      availableFormattersCommands(logger, scope = this, finder = finder),
    )
  }
  // The buffer lets up to 128 commands queue while the fold runs. scan emits the empty initial
  // state first, then a new map after each command; the previous map is copied, never mutated.
  return commandsFlow.buffer(128).scan(ProjectRootsAndFormatters()) { acc, command ->
    val mutableState = acc.allRoots.toMutableMap()
    when (command) {
      is Command.ProjectRootIsGone -> {
        mutableState.remove(command.rootId)
      }
      is Command.ProjectRootUpdated -> {
        // a root without a prettier binary is dropped from the state
        if (command.prettierBinary != null) {
          mutableState[command.rootId] = command.prettierBinary
        }
        else {
          mutableState.remove(command.rootId)
        }
      }
    }
    ProjectRootsAndFormatters(mutableState)
  }
}

internal fun containsFormatterFlow(projectRoot: SharedProjectRootEntity,
                                   finder: FormatterFinder,
                                   logger: KLogger,
): Flow<Pair<ProjectRootId, FileAddress?>> {
  val addressesFlow = flow<FileAddress?> {
    // Without a host there is nothing to watch, so the flow cancels its own coroutine and suspends
    // until cancellation lands, emitting nothing.
    val host = Host.lookup(projectRoot.fileAddress.hostId)
    if (host == null) {
      logger.warn { "Can not find Host for hostId ${projectRoot.fileAddress.hostId}, cancelling this watch" }
      currentCoroutineContext().cancel()
      awaitCancellation()
    }
    // flatMapLatest cancels the running formatter search whenever the Node.js binary changes. A
    // missing binary yields a single null address.
    emitAll(nodeJsBinaryFlow(host, logger).flatMapLatest { nodeJsBinary ->
      if (nodeJsBinary == null) {
        flowOf(null)
      }
      else {
        formatterAddresses(projectRoot, host, nodeJsBinary, finder, logger)
      }
    })
  }.distinctUntilChanged()
  return addressesFlow.map { address ->
    projectRoot.id to address
  }
}

internal fun formatterAddresses(projectRoot: SharedProjectRootEntity,
                                host: Host,
                                nodeJsBinary: ProtocolPath,
                                finder: FormatterFinder,
                                logger: KLogger,
): Flow<FileAddress?> {
  return flow {
    // Wraps the lookup with its fixed arguments so it can be run again with no parameters.
    val checkOnWorld: suspend () -> FileAddress? = {
      checkOnWorld(finder, projectRoot, host, nodeJsBinary)
    }
    // Emits one result straight away, so a root reports before any file event happens.
    emit(checkOnWorld())
    // Events in the watched folder are debounced by 200 ms, so a burst of changes reaches the
    // collector once things settle.
    host.fs.watch.watch(finder.folderToWatch(projectRoot).path).debounce(200.milliseconds).collect(FormatterAddressesCollector(logger, this, checkOnWorld))
  }
}

private fun nodeJsBinaryFlow(host: Host, logger: KLogger): Flow<ProtocolPath?> {
  return flow {
    // Polls every 5 seconds until the collector is cancelled. distinctUntilChanged forwards only
    // changes, so the log lines below fire once per change.
    while (true) {
      val nodeExecutable = findNodeExecutable(host = host, configuredPath = null)
      emit(nodeExecutable)
      delay(5.seconds)
    }
  }.distinctUntilChanged().onEach { binary ->
    if (binary == null) {
      logger.debug { "Can not find nodeJs executable for hostId ${host.hostId}" }
    }
    else {
      logger.debug { "Found nodeJs executable for hostId ${host.hostId}, address is $binary" }
    }
  }
}

fun SharedProjectRootEntity.isWorthWatching(): Boolean {
  // Branches are checked in order: roots with no configurators, the two index tags and any tag
  // starting with "git" are skipped.
  return when {
    configurators.isEmpty() -> false
    tag.label == "text_index" -> false
    tag.label == "path_index" -> false
    tag.label.startsWith("git") -> false
    else -> true
  }
}

fun conformsToGlob(document: DocumentEntity, glob: String): Boolean {
  // The document name is joined with '/' before matching. IGNORE_CASE lets the glob match
  // regardless of letter case.
  return document.dummyFileName('/').let { fileName ->
    val regex = Regex(globToRegex(glob), RegexOption.IGNORE_CASE)
    // matchEntire needs the whole name to match.
    regex.matchEntire(fileName) != null
  }
}

fun DocumentEntity.dummyFileName(separatorToOverride: Char? = null): String {
  // A document with a real location returns its path right away. Otherwise the name comes from the
  // media type.
  locationFileAddress?.let { realAddress ->
    return if (separatorToOverride != null) {
      realAddress.path.joinToString(separatorToOverride)
    }
    else {
      realAddress.path.joinToString()
    }
  }
  // Uses the first media-type definition that yields a DummyFileName. The result is an empty
  // string when there is no media type or no definition yields one.
  return mediaType?.let { mediaType ->
    MediaTypeFileNameDetectionSharedEntity.mediaTypeAttr.entities(mediaType)
  }?.asSequence()?.mapNotNull { definition ->
    DummyFileName(definition)
  }?.firstOrNull() ?: ""
}

/**
 * For a given document, if its fileAddress exists, returns the closest parent directory of that document
 * that is a worth-watching ProjectRoot on the same host, or null if there is none.
 */
fun workingDirForDocument(document: DocumentEntity): FileAddress? {
  return document.locationFileAddress?.let { docAddress ->
    val allPossibleProjectRoots = SharedProjectRootEntity.all().asSequence().filter { projectRoot ->
      projectRoot.isWorthWatching() && projectRoot.fileAddress.hostId == docAddress.hostId
    }.map {
      it.fileAddress.path
    }.toSet()
    // The walk starts at the document's own path and climbs parents, so the deepest matching root
    // wins. For /a/b/c.ts with roots /a and /a/b, it returns /a/b.
    val bestRootPath = generateSequence(docAddress.path) { lastGuess ->
      lastGuess.getParentOrNull()
    }.firstOrNull { potentialParent ->
      potentialParent in allPossibleProjectRoots
    }
    bestRootPath?.let {
      FileAddress(docAddress.hostId, it)
    }
  }
}

/**
 * For a given document, if its fileAddress exists, returns the address of a locally installed prettier binary that is bound to a ProjectRoot,
 * which contains the provided document.
 */
fun localFormatterBinaryPathForDocument(document: DocumentEntity, state: ProjectRootsAndFormatters): FileAddress? {
  return document.locationFileAddress?.let { docAddress ->
    state.allRoots.asSequence().mapNotNull { (projectRootId, formatter) ->
      if (formatter.hostId == docAddress.hostId) {
        // Roots whose entity no longer exists are skipped rather than failing the lookup.
        val projectRoot = SharedProjectRootEntity.idAttr.entity(projectRootId) ?: return@mapNotNull null
        projectRoot to formatter
      }
      else {
        null
      }
    }.firstOrNull { (projectRoot, formatter) ->
      projectRoot.fileAddress.hostId == docAddress.hostId &&
      docAddress.path.startsWith(projectRoot.fileAddress.path)
    }?.second
  }
}

suspend fun verifyFileExistsOrNull(address: FileAddress?): FileAddress? {
  if (address == null) {
    return null
  }
  // Returns null for a null address, an unknown host or a missing file.
  val host = Host.lookup(address.hostId) ?: return null
  return address.takeIf { host.fs.exists(address.path) }
}

fun createOperation(oldText: String, newText: String): Operation {
  if (oldText == newText) {
    // Identical texts give an empty operation instead of a no-op replace.
    return Operation.empty()
  } else {
    // Replaces the whole old text from offset 0 with the new text, then normalizes the result.
    return Operation.replaceAt(0, oldText, newText, oldText.length, true).normalizeHard()
  }
}

suspend fun findFormatterThroughPackageJson(packageFolder: FileAddress,
                                            packageName: String,
                                            host: Host): FileAddress? {
  val fs = host.fs
  // Each step returns null on failure: an unreadable package.json, a missing "bin" object or key,
  // or a resolved path that does not exist.
  return packageFolder.child("package.json").let { packageJson ->
    fs.readFile(packageJson.path).getOrNull()
  }?.let {
    Json.parseToJsonElement(it.decodeToString())
  }?.jsonObject?.get("bin")?.jsonObject?.get(packageName)?.jsonPrimitive?.content?.let { binRelativePath ->
    packageFolder.path.resolveChild(binRelativePath)
  }?.let { address ->
    if (fs.exists(address)) {
      FileAddress(host.hostId, address)
    }
    else {
      null
    }
  }
}

/** Handed in by the library's caller: where a root's formatter is, and which folder to watch for it. */
interface FormatterFinder {
  suspend fun findFormatter(projectRoot: SharedProjectRootEntity, host: Host, nodeJsBinary: ProtocolPath): FileAddress
  /**
   * Its path is what formatterAddresses watches, so only changes under this folder trigger a new
   * search.
   */
  fun folderToWatch(projectRoot: SharedProjectRootEntity): FileAddress
}

/** The formatter of each watched project root that has one. */
data class ProjectRootsAndFormatters(val allRoots: Map<ProjectRootId, FileAddress> = emptyMap())

/**
 * Sent per root and folded by availableFormatters. Later commands for the same root override
 * earlier ones.
 */
internal sealed interface Command {
  data class ProjectRootIsGone(val rootId: ProjectRootId) : Command
  /**
   * A null prettierBinary removes the root from the state, the same as ProjectRootIsGone.
   */
  data class ProjectRootUpdated(val rootId: ProjectRootId, val prettierBinary: FileAddress?) : Command
}
