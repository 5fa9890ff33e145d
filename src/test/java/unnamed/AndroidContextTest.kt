/*
 * Robolectric tests of the ChatHelpers functions that need an Android context. They cover finding
 * the app's package name and picking a loader from the composition. They also show a popup whose
 * layout receives the view, density, direction and anchor from composition locals and is dismissed
 * when the composition is disposed.
 */
package unnamed

import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidContextTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The wrapper reports a different package name and, when given resources, returns those
     * instead of the app's own.
     */
    private fun wrapper(resources: Resources?) = object : ContextWrapper(context) {
        override fun getPackageName() = "other.app"
        override fun getResources() = resources ?: super.getResources()
    }

    @Test
    fun findsAppPackage() {
        // With the app's own resources, the app's package is found despite the wrapper's name;
        // with system resources, the wrapper's package name is returned.
        assertEquals("com.raja567.app", ChatHelpers.getAppPackageName(wrapper(null)))
        assertEquals("other.app", ChatHelpers.getAppPackageName(wrapper(Resources.getSystem())))
    }

    @Test
    fun picksLoader() {
        val local = LoaderLocal()
        val provided = LoaderHandle(context)
        // A value provided for the local wins; without one, a handle is built around the context
        // local.
        assertSame(provided, ChatHelpers.currentLoader(local, UiComposer(mapOf(local to provided))))
        assertSame(context, ChatHelpers.currentLoader(local, UiComposer(mapOf(AndroidLocals.context to context))).context)
    }

    @Test
    fun showsPopup() {
        val view = View(context)
        val density = ScreenDensity(2f)
        val composer = UiComposer(
            mapOf(AndroidLocals.view to view, CompositionLocals.density to density, CompositionLocals.layoutDirection to Direction.Rtl)
        )
        val dismiss = {}
        val settings = PopupSettings()
        val anchor = PopupAnchor()
        val content = ComposableBlock({ it.node("content") }, true, 1)
        ChatHelpers.metadataRow(dismiss, 7L, settings, anchor, content, composer, 0)
        // The layout may occupy several slots but must be a single instance.
        val layout = composer.slots.filterIsInstance<PopupWindowLayout>().toSet().single()
        assertEquals(listOf(view, density, anchor), listOf(layout.view, layout.density, layout.anchor))
        assertEquals(listOf(dismiss, settings, 7L, Direction.Rtl), listOf(layout.onDismiss, layout.settings, layout.offset, layout.direction))
        assertTrue(layout.composeView.contentSet)
        val popup = composer.root.children.single()
        assertEquals(listOf(layout.popupId, "content"), listOf(popup.values["id"], popup.children.single().kind))
        assertFalse(layout.dismissed)
        composer.dispose()
        assertTrue(layout.dismissed)
    }
}
