/*
 * Wraps a flow collector so that each file address it receives is forwarded downstream paired with
 * one fixed project root's id.
 */
package fleet.plugins.webFormatterUtils.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.flow.FlowCollector

public class ContainsFormatterFlowCollector<T>(
  private val downstream: FlowCollector<Pair<ProjectRootId, FileAddress>>,
  private val projectRoot: SharedProjectRootEntity
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // A value that is not a FileAddress fails this cast and throws, so upstream must emit only
    // addresses.
    val address = value as FileAddress
    downstream.emit(projectRoot.id to address)
  }
}
