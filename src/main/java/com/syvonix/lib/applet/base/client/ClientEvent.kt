/*
 * Holds the name of a client event as its single immutable property.
 */
package com.syvonix.lib.applet.base.client

class ClientEvent(val name: String)
