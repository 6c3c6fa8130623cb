package text

import okio.buffer
import okio.source

import java.io.InputStream
import java.nio.charset.Charset

import kotlin.io.use
import kotlin.text.Charsets

/**
 * Read all content as Text from `InputStream`
 */
public fun InputStream.readText(charset: Charset = Charsets.UTF_8): String {
    // Closes the okio buffer and this stream, even if reading throws.
    return this.use { it.source().buffer().use { it.readString(charset) } }
}
