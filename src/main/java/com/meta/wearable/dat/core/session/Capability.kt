/*
 * A base class for session-scoped resources, whose close just runs onClose. Also a factory
 * contract that builds one from an untyped configuration.
 */
package com.meta.wearable.dat.core.session

import java.io.Closeable
import kotlin.reflect.KClass

/** Something a [DeviceSession] holds for its lifetime; closing the session closes it. */
abstract class Capability(parentSession: DeviceSession) : Closeable {
  /** The type the session files this capability under. */
  abstract val capabilityType: KClass<*>

  abstract fun onClose()

  override fun close() = onClose()
}

/**
 * Builds the capability [T] for a session from a configuration of type [C]. The session keeps
 * factories of any configuration type, so [create] takes the configuration untyped.
 */
interface CapabilityFactory<C : Any, T> {
  /**
   * Callers may pass any configuration; the signature does not check it against C.
   */
  fun create(session: DeviceSession, config: Any): T
}
