package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapEntrySerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.TripleSerializer
import kotlinx.serialization.serializerOrNull as kxSerializerOrNull

typealias Serializer = KSerializer<*>
typealias ReflectType = KType
typealias PolymorphicTypeSerializer<T> = PolymorphicSerializer<T>

fun KType.isMarkedNullable(): Boolean = isMarkedNullable

fun KType.getArguments(): List<KTypeProjection> = arguments

/** A serializers module: its contextual serializers by class. */
class SerialModule(private val contextual: Map<KClass<*>, Serializer> = emptyMap()) {
    companion object {
        @JvmStatic
        fun lookupContextual(module: SerialModule, rootClass: KClass<*>): Serializer? = module.contextual[rootClass]
    }
}

/** Computes a value on a miss and keeps it, a null one included. */
class MemoCache<K : Any, V : Any>(private val compute: (K) -> V?) {
    private val map = ConcurrentHashMap<K, Any>()

    @Suppress("UNCHECKED_CAST")
    fun get(key: K): V? {
        val hit = map[key] ?: (compute(key) ?: NONE).let { map.putIfAbsent(key, it) ?: it }
        return if (hit === NONE) null else hit as V
    }

    private object NONE
}

/** Keeps, by class and type arguments, the serializer or the ResultFailure of building it. */
class ParametrizedCache(nullable: Boolean) {
    private val cache = MemoCache<Pair<KClass<*>, List<KType>>, Any> { (kClass, types) ->
        try {
            val serializers = SharedHelpers.serializersForParameters(SerialModule(), types, true)!!
            val found = SharedHelpers.parametrizedSerializerOrNull(kClass, serializers, ArgumentClassifier(0, types))
            if (found != null && nullable) CommonHelpers.nullableOf(found) else found
        } catch (e: Throwable) {
            ResultFailure(e)
        }
    }

    fun get(kClass: KClass<*>, typeArguments: List<KType>): Any? = cache.get(kClass to typeArguments)
}

object SerializerCaches {
    @JvmField
    val plain = MemoCache<KClass<*>, Serializer> { SharedHelpers.serializerOrNull(it) }

    @JvmField
    val plainNullable = MemoCache<KClass<*>, Serializer> { c -> SharedHelpers.serializerOrNull(c)?.let { CommonHelpers.nullableOf(it) } }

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
    @OptIn(InternalSerializationApi::class)
    fun serializerOrNull(kClass: KClass<*>): Serializer? = kClass.kxSerializerOrNull()

    @JvmStatic
    fun serializersForParameters(module: SerialModule, types: List<KType>, failOnMissing: Boolean): List<Serializer>? =
        types.map {
            ChatHelpers.serializerForType(module, it, failOnMissing)
                ?: if (failOnMissing) throw SerializationException("Serializer for type '$it' is not found") else return null
        }

    @JvmStatic
    @OptIn(ExperimentalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    fun parametrizedSerializerOrNull(kClass: KClass<*>, serializers: List<Serializer>, classifier: () -> KClass<*>): Serializer? {
        val s = serializers as List<KSerializer<Any?>>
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
