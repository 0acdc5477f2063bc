/*
 * Holds a share delegate class name, which stays null until something assigns it.
 */
package com.syvonix.mop.share

object FinShareSDK {
    var shareSdkDelegateClass: String? = null
}
