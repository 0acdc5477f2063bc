/*
 * Certificate text for one domain, where deepCopy returns the data-class copy.
 */
package com.syvonix.lib.applet.db.entity

data class DomainCrt(val domain: String, var crt: String?) {

    fun deepCopy(): DomainCrt = copy()
}
