package app.reflect

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

val KType.jvmErasure: KClass<*>
    get() = this.classifier?.jvmErasure ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")

/**
 * A class is its own erasure; a type parameter erases through its bounds; anything else throws.
 */
val KClassifier.jvmErasure: KClass<*>
    get() = when (this) {
        is KClass<*> -> this
        is KTypeParameter -> {
            // Prefer the first bound that is a class rather than an interface or annotation
            val firstClassBound = upperBounds.firstNotNullOfOrNull { bound ->
                val klass = (bound as KTypeImpl).type.constructor.declarationDescriptor as? kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
                if (klass != null && klass.kind != ClassKind.INTERFACE && klass.kind != ClassKind.ANNOTATION_CLASS) bound else null
            } ?: upperBounds.firstOrNull()

            // With no usable bound, the erasure falls back to Any.
            firstClassBound?.jvmErasure ?: Reflection.getOrCreateKotlinClass(Any::class.java)
        }
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
    }
