// Stands for the Expo modules API (expo-modules-core): what OnActivityResult hands a module.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
