package runtime

import androidx.compose.runtime.State

/**
 * A key of a [LocalValueMap]; its default is made on first use when a map holds no value for it.
 */
public open class CompositionLocal<T>(defaultFactory: () -> T) {
  internal val defaultValue: State<T> = object : State<T> {
    override val value: T by lazy(defaultFactory)
  }
}

/**
 * A persistent map from composition locals to the states that provide their values.
 */
public interface LocalValueMap : Map<CompositionLocal<Any?>, State<Any?>> {
  public fun <T> valueOf(key: CompositionLocal<T>): T

  public fun putValue(key: CompositionLocal<Any?>, value: State<Any?>): LocalValueMap

  public fun builder(): Builder

  public interface Builder {
    public fun build(): LocalValueMap
  }
}

/**
 * The value provided for [key], or the key's default when this map provides none.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> LocalValueMap.read(key: CompositionLocal<T>): T =
  (this[key as CompositionLocal<Any?>] ?: key.defaultValue).value as T
