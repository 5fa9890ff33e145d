/*
 * Runs a handful of ChatHelpers functions on fixed input and prints each result: type-name
 * folding, name quoting, binary search, a runtime parameterized type, serializer lookup and a
 * colour check.
 */
package example

import kotlin.reflect.typeOf
import kotlinx.serialization.modules.EmptySerializersModule
import unnamed.ChatHelpers
import unnamed.NamePart

/** Calls a few of ChatHelpers' functions on made-up input and prints what they give. */
fun main() {
    println("replacePrefixes: " + ChatHelpers.replacePrefixes("A<X>", "A", "B<X>?", "B", "C"))
    println("processList: " + ChatHelpers.processList(listOf(NamePart("chat"), NamePart("fun"))))
    // 25 is absent and would be inserted at index 2, so the search gives -(2) - 1 = -3.
    println("binarySearch of 25 in [10, 20, 30]: " + ChatHelpers.binarySearch(longArrayOf(10, 20, 30), 25))
    println("newParameterizedType: " + ChatHelpers.newParameterizedType(List::class.java, String::class.java))
    println("serializerForType(Map<String, Int>?): " + ChatHelpers.serializerForType(EmptySerializersModule(), typeOf<Map<String, Int>?>(), true)?.descriptor)
    println("isDarkColor(opaque black): " + ChatHelpers.isDarkColor(unnamed.ColorValue.defaultFill))
}
