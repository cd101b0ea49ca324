// Stands for the maker's internal "railway" result monad: a success value or a failure value, with
// the steps chained on the success track.
package com.meta.common.monad.railway

class Result<out T, out E> private constructor(
    private val value: Any?,
    private val error: Any?,
    val isSuccess: Boolean,
) {
  @Suppress("UNCHECKED_CAST") fun getOrNull(): T? = if (isSuccess) value as T else null

  @Suppress("UNCHECKED_CAST") fun errorOrNull(): E? = if (isSuccess) null else error as E

  @Suppress("UNCHECKED_CAST")
  inline fun <R> fold(onSuccess: (T) -> R, onFailure: (E) -> R): R =
      if (isSuccess) onSuccess(getOrNull() as T) else onFailure(errorOrNull() as E)

  @Suppress("UNCHECKED_CAST")
  suspend fun <R> foldSuspending(onSuccess: suspend (T) -> R, onFailure: suspend (E) -> R): R =
      if (isSuccess) onSuccess(value as T) else onFailure(error as E)

  inline fun <R> map(transform: (T) -> R): Result<R, E> =
      fold({ success(transform(it)) }, { failure(it) })

  /** Runs [next] on a success; a failure passes through unchanged. */
  inline fun <R> then(next: (T) -> Result<R, @UnsafeVariance E>): Result<R, E> =
      fold(next) { failure(it) }

  suspend fun <R> thenSuspending(next: suspend (T) -> Result<R, @UnsafeVariance E>): Result<R, E> =
      foldSuspending(next) { failure(it) }

  override fun toString(): String = if (isSuccess) "Success($value)" else "Failure($error)"

  companion object {
    @JvmStatic fun <T> success(value: T): Result<T, Nothing> = Result(value, null, true)

    @JvmStatic fun <E> failure(error: E): Result<Nothing, E> = Result(null, error, false)
  }
}
