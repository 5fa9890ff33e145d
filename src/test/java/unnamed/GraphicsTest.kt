/*
 * Drives two ChatHelpers graphics routines through the stub colour and icon types. tryBind must
 * build one filled 24 by 24 icon whose path commands match exactly, and return that same instance
 * on later calls. isDarkColor must split sRGB colours at luminance one half, give false for
 * ColorValue.noColor and throw for a Lab colour.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GraphicsTest {
    @Test
    fun tryBindBuildsTheSystemUpdateIconOnce() {
        val icon = ChatHelpers.tryBind()
        assertEquals("Filled.SystemUpdate", icon.name)
        assertEquals(listOf(24f, 24f, 24f, 24f), listOf(icon.width, icon.height, icon.viewportWidth, icon.viewportHeight))
        val path = icon.paths.single()
        assertEquals(ColorValue.defaultFill, path.fill.color)
        // Each node prints as its command letter followed by comma-joined floats, so 1 becomes
        // 1.0, and the nodes are joined with single spaces.
        assertEquals(
            "M17.0,1.01 L7.0,1.0 c-1.1,0.0,-2.0,0.9,-2.0,2.0 v18.0 c0.0,1.1,0.9,2.0,2.0,2.0 h10.0 " +
                "c1.1,0.0,2.0,-0.9,2.0,-2.0 L19.0,3.0 c0.0,-1.1,-0.9,-1.99,-2.0,-1.99 Z " +
                "M17.0,19.0 L7.0,19.0 L7.0,5.0 h10.0 v14.0 Z " +
                "M16.0,13.0 h-3.0 L13.0,8.0 h-2.0 v5.0 L8.0,13.0 l4.0,4.0 l4.0,-4.0 Z",
            path.nodes.joinToString(" ")
        )
        // VectorIcon has no equals of its own, so only the cached first instance passes this
        // identity check.
        assertSame(icon, ChatHelpers.tryBind())
    }

    @Test
    fun isDarkColorSplitsByLuminance() {
        assertTrue(ChatHelpers.isDarkColor(ColorValue.defaultFill))
        // Pure red counts as dark but pure green does not, so the three channels are weighted
        // unequally.
        assertTrue(ChatHelpers.isDarkColor(ColorValue.of(0xFFFF0000L)))
        assertFalse(ChatHelpers.isDarkColor(ColorValue.of(0xFFFFFFFFL)))
        assertFalse(ChatHelpers.isDarkColor(ColorValue.of(0xFF00FF00L)))
    }

    @Test
    fun isDarkColorDecodesSrgbAndRejectsOtherSpaces() {
        // The sRGB curve puts luminance one half between grey 0xBB and 0xBC.
        assertTrue(ChatHelpers.isDarkColor(ColorValue.of(0xFFBBBBBBL)))
        assertFalse(ChatHelpers.isDarkColor(ColorValue.of(0xFFBCBCBCL)))
        assertFalse(ChatHelpers.isDarkColor(ColorValue.noColor))
        val e = assertThrows(IllegalArgumentException::class.java) {
            ChatHelpers.isDarkColor(ColorValue.of(0xFF000000L, LabSpace))
        }
        assertEquals(
            "The specified color must be encoded in an RGB color space. The supplied color space is Lab",
            e.message
        )
    }
}
