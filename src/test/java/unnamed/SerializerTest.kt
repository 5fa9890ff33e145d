/*
 * Runs ChatHelpers.serializerForType against an empty serializers module. Built-in, nullable,
 * list, map and array types must yield serializers with the expected descriptors. An interface
 * falls back to a polymorphic serializer, while an unknown class gives null, or a
 * SerializationException when failOnMissing is set.
 */
package unnamed

import java.io.File
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.EmptySerializersModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SerializerTest {
    private val module = EmptySerializersModule()

    private fun find(type: KType, failOnMissing: Boolean = false) =
        ChatHelpers.serializerForType(module, type, failOnMissing)

    @Test
    @OptIn(ExperimentalSerializationApi::class)
    fun findsSerializers() {
        assertEquals(String.serializer(), find(typeOf<String>()))
        assertEquals(String.serializer().nullable.descriptor, find(typeOf<String?>())!!.descriptor)
        assertEquals(ListSerializer(Int.serializer()).descriptor, find(typeOf<List<Int>>())!!.descriptor)
        assertEquals(MapSerializer(String.serializer(), Int.serializer()).descriptor, find(typeOf<Map<String, Int>>())!!.descriptor)
        assertEquals(ArraySerializer(String.serializer()).descriptor, find(typeOf<Array<String>>())!!.descriptor)
        // Nullability of the outer type carries onto a composite serializer as well.
        assertTrue(find(typeOf<List<Int>?>())!!.descriptor.isNullable)
    }

    @Test
    fun fallsBackOnlyForInterfaces() {
        assertEquals(Runnable::class, (find(typeOf<Runnable>()) as PolymorphicSerializer<*>).baseClass)
        // File is a class, not an interface, so it gets no polymorphic fallback and the lookup
        // gives null.
        assertNull(find(typeOf<File>()))
    }

    @Test
    fun rejectsStarsAndMissingArguments() {
        try {
            find(typeOf<List<*>>()); fail()
        } catch (e: IllegalArgumentException) {
            // A star projection throws IllegalArgumentException even with failOnMissing left
            // false.
            assertEquals("Star projections in type arguments are not allowed, but had null", e.message)
        }
        // One unserializable type argument fails the whole List lookup: null by default, and an
        // exception naming File when failOnMissing is true.
        assertNull(find(typeOf<List<File>>()))
        try {
            find(typeOf<List<File>>(), true); fail()
        } catch (e: SerializationException) {
            assertTrue(e.message!!.contains("File"))
        }
    }
}
