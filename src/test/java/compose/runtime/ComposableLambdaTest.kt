/*
 * Checks that composableLambda, called with the same key 7 in two successive setContent passes of
 * one Composition, returns the same ComposableLambda instance both times, while invoking it runs
 * the block passed on the latest pass. NoNodes is an applier over Unit whose operations all do
 * nothing, so the composition needs no real node tree.
 */
package compose.runtime

import android.app.Application
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.currentComposer
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComposableLambdaTest {
  private class NoNodes : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
  }

  @Test
  fun lambdaKeepsItsInstanceAndTakesTheNewBody() {
    val composition = Composition(NoNodes(), Recomposer(EmptyCoroutineContext))
    val lambdas = mutableListOf<ComposableLambda>()
    val results = mutableListOf<Any?>()
    for (body in listOf("first", "second")) {
      // A new block is made on each pass, returning its own body string, so the results list shows
      // which block each call ran.
      val block: (Composer, Int) -> Any? = { _, _ -> body }
      composition.setContent {
        val lambda = composableLambda(currentComposer, 7, true, block)
        lambdas += lambda
        results += lambda(currentComposer, 0)
      }
    }
    composition.dispose()
    assertSame(lambdas[0], lambdas[1])
    assertEquals(listOf("first", "second"), results)
  }
}
