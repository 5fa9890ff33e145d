/*
 * Small shared helpers: throwers that build exception messages, a clamp, a collection-size hint,
 * serializer and type casts, colour model names and the adapter that receives submitted items.
 */
package unnamed

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

object CollectionUtil {
    /**
     * Only a Collection reports its size; any other Iterable, even a non-empty one, yields
     * default.
     */
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<*>, default: Int): Int = if (iterable is Collection<*>) iterable.size else default
}

object MathUtil {
    /**
     * NaN compares false both ways and so comes back unchanged.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value
}

object ObjectUtil {
    @JvmStatic
    fun equalsValue(a: Any?, b: Any?): Boolean = a == b
}

object ArgErrors {
    /**
     * The value is appended to the message with no separator, so the message carries its own
     * trailing text: "bad: " with 5 gives "bad: 5".
     */
    @JvmStatic
    fun failWithValue(value: Any?, message: String): Nothing = throw IllegalArgumentException(message + value)

    @JvmStatic
    fun failWithClass(cls: Class<*>, message: String): Nothing = throw IllegalArgumentException(message + cls)

    @JvmStatic
    fun failWithMessage(message: String): Nothing = throw IllegalArgumentException(message)
}

object TypeErrors {
    @JvmStatic
    fun fail(): Nothing = throw IllegalArgumentException()
}

object StateErrors {
    @JvmStatic
    fun failCheck(message: String): Nothing = throw IllegalStateException(message)
}

object ErrorFormat {
    /**
     * Parts are joined with no separator, and a null part appears as "null".
     */
    @JvmStatic
    fun failWithParts(vararg parts: Any?): Nothing = throw IllegalArgumentException(parts.joinToString(""))
}

object WhenErrors {
    @JvmStatic
    fun noBranch(): Nothing = throw NoWhenBranchMatchedException()
}

object ColorChecks {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

/** A failed result kept in a cache. */
class ResultFailure(val exception: Throwable)

/** The adapter that submitItems fills: it keeps the submitted items, in order. */
class ItemAdapter {
    val items = ArrayList<Any?>()

    /**
     * Clearing before adding makes each submit replace the previous items rather than append to
     * them.
     */
    fun submit(items: Collection<*>) {
        this.items.clear()
        this.items.addAll(items)
    }
}

object CommonHelpers {
    /**
     * A type whose classifier is a type parameter fails this cast with ClassCastException.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun classOf(type: KType): KClass<Any> = type.classifier as KClass<Any>

    /**
     * A serializer that already accepts null comes back unchanged from nullable, so calling this
     * twice adds no second layer.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun nullableOf(serializer: KSerializer<*>): KSerializer<*> = (serializer as KSerializer<Any>).nullable

    @JvmStatic
    fun modelEquals(a: Long, b: Long): Boolean = a == b

    /** Colour models are packed as (component count shl 32) or id. */
    @JvmStatic
    fun modelName(model: Long): String = when (model) {
        // Example: Rgb is 3 shl 32 or 0, and Cmyk is 4 shl 32 or 3; any other value names Unknown.
        12884901888L -> "Rgb"
        12884901889L -> "Xyz"
        12884901890L -> "Lab"
        17179869187L -> "Cmyk"
        else -> "Unknown"
    }
}

/** A name part that getTable quotes. */
class NamePart(private val text: String) {
    fun asString(): String = text
}

object ReservedWords {
    /** Kotlin's hard keywords. */
    @JvmField
    val keywords = setOf(
        "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in", "interface", "is",
        "null", "object", "package", "return", "super", "this", "throw", "true", "try", "typealias", "typeof",
        "val", "var", "when", "while"
    )
}
