package app.reflect

import R5.s_2

import f6.N_2

import m6.d_2
import m6.e_2
import m6.p_2
import m6.q_2

import p6.A_2
import p6.D_2

import v6.f_2

val p_2.jvmErasure: d_2<*>
    get() = this.g()?.jvmErasure ?: throw D_2("Cannot calculate JVM erasure for type: $this")

/**
 * A class is its own erasure; a type parameter erases through its bounds; anything else throws.
 */
val e_2.jvmErasure: d_2<*>
    get() = when (this) {
        is d_2<*> -> this
        is q_2 -> {
            // Prefer the first bound that is a class rather than an interface or annotation
            val firstClassBound = upperBounds.firstNotNullOfOrNull { bound ->
                val klass = (bound as A_2).j().X0().z() as? v6.e_2
                if (klass != null && klass.l() != f_2.INTERFACE && klass.l() != f_2.ANNOTATION_CLASS) bound else null
            } ?: s_2.h0(upperBounds)

            // With no usable bound, the erasure falls back to Any.
            firstClassBound?.jvmErasure ?: N_2.b(Any::class.java)
        }
        else -> throw D_2("Cannot calculate JVM erasure for type: $this")
    }
