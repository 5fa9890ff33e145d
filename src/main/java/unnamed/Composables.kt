/*
 * Holds the function objects that the chat composables hand to their runtime: restart blocks that
 * re-run a composable with the arguments captured on the first call, and small lambdas for
 * snapping, sheets, popups and the progress slider. The slider lambdas share two states.
 * SizeLambda writes widthState once the layout is measured, and every drag lambda reads it to turn
 * pixels into fractions. DragLambda only reads the progress state. The popup lambdas act on a
 * PopupWindowLayout: PopupUpdateLambda pushes the current arguments into it, and the block that
 * DisposeLambda returns dismisses it.
 */
package unnamed

import io.getstream.chat.android.models.Attachment
import java.util.UUID

/** An option row's item. */
class OptionItem(val enabled: Boolean, val icon: Any?, val iconTint: Long, val label: String, val labelColor: Long)

/** A header title's size; headerText maps the ordinals 0 to 4 to 16, 24, 32, 48 and 64 sp. */
enum class TitleSize { Small, Medium, Large, ExtraLarge, Huge }

// Restart blocks: invoked with a composer, each calls its function again with the arguments it was given.

class PagerRestart(
    val state: ListState,
    val modifier: UiModifier,
    val padding: ContentPadding,
    val option: PagerOption,
    val spacing: Float,
    val alignment: VerticalAlignment,
    val snapFling: SnapFling,
    val scrollEnabled: Boolean,
    val connection: ScrollConnection,
    val snapPosition: SnapPosition,
    val fling: FlingSettings,
    val content: ComposableBlock,
    val changed: Int,
    val defaults: Int
) : (UiComposer) -> Unit {
    /**
     * Arguments go in pager's own parameter order, not the field order, so reordering either side
     * silently mixes up values of the same type; like every restart block here, the changed flags
     * are passed with their lowest bit set.
     */
    override fun invoke(composer: UiComposer) = ChatHelpers.pager(
        spacing, changed or 1, defaults, fling, option, alignment, content, composer, modifier, connection, padding,
        state, snapFling, snapPosition, scrollEnabled
    )
}

class IndexedRestart(val changed: Int, val index: Int, val item: OptionItem, val onClick: () -> Unit) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) = ChatHelpers.optionRow(item, onClick, composer, changed or 1)
}

class AttachmentsRestart(
    val attachment: Attachment,
    val options: List<String>,
    val onOptionClick: (String, () -> Unit) -> Unit,
    val onDismiss: () -> Unit,
    val modifier: UiModifier,
    val flags: Int,
    val index: Int
) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) =
        ChatHelpers.attachmentsContainer(attachment, options, onOptionClick, onDismiss, modifier, composer, flags or 1)
}

class PopupRestart(
    val onDismiss: () -> Unit,
    val offset: Long,
    val settings: PopupSettings,
    val anchor: PopupAnchor,
    val content: ComposableBlock,
    val flags: Int
) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) =
        ChatHelpers.metadataRow(onDismiss, offset, settings, anchor, content, composer, flags or 1)
}

class SliderRestart(
    val progress: Float,
    val animate: Boolean,
    val modifier: UiModifier,
    val enabled: Boolean,
    val durationMs: Int,
    val onStart: (Any?) -> Any?,
    val onStop: (Any?) -> Any?,
    val onChange: (Any?) -> Any?,
    val changed: Int,
    val defaults: Int
) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) = ChatHelpers.progressSlider(
        progress, animate, modifier, enabled, durationMs, onStart, onStop, onChange, composer, changed or 1, defaults
    )
}

class ThumbRestart(val fraction: Float, val width: Float, val changed: Int, val active: Boolean) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) = ChatHelpers.progressThumb(fraction, width, changed or 1, composer, active)
}

class TitleRestart(
    val key: String,
    val text: String?,
    val size: TitleSize,
    val modifier: UiModifier,
    val changed: Int,
    val index: Int
) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) = ChatHelpers.headerText(key, text, size, modifier, composer, changed or 1)
}

// The composables' lambdas.

/**
 * The pager's snap position: given the fling velocity and the bounds, the bound to snap to. A fling goes the way
 * it points, mirrored in Rtl; at rest the page snaps forward once half of it is scrolled.
 */
class SnapOffsetLambda(val flags: Int, val state: ListState, val direction: Direction) : (Float, Float, Float) -> Float {
    /**
     * Example with bounds -5 and 10, velocity 0 and offset fraction 0.6: Ltr gives 10, since 0.6
     * >= 0.5, but Rtl gives -5, since -0.6 is below 0.5; a velocity of 1 in Rtl also gives -5.
     */
    override fun invoke(velocity: Float, lowerBound: Float, upperBound: Float): Float {
        val sign = if (direction == Direction.Rtl) -1.0f else 1.0f
        val forward = if (velocity != 0.0f) velocity * sign > 0.0f else state.pageOffsetFraction * sign >= 0.5f
        return if (forward) upperBound else lowerBound
    }
}

/** The sheet's confirm-change: every change is allowed. */
class SheetChangeLambda(val index: Int) : (SheetValue) -> Boolean {
    override fun invoke(value: SheetValue) = true
}

/** The sheet's content: a clickable text row per option; a click calls onOptionClick(option, onDismiss). */
class SheetContentLambda(
    val options: List<String>,
    val onOptionClick: (String, () -> Unit) -> Unit,
    val attachment: Attachment,
    val onDismiss: () -> Unit,
    val index: Int
) : (UiComposer) -> Unit {
    override fun invoke(composer: UiComposer) {
        for (option in options) {
            // Each iteration's lambda captures its own option, so clicking the second of Save and
            // Share reports Share together with the same onDismiss.
            val row = ModifierExtras.clickable(BaseModifier.instance, null, null, true, null, { onOptionClick(option, onDismiss) }, 0)
            TextBlock.show(option, row, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0)
        }
    }
}

/**
 * Each call creates a fresh random UUID; nothing is cached between calls.
 */
class UuidFactoryLambda(val index: Int) : () -> Any? {
    override fun invoke(): Any? = UUID.randomUUID()
}

/** Composes the latest content block. */
class PopupContentLambda(val currentContent: ValueState, val index: Int) : (UiComposer) -> Unit {
    /**
     * The state is read at call time, so content replaced after creation is what gets composed; a
     * value that is not a ComposableBlock throws ClassCastException.
     */
    override fun invoke(composer: UiComposer) = (currentContent.value as ComposableBlock)(composer)
}

/** The popup's disposable effect: on dispose the layout is dismissed. */
class DisposeLambda(val index: Int, val layout: PopupWindowLayout) : (Any?) -> Any? {
    /**
     * Returns the dismissal as a block instead of running it, so the layout is dismissed only when
     * the effect is disposed.
     */
    override fun invoke(scope: Any?): Any? = { layout.dismiss() }
}

/** Hands the current dismiss callback, settings, offset and direction to the layout. */
class PopupUpdateLambda(
    val layout: PopupWindowLayout,
    val onDismiss: () -> Unit,
    val settings: PopupSettings,
    val offset: Long,
    val direction: Direction
) : () -> Any? {
    override fun invoke(): Any? = layout.update(onDismiss, settings, offset, direction)
}

/** The measured width goes into widthState. */
class SizeLambda(val widthState: FloatState, val index: Int) : (Any?) -> Any? {
    override fun invoke(width: Any?): Any? {
        // Any Number is accepted, an Int width such as 200 included; the drag lambdas divide by
        // this value.
        widthState.value = (width as Number).toFloat()
        return Unit
    }
}

/** At drag start (0) or stop (1): the fraction of the width at the touch point, mirrored in Rtl. */
class DragEdgeLambda(val callback: (Any?) -> Any?, val isRtl: Boolean, val widthState: FloatState, val edge: Int) :
    (Any?) -> Any? {
    override fun invoke(x: Any?): Any? {
        // Example with width 200: x = 50 gives 0.25, or 0.75 in Rtl; x = 250 gives 1.25, which is
        // clamped to 1.
        val fraction = (x as Number).toFloat() / widthState.value
        return callback(MathUtil.clamp(if (isRtl) 1.0f - fraction else fraction, 0.0f, 1.0f))
    }
}

/** On a drag by some amount: the latest progress plus amount / width, mirrored in Rtl. */
class DragLambda(
    val onChange: (Any?) -> Any?,
    val isRtl: Boolean,
    val widthState: FloatState,
    val progressState: ValueState,
    val index: Int
) : (Any?) -> Any? {
    override fun invoke(amount: Any?): Any? {
        val delta = (amount as Number).toFloat() / widthState.value
        // Progress comes from progressState, not from earlier onChange results: with a state of
        // 0.5 and width 200, a drag of 20 gives 0.6, or 0.4 in Rtl, no matter how many drags came
        // before, unless something updated the state.
        val progress = (progressState.value as Number).toFloat() + if (isRtl) -delta else delta
        return onChange(MathUtil.clamp(progress, 0.0f, 1.0f))
    }
}
