package es.mellatix.gafasdat

import android.os.Build

// Indica si el teléfono tiene Android 10 (API 29) o más.
public val sdkAtLeast29: (Array<Any?>) -> Any = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
