/*
 * Tests the ChatHelpers reflection helpers against types the JDK produces itself. Built
 * parameterized types and subtype wildcards must equal and hash like reflected ones. typesEqual
 * compares arrays, wildcards and variables by structure, and rawType reduces a type to a class.
 * mapKeyAndValueTypes resolves a map's key and value types through supertypes and type-variable
 * bindings.
 */
package unnamed

import java.lang.reflect.GenericArrayType
import java.util.Properties
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class TypesTest {
    /**
     * Its public fields are read back by reflection to get generic types built by the JDK, and T
     * serves as an unbound type variable.
     */
    class Fields<T> {
        @JvmField var list: List<String>? = null
        @JvmField var lists: Array<List<String>>? = null
        @JvmField var mid: Mid<List<Int>>? = null
    }
    class IntMap : HashMap<String, Int>()
    open class Mid<V> : HashMap<String, Array<V>>()
    class Deep : Mid<Int>()

    private fun field(name: String) = Fields::class.java.getField(name).genericType
    /**
     * A GenericArrayType built by hand whose component is String, so that String[] can be compared
     * in a form other than Class.
     */
    private val stringArray = GenericArrayType { String::class.java }

    private fun failsWith(message: String?, block: () -> Unit) {
        try { block(); fail() } catch (e: IllegalArgumentException) { if (message != null) assertEquals(message, e.message) }
    }

    @Test
    fun buildsAndComparesTypes() {
        val built = ChatHelpers.newParameterizedType(List::class.java, String::class.java)!!
        assertTrue(ChatHelpers.typesEqual(built, field("list")))
        assertEquals(field("list"), built)
        assertEquals(field("list").hashCode(), built.hashCode())
        val wildcard = ChatHelpers.subtypeOf(String::class.java)
        assertArrayEquals(arrayOf(String::class.java), wildcard.upperBounds)
        assertEquals(0, wildcard.lowerBounds.size)
        // A Class array and a GenericArrayType with the same component count as equal, checked in
        // both argument orders.
        assertTrue(ChatHelpers.typesEqual(Array<String>::class.java, stringArray))
        assertTrue(ChatHelpers.typesEqual(stringArray, Array<String>::class.java))
        assertEquals(List::class.java, ChatHelpers.rawType(built))
        assertEquals(arrayOf<List<*>>().javaClass, ChatHelpers.rawType(field("lists")))
        assertEquals(Any::class.java, ChatHelpers.rawType(Fields::class.java.typeParameters[0]))
        // A generic class given no type arguments throws, and the message names the class as
        // Class.toString prints it.
        failsWith("Missing type arguments for interface java.util.List") { ChatHelpers.newParameterizedType(List::class.java) }
    }

    @Test
    fun typeRulesAndErrors() {
        val wildcard = ChatHelpers.subtypeOf(CharSequence::class.java)
        assertEquals(wildcard, ChatHelpers.subtypeOf(wildcard))
        assertEquals(wildcard.hashCode(), ChatHelpers.subtypeOf(wildcard).hashCode())
        assertEquals(CharSequence::class.java, ChatHelpers.rawType(wildcard))
        val variable = Fields::class.java.typeParameters[0]
        // Each pair mixes kinds: array with parameterized, wildcard with variable both ways, and
        // parameterized with plain class; none is equal.
        for ((a, b) in listOf(stringArray to field("list"), wildcard to variable, variable to wildcard, field("list") to String::class.java))
            assertFalse(ChatHelpers.typesEqual(a, b))
        failsWith("Expected a Class, ParameterizedType, or GenericArrayType, but <null> is of type null") { ChatHelpers.rawType(null) }
    }

    @Test
    fun findsMapAndElementTypes() {
        // Properties, which extends Hashtable of Object to Object, is reported as String to
        // String, and a raw Map gives Object for both.
        assertArrayEquals(arrayOf(String::class.java, String::class.java), ChatHelpers.mapKeyAndValueTypes(Properties::class.java, Properties::class.java))
        assertArrayEquals(arrayOf(String::class.java, Int::class.javaObjectType), ChatHelpers.mapKeyAndValueTypes(IntMap::class.java, IntMap::class.java))
        assertArrayEquals(arrayOf(Any::class.java, Any::class.java), ChatHelpers.mapKeyAndValueTypes(Map::class.java, Map::class.java))
        // A class that is not a Map throws IllegalArgumentException.
        failsWith(null) { ChatHelpers.mapKeyAndValueTypes(String::class.java, String::class.java) }
        assertEquals(String::class.java, ChatHelpers.pure(field("list")))
        assertEquals(Any::class.java, ChatHelpers.pure(List::class.java))
    }

    @Test
    fun resolvesThroughSupertypes() {
        // Mid's V is bound by Deep, or by a parameterized context, and reached inside a generic array.
        val deep = ChatHelpers.mapKeyAndValueTypes(Deep::class.java, Deep::class.java)!!
        // Deep binds V to Int, so the value type Array<V> comes out as Integer[]; typesEqual
        // accepts it whether it is a Class or a GenericArrayType.
        assertTrue(ChatHelpers.typesEqual(Array<Int>::class.java, deep[1]))
        val value = ChatHelpers.mapKeyAndValueTypes(field("mid"), Mid::class.java)!![1] as GenericArrayType
        assertEquals(ChatHelpers.newParameterizedType(List::class.java, Int::class.javaObjectType), value.genericComponentType)
        // A context that binds a variable to itself leaves it unresolved.
        val vars = HashMap::class.java.typeParameters
        val self = ChatHelpers.newParameterizedType(HashMap::class.java, *vars)!!
        assertArrayEquals(vars, ChatHelpers.mapKeyAndValueTypes(self, HashMap::class.java))
    }
}
