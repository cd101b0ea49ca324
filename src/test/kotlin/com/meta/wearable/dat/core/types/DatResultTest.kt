/*
 * Checks how DatResult carries a failure and how ThermalLevel is ordered. A failure wraps its
 * error in one DatException. errorOrNull, exceptionOrNull, fold and getOrThrow all hand out that
 * same object. Passing a failure on through fold keeps that exception. UNKNOWN sorts below every
 * known level.
 */
package com.meta.wearable.dat.core.types

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DatResultTest {
  @Test
  fun failureHoldsDatExceptionWithErrorAndCause() {
    val cause = IllegalStateException("link dropped")
    // The type arguments fix the success type to Int and the error type to PermissionError, and
    // the second argument is the cause.
    val result = DatResult.failure<Int, PermissionError>(PermissionError.NO_DEVICE, cause)
    assertTrue(result.isFailure)
    assertNull(result.getOrNull())
    assertEquals(PermissionError.NO_DEVICE, result.errorOrNull())
    val exception = result.exceptionOrNull() as DatException
    assertEquals(PermissionError.NO_DEVICE, exception.error)
    assertSame(cause, exception.cause)
    // fold hands the failure handler the error and that same exception, never null.
    result.fold({ fail("success handler ran") }, { e, t ->
      assertEquals(PermissionError.NO_DEVICE, e)
      assertSame(exception, t)
    })
    try {
      result.getOrThrow()
      fail("getOrThrow returned")
    } catch (e: DatException) {
      assertSame(exception, e)
    }
  }

  @Test
  fun failurePassedOnThroughFoldKeepsItsException() {
    val first = DatResult.failure<Int, NavigationError>(NavigationError.NOT_REGISTERED)
    val passedOn: DatResult<String, NavigationError> =
        first.fold({ DatResult.success(it.toString()) }, DatResult.Companion::failure)
    assertSame(first.exceptionOrNull(), passedOn.exceptionOrNull())
    // A cause that is the exception of another error is wrapped, not taken over.
    val other = DatResult.failure<Int, NavigationError>(NavigationError.META_AI_NOT_INSTALLED, first.exceptionOrNull())
    assertNotSame(first.exceptionOrNull(), other.exceptionOrNull())
    assertSame(first.exceptionOrNull(), other.exceptionOrNull()?.cause)
  }

  @Test
  fun failureWithoutCauseDescribesItsError() {
    val exception = DatResult.failure<Unit, DeviceSessionError>(DeviceSessionError.NO_ELIGIBLE_DEVICE).exceptionOrNull()!!
    assertNull(exception.cause)
    // With no cause, the message comes from the error itself: for NO_ELIGIBLE_DEVICE it is the
    // text asserted here.
    assertEquals("No eligible device", exception.message)
  }

  @Test
  fun unknownThermalLevelNeverCountsAsCritical() {
    // UNKNOWN compares below NONE, so a level that was never read can never pass a check such as
    // level >= CRITICAL.
    assertTrue(ThermalLevel.UNKNOWN < ThermalLevel.CRITICAL)
    assertTrue(ThermalLevel.UNKNOWN < ThermalLevel.NONE)
    // The known levels rise in severity in their declared order.
    val known = listOf(
        ThermalLevel.NONE, ThermalLevel.LIGHT, ThermalLevel.MODERATE, ThermalLevel.SEVERE,
        ThermalLevel.CRITICAL, ThermalLevel.EMERGENCY, ThermalLevel.SHUTDOWN)
    assertEquals(known, known.sorted())
    // Filtering all entries with >= CRITICAL gives exactly the three top levels, in order, so
    // UNKNOWN is not among them.
    assertEquals(listOf(ThermalLevel.CRITICAL, ThermalLevel.EMERGENCY, ThermalLevel.SHUTDOWN),
        ThermalLevel.entries.filter { it >= ThermalLevel.CRITICAL })
  }
}
