// Stand-in for the host editor's topology (see README): hosts that the caller registers, on this machine's files.
package fleet.common.topology

import fleet.api.FsApi
import java.util.concurrent.ConcurrentHashMap

class Host(val hostId: String) {
  val fs: FsApi get() = FsApi

  companion object {
    private val hosts = ConcurrentHashMap<String, Host>()
    fun register(host: Host): Host = host.also { hosts[it.hostId] = it }
    fun lookup(hostId: String): Host? = hosts[hostId]
  }
}
