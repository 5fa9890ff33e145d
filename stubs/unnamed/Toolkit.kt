// Stand-in for the Compose-style UI toolkit that ChatHelpers' composables call. It records what would be
// drawn as a tree of nodes and modifier elements, and draws nothing.
package unnamed

import android.content.Context
import android.view.View
import java.util.UUID

/** A recorded node: its kind, its values and the nodes composed under it. */
class UiNode(val kind: String, val values: MutableMap<String, Any?> = LinkedHashMap()) {
    val children = ArrayList<UiNode>()
}

/** A local's value: the one the composer was given for it, else its default. */
open class UiLocal(val default: Any?)

class RestartScope {
    var updateBlock: ((UiComposer) -> Unit)? = null
}

/** A composer that composes once, always inserting; side effects run when the outermost group ends. */
class UiComposer(private val provided: Map<UiLocal, Any?> = emptyMap()) {
    val root = UiNode("root")
    val slots = ArrayList<Any?>()
    val scopes = ArrayList<RestartScope>()
    val inserting = true
    private val nodes = arrayListOf(root)
    private val groupKeys = ArrayList<Int>()
    private val effects = ArrayList<() -> Unit>()
    private val cleanups = ArrayList<() -> Unit>()
    val current: UiNode get() = nodes.last()
    val compoundKeyHash: Int get() = groupKeys.hashCode()

    fun consume(local: UiLocal): Any? = if (provided.containsKey(local)) provided[local] else local.default
    fun currentLocalMap(): Map<UiLocal, Any?> = provided
    /**
     * Always gives the empty sentinel, so every remembered value is recomputed; Compose's Composer
     * returns the stored value on recomposition and gives the sentinel only while inserting.
     */
    fun rememberedValue(): Any? = ComposerSentinel.empty
    fun updateRememberedValue(value: Any?) {
        slots.add(value)
    }

    /**
     * Always true, while Compose's changed is true only when the value differs from the one stored
     * in the same slot.
     */
    fun changed(value: Any?): Boolean {
        slots.add(value)
        return true
    }

    fun changedInstance(value: Any?) = changed(value)
    fun changedFloat(value: Float) = changed(value)
    fun changedInt(value: Int) = changed(value)
    fun changedLong(value: Long) = changed(value)
    fun changedBoolean(value: Boolean) = changed(value)
    /**
     * Always true, so no composable body is skipped, where Compose would skip one whose parameters
     * are unchanged.
     */
    fun shouldExecute(parametersChanged: Int, flags: Boolean) = true
    fun defaultsInvalid() = true
    fun startDefaults() {}
    fun endDefaults() {}
    fun skipToGroupEnd() {}
    fun startReusableNode() {}
    fun startRestartGroup(key: Int) {
        groupKeys.add(key)
    }

    fun startReplaceGroup(key: Int) {
        groupKeys.add(key)
    }

    /**
     * Side effects queued with afterComposing run here, when the outermost group closes, rather
     * than after the composition is applied as in Compose.
     */
    fun endRestartGroup(): RestartScope? {
        groupKeys.removeAt(groupKeys.size - 1)
        if (groupKeys.isEmpty()) {
            val pending = ArrayList(effects)
            effects.clear()
            pending.forEach { it() }
        }
        return RestartScope().also { scopes.add(it) }
    }

    fun createNode(constructor: () -> UiNode) {
        val node = constructor()
        current.children.add(node)
        nodes.add(node)
    }

    fun useNode() = createNode(NodeConstructors.constructor)

    /** Closes a node when [isNode], else a replace group. */
    fun end(isNode: Boolean) {
        if (isNode) nodes.removeAt(nodes.size - 1) else groupKeys.removeAt(groupKeys.size - 1)
    }

    /** Adds a node under the current one, composing [content] inside it. */
    fun node(kind: String, vararg values: Pair<String, Any?>, content: (() -> Unit)? = null): UiNode {
        createNode { UiNode(kind, linkedMapOf(*values)) }
        content?.invoke()
        end(true)
        return current.children.last()
    }

    fun afterComposing(effect: () -> Unit) {
        effects.add(effect)
    }

    fun onDispose(cleanup: () -> Unit) {
        cleanups.add(cleanup)
    }

    fun dispose() {
        cleanups.forEach { it() }
        cleanups.clear()
    }
}

object ComposerSentinel {
    @JvmField
    val empty = Any()
}

/** A composable block: [block] composes with the composer it is invoked with. */
class ComposableBlock(val block: (UiComposer) -> Unit, val tracked: Boolean, val key: Int) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) = block(composer)
}

data class ModifierElement(val name: String, val values: List<Any?>)

class UiModifier(val elements: List<ModifierElement>) {
    fun then(name: String, vararg values: Any?) = UiModifier(elements + ModifierElement(name, values.toList()))
}

object BaseModifier {
    @JvmField
    val instance = UiModifier(emptyList())
}

object ModifierSize {
    fun fillMaxWidth(modifier: UiModifier, fraction: Float) = modifier.then("fillMaxWidth", fraction)
    fun width(modifier: UiModifier, width: Float) = modifier.then("width", width)
    fun height(modifier: UiModifier, height: Float) = modifier.then("height", height)
    fun size(modifier: UiModifier, size: Float) = modifier.then("size", size)
    fun wrapContent(modifier: UiModifier, defaults: Int) = modifier.then("wrapContent")
}

object ModifierPadding {
    fun symmetricPadding(modifier: UiModifier, horizontal: Float, vertical: Float, defaults: Int) =
        modifier.then("padding", horizontal, vertical)

    fun padding(modifier: UiModifier, all: Float) = modifier.then("padding", all)
}

object ModifierExtras {
    fun clickable(
        modifier: UiModifier,
        interactionSource: Any?,
        indication: Any?,
        enabled: Boolean,
        role: Any?,
        onClick: () -> Unit,
        defaults: Int
    ) = modifier.then("clickable", enabled, onClick, indication)

    fun offset(modifier: UiModifier, x: Float, y: Float) = modifier.then("offset", x, y)
}

object ModifierTools {
    fun materialize(composer: UiComposer, modifier: UiModifier) = modifier
    fun onSized(modifier: UiModifier, onSized: (Any?) -> Any?) = modifier.then("onSized", onSized)
    fun clip(modifier: UiModifier, shape: Any) = modifier.then("clip", shape)
}

object ModifierBackground {
    fun background(modifier: UiModifier, color: Long, shape: Any) = modifier.then("background", color, shape)
}

object ModifierShadow {
    fun shadow(modifier: UiModifier, elevation: Float, shape: Any) = modifier.then("shadow", elevation, shape)
}

object ModifierProgress {
    fun progressSemantics(modifier: UiModifier, progress: Float) = modifier.then("progressSemantics", progress)
}

object DragModifier {
    fun dragGestures(
        modifier: UiModifier,
        enabled: Boolean,
        onStart: (Any?) -> Any?,
        onStop: (Any?) -> Any?,
        onDrag: (Any?) -> Any?
    ) = modifier.then("dragGestures", enabled, onStart, onStop, onDrag)
}

fun SharedDefaults.border(modifier: UiModifier, width: Float, color: Long, shape: Any) =
    modifier.then("border", width, color, shape)

object NodeConstructors {
    @JvmField
    val constructor: () -> UiNode = { UiNode("layout") }
}

object NodeSetters {
    const val measurePolicy = "measurePolicy"
    const val localValues = "localValues"
    const val compositeKeyHash = "compositeKeyHash"
    const val modifier = "modifier"
}

object NodeUpdater {
    fun set(setter: String, composer: UiComposer, value: Any?) {
        composer.current.values[setter] = value
    }
}

object NodeHashUpdate {
    fun apply(hash: Int, composer: UiComposer, value: Int, setter: String) {
        composer.updateRememberedValue(hash)
        NodeUpdater.set(setter, composer, value)
    }
}

class ScreenDensity(val density: Float) {
    fun toPx(value: Float) = value * density
}

enum class Direction { Ltr, Rtl }

data class ColorSet(
    val trackColor: Long,
    val progressColor: Long,
    val thumbActive: Long,
    val thumbInactive: Long,
    val thumbBorderActive: Long,
    val thumbBorderInactive: Long
)

class TypographySet(val bodyStyle: Any)

object CompositionLocals {
    /**
     * Density and layout direction have defaults here, while Compose's LocalDensity and
     * LocalLayoutDirection have none and throw when read with nothing provided.
     */
    @JvmField
    val density = UiLocal(ScreenDensity(1.0f))

    @JvmField
    val layoutDirection = UiLocal(Direction.Ltr)
}

object AndroidLocals {
    /**
     * Null by default, while Compose's LocalContext and LocalView throw when read with nothing
     * provided.
     */
    @JvmField
    val context = UiLocal(null)

    @JvmField
    val view = UiLocal(null)
}

object ThemeLocals {
    @JvmField
    val typography = UiLocal(TypographySet("bodyMedium"))

    // Opaque grey track, blue progress, and thumbs told apart by fill and border.
    @JvmField
    val colors = UiLocal(
        ColorSet(
            0xFFC8C8C8L shl 32, 0xFF1E6FD9L shl 32, 0xFF1E6FD9L shl 32, 0xFF9E9E9EL shl 32,
            0xFFFFFFFFL shl 32, 0xFF616161L shl 32
        )
    )
}

class VerticalAlignment(val name: String)

object Alignments {
    @JvmField
    val rowAlignment = VerticalAlignment("CenterVertically")
    const val boxAlignment = "CenterStart"
}

object Arrangements {
    const val start = "Start"
}

object RowPolicies {
    fun rowMeasurePolicy(arrangement: Any, alignment: VerticalAlignment, composer: UiComposer, changed: Int) =
        listOf("row", arrangement, alignment)
}

object BoxLayout {
    fun policy(alignment: Any, propagateMinConstraints: Boolean) = listOf("box", alignment, propagateMinConstraints)
    fun box(modifier: UiModifier, composer: UiComposer, changed: Int) {
        composer.node("box", "modifier" to modifier)
    }
}

class BoxScopeValue {
    fun align(modifier: UiModifier, alignment: Any) = modifier.then("align", alignment)

    companion object {
        @JvmField
        val instance = BoxScopeValue()
    }
}

object Spacing {
    const val horizontal = 16.0f
    const val gap = 12.0f
}

object Shapes {
    const val round = "RoundedCorner"
}

object BasicShapes {
    const val rectangle = "Rectangle"
}

object Ripples {
    fun create(radius: Float, defaults: Int, bounded: Boolean) = listOf("ripple", radius, bounded)
}

object TextUnits {
    /** A text size in sp, packed as the unit type in the high half and the float's bits in the low half. */
    fun sp(value: Int): Long = (1L shl 32) or (value.toFloat().toRawBits().toLong() and 0xffffffffL)
}

object TextBlock {
    /**
     * Only text, modifier, colour, font size, maxLines and style are recorded; the other arguments
     * are ignored.
     */
    fun show(
        text: String,
        modifier: UiModifier?,
        color: Long,
        fontSize: Long,
        fontWeight: Any?,
        letterSpacing: Long,
        textAlign: Any?,
        lineHeight: Long,
        overflow: Int,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: Any?,
        composer: UiComposer,
        changed: Int,
        changed1: Int,
        defaults: Int
    ) {
        composer.node(
            "text", "text" to text, "modifier" to modifier, "color" to color, "fontSize" to fontSize,
            "maxLines" to maxLines, "style" to style
        )
    }
}

object IconView {
    fun draw(icon: Any?, description: String?, modifier: UiModifier?, tint: Long, composer: UiComposer, changed: Int, defaults: Int) {
        composer.node("icon", "icon" to icon, "description" to description, "tint" to tint)
    }
}

object SpacerView {
    fun place(composer: UiComposer, modifier: UiModifier) {
        composer.node("spacer", "modifier" to modifier)
    }
}

/** A value held for a composition; the latest one is read through [value]. */
class ValueState(private var held: Any?) {
    val value: Any? get() = held
    fun setValue(value: Any?) {
        held = value
    }
}

class FloatState(var value: Float) {
    fun currentValue() = value
}

object StateHelpers {
    fun rememberUpdated(value: Any?, composer: UiComposer) = ValueState(value)
}

object CompositionHelpers {
    /** The parent composition context: the composer itself. */
    fun rememberContext(composer: UiComposer) = composer
}

class LaunchScope

object EffectHelpers {
    fun composableLambda(key: Int, block: (UiComposer) -> Unit, composer: UiComposer) = ComposableBlock(block, true, key)
    fun createScope(composer: UiComposer) = LaunchScope()

    /** After composing runs [effect]; the cleanup it gives runs when the composer is disposed. */
    @Suppress("UNCHECKED_CAST")
    fun disposableEffect(key: Any?, effect: (Any?) -> Any?, composer: UiComposer) {
        composer.afterComposing { composer.onDispose(effect(key) as () -> Unit) }
    }

    fun sideEffect(effect: () -> Any?, composer: UiComposer) {
        composer.afterComposing { effect() }
    }
}

/**
 * Runs init on every call and saves nothing, while Compose's rememberSaveable keeps the value
 * across recompositions and restores it from saved state.
 */
fun SharedHelpers.rememberSaved(inputs: Array<Any?>, init: () -> Any?, composer: UiComposer, changed: Int): Any? =
    init().also { composer.updateRememberedValue(it) }

// Animation: a value is at its target at once.
object Easings {
    @JvmField
    val linear: (Float) -> Float = { it }
}

class SnapSpec

object AnimationSpecs {
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, defaults: Int) =
        listOf("spring", dampingRatio, stiffness, visibilityThreshold)

    fun tween(durationMs: Int, delayMs: Int, easing: (Float) -> Float, defaults: Int) =
        listOf("tween", durationMs, delayMs, easing)
}

object Animations {
    fun animateFloat(target: Float, spec: Any, label: String, composer: UiComposer, changed: Int, defaults: Int) =
        FloatState(target)
}

object DecayDefaults {
    fun rememberDecay(composer: UiComposer) = listOf("splineDecay")
}

// Pager.
class ListState(var pageOffsetFraction: Float = 0.0f)

class FlingSettings

object FlingDefaults {
    fun remember(composer: UiComposer) = FlingSettings()
}

class SnapPosition

class PagerOption {
    companion object {
        @JvmField
        val defaultOption = PagerOption()

        @JvmField
        val defaultSnap = SnapPosition()
    }
}

interface ContentPadding

data class FixedPadding(val start: Float, val top: Float, val end: Float, val bottom: Float) : ContentPadding

interface ScrollConnection

class PagerScrollConnection(val state: ListState) : ScrollConnection

class SnapLayoutMarker

class SnapInfoProvider {
    var state: ListState? = null
    var positionLambda: ((Float, Float, Float) -> Float)? = null
}

class SnapFling(val provider: SnapInfoProvider, val decay: Any, val spring: Any)

object PagerLayout {
    fun content(
        pageSpacing: Float,
        changed: Int,
        changed1: Int,
        fling: FlingSettings,
        option: PagerOption,
        alignment: VerticalAlignment,
        content: ComposableBlock,
        composer: UiComposer,
        modifier: UiModifier,
        connection: ScrollConnection,
        padding: ContentPadding,
        state: ListState,
        snapFling: SnapFling,
        snapPosition: SnapPosition,
        userScrollEnabled: Boolean
    ) {
        composer.node(
            "pager", "pageSpacing" to pageSpacing, "fling" to fling, "option" to option, "alignment" to alignment,
            "content" to content, "modifier" to modifier, "connection" to connection, "padding" to padding,
            "state" to state, "snapFling" to snapFling, "snapPosition" to snapPosition,
            "userScrollEnabled" to userScrollEnabled
        )
    }
}

// Bottom sheet.
enum class SheetValue { Hidden, Expanded }

class SheetState(val value: SheetValue, val confirmValueChange: (SheetValue) -> Boolean)

object SheetStates {
    /**
     * skipPartiallyExpanded is ignored, and there is no partially expanded state, which Material
     * 3's SheetValue has.
     */
    fun remember(
        skipPartiallyExpanded: Boolean,
        confirmValueChange: (SheetValue) -> Boolean,
        initialValue: SheetValue,
        composer: UiComposer,
        changed: Int,
        defaults: Int
    ) = SheetState(initialValue, confirmValueChange)
}

object BottomSheets {
    fun show(
        onDismiss: () -> Unit,
        modifier: UiModifier,
        state: SheetState,
        content: ComposableBlock,
        composer: UiComposer,
        changed: Int,
        defaults: Int
    ) {
        // Composes the sheet content at once in the same composition, while Compose's
        // ModalBottomSheet shows it in a separate window.
        composer.node("sheet", "onDismiss" to onDismiss, "modifier" to modifier, "state" to state) { content(composer) }
    }
}

// Popup.
class PopupSettings

class PopupAnchor

/** A popup window: its compose view composes the content under a popup node of the parent composition. */
class PopupWindowLayout(
    var onDismiss: () -> Unit,
    var settings: PopupSettings,
    var offset: Long,
    val view: View,
    var direction: Direction,
    val density: ScreenDensity,
    val popupId: UUID,
    val anchor: PopupAnchor,
    val scope: LaunchScope
) {
    val composeView = PopupComposeView()
    var dismissed = false

    fun update(onDismiss: () -> Unit, settings: PopupSettings, offset: Long, direction: Direction) {
        this.onDismiss = onDismiss
        this.settings = settings
        this.offset = offset
        this.direction = direction
    }

    /**
     * Only sets a flag, while Compose's popup layout removes its view from the window manager.
     */
    fun dismiss() {
        dismissed = true
    }

    inner class PopupComposeView {
        val contentState = ValueState(null)
        var contentSet = false
        private var parent: UiComposer? = null

        fun setParentCompositionContext(parentContext: UiComposer) {
            parent = parentContext
        }

        /**
         * Composes the content once under a popup node of the parent composer, and does nothing
         * before a parent context is set; Compose composes a popup in its own composition inside
         * its own window.
         */
        fun attach() {
            val composer = parent ?: return
            composer.node("popup", "id" to popupId) { (contentState.value as ComposableBlock)(composer) }
        }
    }
}
