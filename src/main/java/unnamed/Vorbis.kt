/*
 * Reads the binary fields of media metadata. ByteReader walks a byte array in order, with
 * big-endian and little-endian integer reads. PictureFrames uses it to decode a FLAC picture block
 * field by field. Errors surface as ParseError or as the reader's own runtime exceptions, and
 * warnings go to the Android log.
 */
package unnamed

import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/** Malformed media data. */
class ParseError(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        /**
         * Takes the cause before the message, the reverse of the constructor's order.
         */
        @JvmStatic
        fun malformed(cause: Throwable?, message: String?) = ParseError(message, cause)
    }
}

/** Reads bytes in order; reading past the end throws a RuntimeException. */
class ByteReader(bytes: ByteArray) {
    private val buf = ByteBuffer.wrap(bytes)

    fun bytesLeft(): Int = buf.remaining()
    fun readUnsignedByte(): Int = buf.get().toInt() and 0xFF
    fun readInt(): Int = buf.getInt()
    /**
     * The bytes 01 00 00 00 read as 1; the mask keeps values above 0x7FFFFFFF positive in the
     * Long.
     */
    fun readLittleEndianUnsignedInt(): Long = Integer.reverseBytes(buf.getInt()).toLong() and 0xFFFFFFFFL

    fun readBytes(length: Int): ByteArray {
        // Checked before allocating, so a bogus length fails instead of exhausting memory.
        if (length < 0 || length > buf.remaining()) throw IndexOutOfBoundsException("length $length, left ${buf.remaining()}")
        return ByteArray(length).also { buf.get(it) }
    }

    fun readString(length: Int, charset: Charset): String = String(readBytes(length), charset)
}

class CommentHeader(val code: Int, val comments: Array<String?>)

class MetadataSet(val entries: List<Any>)

data class VorbisEntry(val key: String, val value: String)

class PictureEntry(
    val pictureType: Int,
    val mimeType: String,
    val description: String,
    val width: Int,
    val height: Int,
    val depth: Int,
    val colors: Int,
    val data: ByteArray
)

object PictureFrames {
    /** Reads a FLAC picture block (all integers big-endian 32-bit). */
    @JvmStatic
    fun fromBytes(reader: ByteReader): PictureEntry {
        val type = reader.readInt()
        // Each string is preceded by its byte length, and a negative or oversized length makes
        // readBytes throw IndexOutOfBoundsException.
        val mime = reader.readString(reader.readInt(), StandardCharsets.US_ASCII)
        val description = reader.readString(reader.readInt(), StandardCharsets.UTF_8)
        val width = reader.readInt()
        val height = reader.readInt()
        val depth = reader.readInt()
        val colors = reader.readInt()
        // Arguments are evaluated left to right, so the data length is read after colors, matching
        // the block layout.
        return PictureEntry(type, mime, description, width, height, depth, colors, reader.readBytes(reader.readInt()))
    }
}

object MediaLog {
    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun warnWithCause(tag: String, msg: String, e: Throwable) {
        Log.w(tag, msg, e)
    }
}
