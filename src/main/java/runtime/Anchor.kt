package runtime

/**
 * A position marker in composition data; see [compose.runtime.canReuse].
 */
public open class Anchor

/**
 * An anchor made of parts: it stays valid while its parts are, and hashes over them.
 */
public class CompoundAnchor(private vararg val parts: Anchor?) : Anchor() {
  private var valid = true

  public fun getValid(): Boolean = valid

  public fun invalidate() {
    valid = false
  }

  public fun getHashCode(): Int = parts.contentHashCode()
}
