/*
 * Implements ACDCSecureRegistrar by forwarding every call to an ACDCSecureRegistrarDelegate built
 * from the context, the shared ACDCStore and a Default-dispatcher scope.
 */
package com.meta.wearable.acdc.sdk.registrar

import android.content.Context
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.store.ACDCStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Each construction builds a new delegate with its own CoroutineScope; enableBindImportant reaches
 * it unchanged, defaulting to true.
 */
open class ACDCSecureRegistrarImpl(
    private val context: Context,
    private val enableBindImportant: Boolean = true
) :
    ACDCSecureRegistrar by
        ACDCSecureRegistrarDelegate(
            context = context,
            store = ACDCStore.getInstance(context),
            scope = CoroutineScope(Dispatchers.Default),
            enableBindImportant = enableBindImportant)
