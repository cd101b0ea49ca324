/*
 * A result is a success exactly when it holds no exception. The factory methods are the only way
 * to build one, and the accessors cast the stored value and error back to T and E.
 */
package com.meta.wearable.dat.core.types

/**
 * The outcome of an SDK call: a value, or an error of type [E]. A failure always carries a
 * [DatException] holding the error and the cause it was given, so [fold] and [exceptionOrNull]
 * never see a null throwable.
 */
class DatResult<out T, out E : DatError>
private constructor(
    private val value: Any?,
    private val exception: DatException?,
) {
  val isSuccess: Boolean
    get() = exception == null

  val isFailure: Boolean
    get() = exception != null

  /**
   * A failure and a success holding null both give null here; check isSuccess to tell them apart.
   */
  @Suppress("UNCHECKED_CAST") fun getOrNull(): T? = if (exception == null) value as T else null

  @Suppress("UNCHECKED_CAST") fun errorOrNull(): E? = exception?.error as E?

  fun exceptionOrNull(): Throwable? = exception

  /** The value, or the failure's [DatException] thrown. */
  @Suppress("UNCHECKED_CAST")
  fun getOrThrow(): T {
    exception?.let { throw it }
    return value as T
  }

  /** Success handler first, then the failure handler with the error and its [DatException]. */
  @Suppress("UNCHECKED_CAST")
  inline fun <R> fold(onSuccess: (T) -> R, onFailure: (E, Throwable) -> R): R {
    // Example: success(3) calls onSuccess(3), and failure(X) calls onFailure(X, its DatException).
    val exception = exceptionOrNull() ?: return onSuccess(getOrNull() as T)
    return onFailure(errorOrNull() as E, exception)
  }

  /**
   * A failure prints its error, not the exception's message.
   */
  override fun toString(): String =
      if (isSuccess) "Success($value)" else "Failure(${exception?.error})"

  companion object {
    /**
     * A success holds no exception, so even a null value counts as a success.
     */
    @JvmStatic fun <T, E : DatError> success(value: T): DatResult<T, E> = DatResult(value, null)

    /**
     * A failure with [error]. A [cause] that is already the exception of a failure with this same
     * error (as [fold] hands it on) is kept rather than wrapped again, so passing a failure on keeps
     * it unchanged.
     */
    @JvmStatic
    @JvmOverloads
    fun <T, E : DatError> failure(error: E, cause: Throwable? = null): DatResult<T, E> =
        DatResult(
            null,
            (cause as? DatException)?.takeIf { it.error == error } ?: DatException(error, cause))
  }
}
