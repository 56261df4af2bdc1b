/*
 * Maps a Kotlin type or classifier to the runtime class it erases to. A class stands for itself. A
 * type parameter erases to its first class-like bound, else its first bound, else Any. Types with
 * no classifier, or other classifiers, throw.
 */
package app.reflect

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

import kotlin.reflect.jvm.internal.KotlinReflectionInternalError

val KType.jvmErasure: KClass<*>
    get() = this.classifier?.jvmErasure ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")

val KClassifier.jvmErasure: KClass<*>
    get() = when (this) {
        is KClass<*> -> this
        is KTypeParameter -> {
            // Prefer the first bound that is a class rather than an interface or annotation
            val firstClassBound = upperBounds.firstNotNullOfOrNull { bound ->
                val klass = bound.classifier as? KClass<*>
                // Bounds whose classifier is an interface, an annotation or another type parameter
                // are skipped here.
                if (klass != null && !klass.java.isInterface && !klass.java.isAnnotation) bound else null
            } ?: upperBounds.firstOrNull()

            // A bound that is itself a type parameter recurses, so T : U erases through U's
            // bounds.
            firstClassBound?.jvmErasure ?: Reflection.getOrCreateKotlinClass(Any::class.java)
        }
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
    }
