/*
 * Builds and resolves java.lang.reflect types at run time. genericSupertype walks a class's
 * interfaces and superclasses to find the generic form in which it extends a given supertype.
 * resolve then replaces the type variables that a context type binds. It rebuilds parameterized,
 * wildcard and generic array types with the value classes here only when something changed. The
 * value classes compare equal to any JDK type of the same shape through ChatHelpers.typesEqual.
 */
package unnamed

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Arrays

/** A wildcard type built at run time; equal to any WildcardType with the same bounds. */
class WildcardTypeValue(private val upper: Array<Type>, private val lower: Array<Type>) : WildcardType {
    /**
     * Bounds are cloned on the way out, so a caller editing the returned array cannot change this
     * type.
     */
    override fun getUpperBounds(): Array<Type> = upper.clone()
    override fun getLowerBounds(): Array<Type> = lower.clone()
    override fun equals(other: Any?) = other is WildcardType && ChatHelpers.typesEqual(this, other)
    override fun hashCode() = Arrays.hashCode(lower) xor Arrays.hashCode(upper)
    override fun toString() =
        if (lower.isNotEmpty()) "? super " + lower[0].typeName
        else if (upper[0] == Any::class.java) "?" else "? extends " + upper[0].typeName
}

/** A parameterized type built at run time; equals and hashCode as the JDK's own. */
class ParameterizedTypeValue(private val owner: Type?, private val raw: Class<*>, @JvmField val typeArguments: Array<out Type>) :
    ParameterizedType {
    override fun getOwnerType() = owner
    override fun getRawType(): Type = raw
    override fun getActualTypeArguments() = arrayOf(*typeArguments)
    override fun equals(other: Any?) = other is ParameterizedType && ChatHelpers.typesEqual(this, other)
    /**
     * A null owner contributes 0, since hashCode on a null Type? is 0 in Kotlin.
     */
    override fun hashCode() = Arrays.hashCode(typeArguments) xor owner.hashCode() xor raw.hashCode()
    override fun toString() = raw.typeName + typeArguments.joinToString(", ", "<", ">") { it.typeName }
}

private class GenericArrayTypeValue(private val component: Type) : GenericArrayType {
    override fun getGenericComponentType() = component
    override fun equals(other: Any?) = other is GenericArrayType && ChatHelpers.typesEqual(this, other)
    override fun hashCode() = component.hashCode()
    override fun toString() = component.typeName + "[]"
}

object TypeUtils {
    @JvmField
    val emptyTypes = arrayOf<Type>()

    /** The generic form in which rawType (the raw class of type) extends or implements supertype. */
    @JvmStatic
    fun genericSupertype(type: Type, rawType: Class<*>, supertype: Class<*>): Type {
        // Example: for ArrayList<String>, with raw class ArrayList and supertype List, the
        // interface search finds List and returns its generic form List<E>, where E is still
        // ArrayList's variable for resolve to replace.
        if (rawType == supertype) return type
        if (supertype.isInterface) rawType.interfaces.forEachIndexed { i, c ->
            if (supertype.isAssignableFrom(c)) return genericSupertype(rawType.genericInterfaces[i], c, supertype)
        }
        val parent = rawType.superclass
        if (parent != null && supertype.isAssignableFrom(parent)) {
            return genericSupertype(rawType.genericSuperclass, parent, supertype)
        }
        // Reached when neither path leads to supertype; the raw class is returned, and resolve
        // treats it as binding nothing.
        return supertype
    }

    /** toResolve with the type variables that context binds replaced by their arguments. */
    @JvmStatic
    fun resolve(context: Type, contextRawType: Class<*>, toResolve: Type, visited: MutableSet<TypeVariable<*>>): Type {
        fun all(types: Array<out Type>) = Array(types.size) { resolve(context, contextRawType, types[it], visited) }
        when (toResolve) {
            is TypeVariable<*> -> {
                // A variable met again on its own resolution path stays as it is.
                if (!visited.add(toResolve)) return toResolve
                // A variable declared by a method or constructor has no class here, so it is left
                // unresolved.
                val declaring = toResolve.genericDeclaration as? Class<*>
                val bound = declaring?.let { genericSupertype(context, contextRawType, it) }
                val result = if (bound !is ParameterizedType) toResolve
                else resolve(context, contextRawType, bound.actualTypeArguments[declaring!!.typeParameters.indexOf(toResolve)], visited)
                // Removing the variable after use lets the same variable elsewhere in the type, as
                // in Map<K, K>, be resolved again rather than be taken for a cycle.
                visited.remove(toResolve)
                return result
            }
            is GenericArrayType -> {
                val component = resolve(context, contextRawType, toResolve.genericComponentType, visited)
                return if (component == toResolve.genericComponentType) toResolve else GenericArrayTypeValue(component)
            }
            is ParameterizedType -> {
                val owner = toResolve.ownerType?.let { resolve(context, contextRawType, it, visited) }
                val args = all(toResolve.actualTypeArguments)
                // An unchanged input is returned as the same object, so resolving a type with no
                // bound variables allocates nothing new.
                return if (owner == toResolve.ownerType && args contentEquals toResolve.actualTypeArguments) toResolve
                else ParameterizedTypeValue(owner, ChatHelpers.rawType(toResolve)!!, args)
            }
            is WildcardType -> {
                val upper = all(toResolve.upperBounds)
                val lower = all(toResolve.lowerBounds)
                return if (upper contentEquals toResolve.upperBounds && lower contentEquals toResolve.lowerBounds) toResolve
                else WildcardTypeValue(upper, lower)
            }
            else -> return toResolve
        }
    }
}
