package com.meta.wearable.dat.core.internal.session

/** Id of one DAT session on the glasses; SessionChannel sends its [id]. */
internal data class SessionId(val id: String)
