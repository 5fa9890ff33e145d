/*
 * Finds kotlinx serializers for Kotlin classes and memoises them. Plain classes go through
 * serializerOrNull. Generic classes first get serializers for their type arguments through
 * ChatHelpers.serializerForType, then a built-in list, set, map, pair, triple or array serializer.
 * Each result is kept per key, a null or a failure included, so later calls skip the work.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapEntrySerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.TripleSerializer
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializerOrNull

/** Computes a value on a miss and keeps it, a null one included. */
class MemoCache<K : Any, V : Any>(private val compute: (K) -> V?) {
    /**
     * ConcurrentHashMap refuses null values, so a null result is stored as NONE and turned back
     * into null on read.
     */
    private val map = ConcurrentHashMap<K, Any>()

    @Suppress("UNCHECKED_CAST")
    fun get(key: K): V? {
        // Two threads that miss together may both compute, but putIfAbsent keeps the first value
        // stored and both return it; a key whose compute gave null is never computed again.
        val hit = map[key] ?: (compute(key) ?: NONE).let { map.putIfAbsent(key, it) ?: it }
        return if (hit === NONE) null else hit as V
    }

    private object NONE
}

/** Keeps, by class and type arguments, the serializer or the ResultFailure of building it. */
class ParametrizedCache(nullable: Boolean) {
    private val cache = MemoCache<Pair<KClass<*>, List<KType>>, Any> { (kClass, types) ->
        try {
            // With failOnMissing true, a missing argument serializer throws instead of returning
            // null, and the catch below turns that into a cached ResultFailure.
            val serializers = SharedHelpers.serializersForParameters(EmptySerializersModule(), types, true)!!
            val found = SharedHelpers.parametrizedSerializerOrNull(kClass, serializers, ArgumentClassifier(0, types))
            if (found != null && nullable) CommonHelpers.nullableOf(found) else found
        } catch (e: Throwable) {
            ResultFailure(e)
        }
    }

    /**
     * The result is a serializer, null when the class has no built-in parameterized form, or a
     * ResultFailure, so callers must tell the three apart.
     */
    fun get(kClass: KClass<*>, typeArguments: List<KType>): Any? = cache.get(kClass to typeArguments)
}

@OptIn(InternalSerializationApi::class)
object SerializerCaches {
    @JvmField
    val plain = MemoCache<KClass<*>, KSerializer<*>> { it.serializerOrNull() }

    @JvmField
    val plainNullable = MemoCache<KClass<*>, KSerializer<*>> { c -> c.serializerOrNull()?.let { CommonHelpers.nullableOf(it) } }

    @JvmField
    val parametrized = ParametrizedCache(false)

    @JvmField
    val parametrizedNullable = ParametrizedCache(true)
}

/** Gives the class of type argument [index]. */
class ArgumentClassifier(private val index: Int, private val types: List<KType>) : () -> KClass<*> {
    override fun invoke(): KClass<*> = types[index].classifier as KClass<*>
}

object SharedHelpers {
    @JvmStatic
    fun serializersForParameters(module: SerializersModule, types: List<KType>, failOnMissing: Boolean): List<KSerializer<*>>? =
        types.map {
            // map is inline, so this return leaves serializersForParameters itself: with
            // failOnMissing false, the first missing serializer makes the whole call return null.
            ChatHelpers.serializerForType(module, it, failOnMissing)
                ?: if (failOnMissing) throw SerializationException("Serializer for type '$it' is not found") else return null
        }

    @JvmStatic
    @OptIn(ExperimentalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    fun parametrizedSerializerOrNull(kClass: KClass<*>, serializers: List<KSerializer<*>>, classifier: () -> KClass<*>): KSerializer<*>? {
        val s = serializers as List<KSerializer<Any?>>
        // Example: Map with serializers for String and Int gives MapSerializer(String, Int); a
        // class outside these lists that is not an array gives null.
        return when (kClass) {
            Collection::class, List::class, ArrayList::class -> ListSerializer(s[0])
            Set::class, HashSet::class, LinkedHashSet::class -> SetSerializer(s[0])
            Map::class, HashMap::class, LinkedHashMap::class -> MapSerializer(s[0], s[1])
            Map.Entry::class -> MapEntrySerializer(s[0], s[1])
            Pair::class -> PairSerializer(s[0], s[1])
            Triple::class -> TripleSerializer(s[0], s[1], s[2])
            else -> if (kClass.java.isArray) ArraySerializer(classifier() as KClass<Any>, s[0]) else null
        }
    }
}
