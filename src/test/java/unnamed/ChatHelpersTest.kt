/*
 * Unit tests for ChatHelpers' pure helpers: type-rendering folding, name quoting, packed-float
 * arithmetic, binary search, precondition checks, error-image selection and item submission.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatHelpersTest {
    /**
     * x fills the high 32 bits and y the low ones; the mask stops a negative y's sign bits from
     * overwriting x.
     */
    private fun pack(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

    @Test
    fun foldsRenderings() {
        // A nullable second rendering makes the result end in "!"; a prefix or type arguments that
        // do not match give null.
        assertEquals("C<X>!", ChatHelpers.replacePrefixes("A<X>", "A", "B<X>?", "B", "C"))
        assertEquals("C<X>", ChatHelpers.replacePrefixes("A<X>", "A", "B<X>", "B", "C"))
        assertNull(ChatHelpers.replacePrefixes("A<X>", "Z", "B<X>", "B", "C"))
        assertNull(ChatHelpers.replacePrefixes("A<X>", "A", "B<Y>", "B", "C"))
        assertTrue(ChatHelpers.differsOnlyInNullability("(Int) -> Unit", "((Int) -> Unit)?"))
    }

    @Test
    fun quotesNames() {
        assertEquals("a.`fun`", ChatHelpers.processList(listOf(NamePart("a"), NamePart("fun"))))
        assertEquals("abc_1", ChatHelpers.getTable(NamePart("abc_1")))
        assertEquals(listOf("``", "`1abc`", "`a-b`"), listOf("", "1abc", "a-b").map { ChatHelpers.getTable(NamePart(it)) })
    }

    @Test
    fun computesNumbers() {
        // The components multiply pairwise: 2 × 4 = 8 and 3 × 0.5 = 1.5.
        assertEquals(pack(8f, 1.5f), ChatHelpers.multiplyPackedFloats(pack(2f, 3f), pack(4f, 0.5f)))
        assertEquals(pack(8f, -1.5f), ChatHelpers.multiplyPackedFloats(pack(2f, 3f), pack(4f, -0.5f)))
        // 50 of 200 is 0.25, or 0.75 when mirrored; 500 clamps to 1 and -5 to 0.
        assertEquals(0.25f, ChatHelpers.computeProgressFraction(200f, pack(50f, 0f), false))
        assertEquals(0.75f, ChatHelpers.computeProgressFraction(200f, pack(50f, 0f), true))
        assertEquals(1f, ChatHelpers.computeProgressFraction(200f, pack(500f, 0f), false))
        assertEquals(0f, ChatHelpers.computeProgressFraction(200f, pack(-5f, 0f), false))
    }

    @Test
    fun searchesSortedValues() {
        val values = longArrayOf(10, 20, 30)
        // A found value gives its index; a missing one gives -(insertion point) - 1, so 25 gives
        // -3, 5 gives -1 and 35 gives -4.
        assertEquals(listOf(1, -3, -1, -4), listOf(20L, 25L, 5L, 35L).map { ChatHelpers.binarySearch(values, it) })
        assertEquals(-1, ChatHelpers.binarySearch(LongArray(0), 7))
    }

    @Test
    fun checksPreconditions() {
        ChatHelpers.checkState("m", true)
        ChatHelpers.checkArgument(true, "bad %s", 5)
        ChatHelpers.checkNotNull(1, "m")
        assertEquals("m", assertThrows(IllegalStateException::class.java) { ChatHelpers.checkState("m", false) }.message)
        assertEquals("bad 5", assertThrows(IllegalArgumentException::class.java) { ChatHelpers.checkArgument(false, "bad %s", 5) }.message)
        assertEquals("m", assertThrows(IllegalArgumentException::class.java) { ChatHelpers.checkNotNull(null, "m") }.message)
    }

    @Test
    fun picksErrorImage() {
        val images = List(4) { LoadedImage() }
        fun request(vararg given: LoadedImage?) = LoadRequest(
            { given[0] }, { given[2] }, LoadRequest.Defaults({ given[1] }, { given[3] })
        )
        val missing = MissingDataException()
        for (i in 0..3) {
            // Nulling the first i slots shows the order tried for missing data: the request's
            // first, the defaults' first, the request's second, then the defaults' second.
            val given = Array(4) { if (it >= i) images[it] else null }
            assertSame(images[i], ChatHelpers.errorResult(request(*given), missing).image)
        }
        val other = IllegalStateException()
        // For any other error only the second pair counts: the request's second is null, so the
        // defaults' second is used.
        val outcome = ChatHelpers.errorResult(request(images[0], images[1], null, images[3]), other)
        assertEquals(ErrorOutcome(images[3], outcome.request, other), outcome)
        assertNull(ChatHelpers.errorResult(request(null, null, null, null), missing).image)
    }

    @Test
    fun submitsItemsToAdapter() {
        // Both hooks are stubbed so that only submitItems' own effect on the adapter is observed.
        val helpers = object : ChatHelpers() {
            override fun bindItem(binding: ItemAdapter) {}
            override fun onItemsChanged(itemAdapter: ItemAdapter, items: ItemAdapter) {}
        }
        val adapter = ItemAdapter()
        helpers.submitItems(adapter, listOf("a", "b", "c"))
        assertEquals(listOf("a", "b", "c"), adapter.items)
    }
}
