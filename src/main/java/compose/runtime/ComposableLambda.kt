package compose.runtime

import androidx.compose.runtime.Composer

/**
 * A composable lambda that keeps its identity across compositions while its body is swapped.
 */
public interface ComposableLambda : (Composer, Int) -> Any?

internal class ComposableLambdaImpl(
  val key: Int,
  val tracked: Boolean,
  private var block: Any?
) : ComposableLambda {

  fun update(block: Any?) {
    this.block = block
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, changed: Int): Any? =
    (block as (Composer, Int) -> Any?)(composer, changed)
}
