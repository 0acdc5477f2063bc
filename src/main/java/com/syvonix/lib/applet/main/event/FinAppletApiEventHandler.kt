/*
 * Handles an event and says whether to wait for a signal or go on to the next one.
 */
package com.syvonix.lib.applet.main.event

interface FinAppletApiEventHandler {

    fun handle(finAppletApiEvent: FinAppletApiEvent): Result

    enum class Result {
        WAIT_FOR_SIGNAL,
        HANDLE_NEXT_EVENT
    }
}
