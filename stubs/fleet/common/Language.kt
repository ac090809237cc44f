// Stand-in for the host editor's media type definitions (see README).
package fleet.common.language

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class MediaTypeFileNameDetectionSharedEntity(val mediaType: String, val fileNameMatcher: FileNameMatcher) : Entity() {
  companion object : EntityType<MediaTypeFileNameDetectionSharedEntity>() {
    val mediaTypeAttr = Attribute(this) { it.mediaType }
  }
}

sealed interface FileNameMatcher {
  data class Extension(val extension: String) : FileNameMatcher
  data class Name(val fileName: String) : FileNameMatcher
  data class NameWithoutExtension(val name: String) : FileNameMatcher
}
