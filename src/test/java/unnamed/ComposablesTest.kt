/*
 * Runs the chat composables against a recording UiComposer and checks the nodes and modifiers they
 * emit. Each test calls a composable once and inspects the resulting node tree. Some then replay
 * the last scope's update block into a fresh composer, to show that the restart block reproduces
 * the same output. Handlers stored in modifier elements are pulled out and invoked by hand to
 * drive clicks, size changes and drags.
 */
package unnamed

import io.getstream.chat.android.models.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposablesTest {
    /**
     * Finds the first modifier element with this name and returns its value at index; a missing
     * name throws NoSuchElementException.
     */
    private fun UiModifier.value(name: String, index: Int = 0) = elements.first { it.name == name }.values[index]

    @Suppress("UNCHECKED_CAST")
    private fun UiModifier.handler(name: String, index: Int) = value(name, index) as (Any?) -> Any?

    @Test
    fun showsHeaderTitle() {
        for ((size, sp) in TitleSize.values().zip(listOf(16, 24, 32, 48, 64))) {
            val composer = UiComposer()
            ChatHelpers.headerText("k", "Hello", size, BaseModifier.instance, composer, 0)
            val text = composer.root.children.single()
            assertEquals(listOf("Hello", TextUnits.sp(sp)), listOf(text.values["text"], text.values["fontSize"]))
            val again = UiComposer()
            // Running the scope's update block into a new composer must emit the same text, which
            // checks the restart block.
            composer.scopes.last().updateBlock!!(again)
            assertEquals("Hello", again.root.children.single().values["text"])
        }
        val empty = UiComposer()
        ChatHelpers.headerText("k", null, TitleSize.Small, BaseModifier.instance, empty, 0)
        // A null text emits no node at all.
        assertTrue(empty.root.children.isEmpty())
    }

    @Test
    fun showsOptionRow() {
        var clicks = 0
        val item = OptionItem(true, "icon", 0xFF00FF00L shl 32, "Copy", 0xFF0000FFL shl 32)
        val composer = UiComposer()
        ChatHelpers.optionRow(item, { clicks++ }, composer, 0)
        val row = composer.root.children.single()
        assertEquals(listOf("row", Arrangements.start, Alignments.rowAlignment), row.values[NodeSetters.measurePolicy])
        val modifier = row.values[NodeSetters.modifier] as UiModifier
        // The element order is checked, not only the elements' presence.
        assertEquals(listOf("fillMaxWidth", "padding", "clickable", "padding"), modifier.elements.map { it.name })
        // The clickable's first value must be true; its second, invoked next, runs the click,
        // which must reach onClick exactly once.
        assertEquals(true, modifier.value("clickable"))
        (modifier.value("clickable", 1) as () -> Unit)()
        assertEquals(1, clicks)
        val (icon, spacer, label) = row.children
        assertEquals(listOf("icon", item.iconTint, "Copy"), listOf(icon.values["icon"], icon.values["tint"], icon.values["description"]))
        assertEquals(Spacing.gap, (spacer.values["modifier"] as UiModifier).value("width"))
        assertEquals(listOf("Copy", item.labelColor, "bodyMedium"), listOf(label.values["text"], label.values["color"], label.values["style"]))
    }

    @Test
    fun showsAttachmentOptions() {
        val calls = ArrayList<Pair<String, () -> Unit>>()
        val dismiss = {}
        val composer = UiComposer()
        ChatHelpers.attachmentsContainer(Attachment(), listOf("Save", "Share"), { option, gc -> calls.add(option to gc) }, dismiss, BaseModifier.instance, composer, 0)
        val sheet = composer.root.children.single()
        assertSame(dismiss, sheet.values["onDismiss"])
        val state = sheet.values["state"] as SheetState
        // The sheet starts expanded and confirms even a change to Hidden.
        assertEquals(SheetValue.Expanded, state.value)
        assertTrue(state.confirmValueChange(SheetValue.Hidden))
        // Clicking the second row must pass that row's own option and the very dismiss lambda that
        // was given.
        assertEquals(listOf("Save", "Share"), sheet.children.map { it.values["text"] })
        ((sheet.children[1].values["modifier"] as UiModifier).value("clickable", 1) as () -> Unit)()
        assertEquals("Share", calls.single().first)
        assertSame(dismiss, calls.single().second)
    }

    @Test
    fun showsPager() {
        val state = ListState()
        val composer = UiComposer()
        // With these defaults flags, padding, spacing, scrolling, modifier, option, snap position
        // and alignment come out as defaults, as checked below, while the given state is still
        // threaded into the connection and the snap provider, even though the connection was built
        // on another ListState.
        ChatHelpers.pager(
            5f, 0, 0x26, FlingSettings(), PagerOption(), VerticalAlignment("top"), ComposableBlock({}, true, 0), composer,
            BaseModifier.instance.then("x"), PagerScrollConnection(ListState()), FixedPadding(1f, 1f, 1f, 1f), state,
            SnapFling(SnapInfoProvider(), "decay", "spring"), SnapPosition(), false
        )
        val again = UiComposer()
        composer.scopes.last().updateBlock!!(again)
        for (pager in listOf(composer, again).map { it.root.children.single().values }) {
            assertEquals(FixedPadding(0f, 0f, 0f, 0f), pager["padding"])
            assertEquals(listOf(0f, true), listOf(pager["pageSpacing"], pager["userScrollEnabled"]))
            assertSame(BaseModifier.instance, pager["modifier"])
            assertSame(PagerOption.defaultOption, pager["option"])
            assertSame(PagerOption.defaultSnap, pager["snapPosition"])
            assertSame(Alignments.rowAlignment, pager["alignment"])
            assertSame(state, (pager["connection"] as PagerScrollConnection).state)
            val provider = (pager["snapFling"] as SnapFling).provider
            assertSame(state, provider.state)
            // A velocity of 1 under the composer's default direction flings forward, so the upper
            // bound 10 wins.
            assertEquals(10f, provider.positionLambda!!(1f, -5f, 10f))
        }
        // At rest the snap follows the page offset; a fling is mirrored in Rtl.
        val rtl = SnapOffsetLambda(13, ListState(0.6f), Direction.Rtl)
        assertEquals(listOf(-5f, -5f), listOf(rtl(1f, -5f, 10f), rtl(0f, -5f, 10f)))
        assertEquals(10f, SnapOffsetLambda(13, ListState(0.6f), Direction.Ltr)(0f, -5f, 10f))
    }

    @Test
    fun showsProgressSlider() {
        val got = ArrayList<Any?>()
        val composer = UiComposer()
        ChatHelpers.progressSlider(0.5f, false, BaseModifier.instance, true, 300, { got.add(it) }, { got.add(it) }, { got.add(it) }, composer, 0, 0)
        val slider = composer.root.children.single()
        val modifier = slider.values[NodeSetters.modifier] as UiModifier
        assertEquals(0.5f, modifier.value("progressSemantics"))
        val colors = ThemeLocals.colors.default as ColorSet
        val (track, progress, thumb) = slider.children.map { it.values["modifier"] as UiModifier }
        assertEquals(colors.trackColor, track.value("background"))
        assertEquals(listOf(0.5f, colors.progressColor), listOf(progress.value("fillMaxWidth"), progress.value("background")))
        // Before any size is reported, the thumb offset is 0.
        assertEquals(0f, thumb.value("offset"))
        // After a width of 200 arrives, a drag start at 50 reports 0.25, a stop at 250 clamps to
        // 1, and a drag of 20 adds 0.1 to the progress of 0.5, giving 0.6.
        modifier.handler("onSized", 0)(200)
        modifier.handler("dragGestures", 1)(50f)
        modifier.handler("dragGestures", 2)(250f)
        modifier.handler("dragGestures", 3)(20f)
        assertEquals(listOf(0.25f, 1f, 0.6f), got)

        val thumbComposer = UiComposer()
        ChatHelpers.progressThumb(0.5f, 200f, 0, thumbComposer, true)
        ChatHelpers.progressThumb(1f, 200f, 0, thumbComposer, false)
        val (active, inactive) = thumbComposer.root.children.map { it.values["modifier"] as UiModifier }
        // The offsets 94 and 188 are 0.5 and 1 times 188.
        assertEquals(listOf(94f, colors.thumbActive, colors.thumbBorderActive), listOf(active.value("offset"), active.value("background"), active.value("border", 1)))
        assertEquals(listOf(188f, colors.thumbInactive), listOf(inactive.value("offset"), inactive.value("background")))

        got.clear()
        val rtl = UiComposer(mapOf(CompositionLocals.layoutDirection to Direction.Rtl))
        // In Rtl, a start at 50 reports 0.75 and a drag of 20 subtracts 0.1 from 0.5, giving 0.4;
        // the stop handler here records nothing.
        ChatHelpers.progressSlider(0.5f, true, BaseModifier.instance, false, 300, { got.add(it) }, {}, { got.add(it) }, rtl, 0, 8)
        val rtlModifier = rtl.root.children.single().values[NodeSetters.modifier] as UiModifier
        assertEquals(true, rtlModifier.value("dragGestures"))
        rtlModifier.handler("onSized", 0)(200)
        rtlModifier.handler("dragGestures", 1)(50f)
        rtlModifier.handler("dragGestures", 3)(20f)
        assertEquals(listOf(0.75f, 0.4f), got)
    }
}
