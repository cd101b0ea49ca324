// Stands in for the glasses transport library's typed message: a message type plus its payload.
package com.facebook.wearable.datax

import java.nio.ByteBuffer

/** One message on a [LocalChannel]: an application-defined [type] and its payload [bytes]. */
class TypedBuffer(val type: Int, val bytes: ByteBuffer?) {
  constructor(type: Int, vararg bytes: Byte) : this(type, ByteBuffer.wrap(bytes))
}

/** Positional form taking a whole array; a constructor of this shape would clash with the vararg. */
fun TypedBuffer(type: Int, bytes: ByteArray): TypedBuffer = TypedBuffer(type, ByteBuffer.wrap(bytes))
