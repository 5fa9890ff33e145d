// Stands in for the UI toolkit's colour and vector-icon types.
package unnamed

/** A colour space: the id a colour carries in its low bits, and its model (see CommonHelpers.modelName). */
abstract class ColorSpace(val id: Int, val model: Long)

/** sRGB's decoding (electro-optical) curve. */
class SrgbTransfer {
    fun convert(x: Double): Double = if (x <= 0.04045) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)
}

object RgbSpace : ColorSpace(0, 12884901888L) {
    val transfer = SrgbTransfer()
}

object LabSpace : ColorSpace(1, 12884901890L)

/** A colour is a Long: ARGB, 8 bits each, in the high 32 bits, its space's id in the low 6 bits. */
object ColorValue {
    private val spaces = arrayOf(RgbSpace, LabSpace)

    /** Space id 16 is registered to no space, so no real colour equals this. */
    const val noColor = 16L

    @JvmField
    val defaultFill = of(0xFF000000L)

    @JvmStatic
    fun of(argb: Long, space: ColorSpace = RgbSpace): Long = (argb shl 32) or space.id.toLong()

    @JvmStatic
    fun equal(a: Long, b: Long): Boolean = a == b

    @JvmStatic
    fun colorSpaceOf(color: Long): ColorSpace = spaces[(color and 0x3F).toInt()]

    @JvmStatic
    fun red(color: Long): Float = channel(color, 48)

    @JvmStatic
    fun green(color: Long): Float = channel(color, 40)

    @JvmStatic
    fun blue(color: Long): Float = channel(color, 32)

    private fun channel(color: Long, shift: Int): Float = ((color ushr shift) and 0xFF) / 255.0f
}

class SolidBrush(val color: Long)

/** One filled path: its commands in order. */
class IconPath(val nodes: List<String>, val fill: SolidBrush)

class VectorIcon(
    val name: String,
    val width: Float,
    val height: Float,
    val viewportWidth: Float,
    val viewportHeight: Float,
    val paths: List<IconPath>
)

/** tint, blendMode and autoMirror are taken as given; defaults marks which of them the caller left at default. */
class VectorIconBuilder(
    private val name: String,
    private val width: Float,
    private val height: Float,
    private val viewportWidth: Float,
    private val viewportHeight: Float,
    tint: Long,
    blendMode: Int,
    autoMirror: Boolean,
    defaults: Int
) {
    private val paths = ArrayList<IconPath>()

    /**
     * The built icon keeps no tint, blend mode or auto-mirror flag, whereas Compose's ImageVector
     * carries all three.
     */
    fun build(): VectorIcon = VectorIcon(name, width, height, viewportWidth, viewportHeight, paths.toList())

    companion object {
        @JvmStatic
        fun addPath(builder: VectorIconBuilder, nodes: List<String>, fill: SolidBrush): VectorIconBuilder {
            builder.paths.add(IconPath(nodes, fill))
            return builder
        }
    }
}

/** Path commands kept in order as SVG path text, e.g. "M17.0,1.01", "v18.0", "Z". */
class PathSteps(capacity: Int, flag: Boolean) {
    val nodes: MutableList<String> = ArrayList(capacity)

    private fun add(command: Char, vararg values: Float) {
        nodes.add(values.joinToString(",", prefix = command.toString()))
    }

    fun moveTo(x: Float, y: Float) = add('M', x, y)

    fun lineTo(x: Float, y: Float) = add('L', x, y)

    fun lineToRelative(dx: Float, dy: Float) = add('l', dx, dy)

    fun curveToRelative(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float) =
        add('c', dx1, dy1, dx2, dy2, dx3, dy3)

    fun horizontalLineToRelative(dx: Float) = add('h', dx)

    fun verticalLineToRelative(dy: Float) = add('v', dy)

    fun close() = add('Z')
}
