package com.evsatra.buddy.util

import java.io.File

/**
 * Keeps an unparsable store file beside it as `<name>.bad`, so the next write, which replaces it,
 * loses none of what it held. A failed copy is ignored, as the store reads as empty either way.
 */
fun File.keepAside() {
    runCatching { copyTo(File("$this.bad"), overwrite = true) }
}
