/*
 * Keeps one ComposableLambdaImpl per key in the composer's slot table, creating it on first
 * composition and updating its block afterwards. composableLambdaInstance builds one without a
 * composer, and the seed and anchor helpers are standalone.
 */
package compose.runtime

import androidx.compose.runtime.Composer
import runtime.Anchor
import runtime.CompoundAnchor

/**
 * Infix shl binds looser than arithmetic, so the shift count is (groupId % 10) * 3 + 1, e.g. shiftBy(1,
 * 5) = 1 shl 16 = 65536.
 */
public fun shiftBy(seed: Int, groupId: Int): Int = seed shl groupId % 10 * 3 + 1

public fun composableLambda(
  composer: Composer,
  key: Int,
  tracked: Boolean,
  block: Any?
): ComposableLambda {
  // The group key is key rotated left by one bit, e.g. 3 becomes 6 and Int.MIN_VALUE becomes 1.
  composer.startReplaceableGroup(Integer.rotateLeft(key, 1))
  val slot = composer.rememberedValue()
  val result = if (slot === Composer.Empty) {
    val created = ComposableLambdaImpl(key, tracked, block)
    composer.updateRememberedValue(created)
    created
  } else {
    // Assumes the remembered slot holds a ComposableLambdaImpl; any other value throws
    // ClassCastException.
    slot as ComposableLambdaImpl
    slot.update(block)
    slot
  }
  composer.endReplaceableGroup()
  return result
}

public fun composableLambdaInstance(
  key: Int,
  tracked: Boolean,
  block: Any?
): ComposableLambda = ComposableLambdaImpl(key, tracked, block)

public fun keyWithSeed2(groupId: Int): Int = shiftBy(2, groupId)

/**
 * A null receiver is always reusable. A non-null one is reusable only if both anchors are
 * CompoundAnchor and this one is invalid, equal to otherAnchor, or has the same hash code.
 */
public fun Anchor?.canReuse(otherAnchor: Anchor?): Boolean {
  if (this != null) {
    if (this is CompoundAnchor && otherAnchor is CompoundAnchor) {
      return !this.getValid() || this == otherAnchor || this.getHashCode() == otherAnchor.getHashCode()
    }
    return false
  }

  return true
}

public fun keyWithSeed1(groupId: Int): Int = shiftBy(1, groupId)
