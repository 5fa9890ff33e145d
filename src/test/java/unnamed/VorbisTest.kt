/*
 * Feeds hand-built byte arrays to ChatHelpers' Vorbis helpers. lineTo checks a header's type byte
 * and its vorbis signature: it throws ParseError on a mismatch, or returns false instead when its
 * last argument is true. readVorbisCommentHeader reads the comment strings and checks the declared
 * count and the framing bit. parseVorbisComments turns KEY=value strings and base64 picture blocks
 * into entries, logging the unusable ones, which Robolectric lets the test count.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class VorbisTest {
    /**
     * A header starts with its packet type byte and the six ASCII bytes of vorbis, seven bytes in
     * all, so a six-byte copy is too short.
     */
    private fun sig(type: Int) = byteArrayOf(type.toByte()) + "vorbis".toByteArray()
    private fun le(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()
    private fun str(s: String) = le(s.length) + s.toByteArray()
    /**
     * The count field is written apart from the two comments that follow, so count 5 declares more
     * than are present, and framing 0 leaves the final framing bit clear.
     */
    private fun comments(count: Int, framing: Int) =
        ByteReader(sig(3) + str("vendor") + le(count) + str("A=1") + str("B=2") + byteArrayOf(framing.toByte()))

    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, runCatching(block).exceptionOrNull()?.let { (it as ParseError).message })

    @Test
    fun lineTo() {
        assertTrue(ChatHelpers.lineTo(1, ByteReader(sig(1)), false))
    }

    @Test
    fun lineToRejectsBadHeaders() {
        val bad = mapOf(
            "too short header: 6" to sig(1).copyOf(6),
            "expected header type 1" to sig(3),
            "expected characters 'vorbis'" to byteArrayOf(1) + "vorbiz".toByteArray()
        )
        for ((message, bytes) in bad) {
            fails(message) { ChatHelpers.lineTo(1, ByteReader(bytes), false) }
            assertFalse(ChatHelpers.lineTo(1, ByteReader(bytes), true))
        }
    }

    @Test
    fun readVorbisCommentHeader() {
        val header = ChatHelpers.readVorbisCommentHeader(comments(2, 1), true, true)
        assertArrayEquals(arrayOf("A=1", "B=2"), header.comments)
    }

    @Test
    fun readVorbisCommentHeaderRejectsBadCountAndFraming() {
        fails("invalid comment count: 5") { ChatHelpers.readVorbisCommentHeader(comments(5, 1), true, true) }
        fails("framing bit expected to be set") { ChatHelpers.readVorbisCommentHeader(comments(2, 0), true, true) }
    }

    private fun picture(data: ByteArray, cut: Int = 0): String {
        // Fields are big-endian, as ByteBuffer writes by default. Eight 4-byte ints plus the
        // 10-byte MIME type and the 2-byte description make 44 bytes before the image data.
        val b = ByteBuffer.allocate(44 + data.size).putInt(3).putInt(10).put("image/jpeg".toByteArray())
            .putInt(2).put("hi".toByteArray()).putInt(4).putInt(5).putInt(24).putInt(0).putInt(data.size).put(data)
        return "METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(b.array().copyOf(b.capacity() - cut))
    }

    @Test
    fun parseVorbisComments() {
        val set = ChatHelpers.parseVorbisComments(
            listOf("TITLE=a=b", "nothing", "METADATA_BLOCK_PICTURE=!!", picture(byteArrayOf(7, 8)))
        )!!
        // Four inputs give two entries. TITLE splits at its first =, keeping a=b as the value, and
        // the two skipped inputs leave two log lines under VorbisUtil.
        assertEquals(2, set.entries.size)
        assertEquals(2, ShadowLog.getLogsForTag("VorbisUtil").size)
        assertEquals(VorbisEntry("TITLE", "a=b"), set.entries[0])
        val pic = set.entries[1] as PictureEntry
        assertEquals(listOf("image/jpeg", 4, 5), listOf(pic.mimeType, pic.width, pic.height))
        assertArrayEquals(byteArrayOf(7, 8), pic.data)
    }

    @Test
    fun parseVorbisCommentsGivesNullWhenNothingUsable() {
        // The picture block claims 2 data bytes but holds 1: a read past the end is skipped.
        assertNull(ChatHelpers.parseVorbisComments(listOf("nothing", picture(byteArrayOf(7, 8), cut = 1))))
    }
}
