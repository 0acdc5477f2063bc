/*
 * An event known only by its id, so two events with equal ids are equal.
 */
package com.syvonix.lib.applet.db.entity

data class ReportEvent(val id: String)
