package fleet.plugins.webFormatterUtils.workspace

import fleet.common.language.FileNameMatcher
import fleet.common.language.MediaTypeFileNameDetectionSharedEntity

/**
 * Builds a sample file name that matches the entity's file name matcher,
 * or null when the matcher only describes a name without extension.
 */
internal object DummyFileName : (MediaTypeFileNameDetectionSharedEntity) -> String? {
  /**
   * Extension matchers get a placeholder base name, so extension "ts" gives "foo.ts"; a Name
   * matcher is already a complete file name.
   */
  override fun invoke(entity: MediaTypeFileNameDetectionSharedEntity): String? =
    when (val matcher = entity.fileNameMatcher) {
      is FileNameMatcher.Extension ->
        "foo.${matcher.extension}"

      // This one can just be directly assembled.
      is FileNameMatcher.Name -> matcher.fileName

      is FileNameMatcher.NameWithoutExtension -> null
    }

}
