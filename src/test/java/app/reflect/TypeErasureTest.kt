package app.reflect

import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Test

class TypeErasureTest {
  class Plain<T>
  class Bounded<T> where T : CharSequence, T : Number

  @Test
  fun classesAndTypeParametersErase() {
    assertEquals(String::class, typeOf<List<String>>().arguments[0].type!!.jvmErasure)
    assertEquals(List::class, typeOf<List<String>>().jvmErasure)
    // A class bound wins over an interface bound listed first; no bound erases to Any.
    assertEquals(Number::class, Bounded::class.typeParameters[0].jvmErasure)
    assertEquals(Any::class, Plain::class.typeParameters[0].jvmErasure)
  }
}
