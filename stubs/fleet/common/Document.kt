// Stand-in for the host editor's documents (see README).
package fleet.common.document

import fleet.api.FileAddress

class DocumentEntity(val location: FileAddress?, val mediaTypeId: String?)

val DocumentEntity.locationFileAddress: FileAddress? get() = location

val DocumentEntity.mediaType: String? get() = mediaTypeId
