// Stand-in for the host editor's project roots and globs (see README).
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId

class SharedProjectRootEntity(
  val id: ProjectRootId,
  val fileAddress: FileAddress,
  val configurators: List<String>,
  val tag: Tag,
) : Entity() {
  data class Tag(val label: String)

  companion object : EntityType<SharedProjectRootEntity>() {
    val idAttr = Attribute(this) { it.id }
  }
}

/** A regex for [glob]: `**` any path, `*` and `?` within one name, `{a,b}` either; the rest literal. */
fun globToRegex(glob: String): String {
  val regex = StringBuilder()
  var braces = 0
  var i = 0
  while (i < glob.length) {
    when {
      glob.startsWith("**/", i) -> regex.append("(?:.*/)?").also { i += 2 }
      glob.startsWith("**", i) -> regex.append(".*").also { i++ }
      glob[i] == '*' -> regex.append("[^/]*")
      glob[i] == '?' -> regex.append("[^/]")
      glob[i] == '{' -> regex.append("(?:").also { braces++ }
      glob[i] == '}' && braces > 0 -> regex.append(")").also { braces-- }
      glob[i] == ',' && braces > 0 -> regex.append("|")
      else -> regex.append(Regex.escape(glob[i].toString()))
    }
    i++
  }
  return regex.toString()
}
