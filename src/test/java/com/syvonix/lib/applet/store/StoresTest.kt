/*
 * Robolectric tests of the record stores. They check that each store keeps, replaces and removes
 * records as expected, and that a fresh store instance reads back what another instance saved.
 */
package com.syvonix.lib.applet.store

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.modules.store.FinAppletType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A record saved through StoreDatabase must read back equal through a new FinAppletStore. The
     * file under filesDir must start with a marker and hold no field name in plain text.
     */
    @Test
    fun recordSavedThroughFacadeReadsBackEncrypted() {
        val applet = FinApplet("42", null, 7)
        StoreDatabase.getInstance(app).appletStore.save(applet)

        assertEquals(applet, FinAppletStore(app, true).getById("42"))
        val file = File(app.filesDir, "1.0.0/store/applet/42")
        assertTrue(file.readText().startsWith("__&SM&__"))
        assertFalse(file.readText().contains("timeLastUsed"))
    }

    /**
     * The same id saved as release and as trial stays two records, and removeById drops both. Id
     * 142, which merely contains 42, survives.
     */
    @Test
    fun typedRecordsAreKeptApart() {
        val store = FinAppletStore(app, true)
        store.save(FinApplet("42", "release", 1))
        store.save(FinApplet("42", "trial", 2))
        store.save(FinApplet("142", "trial", 3))

        assertEquals(2L, FinAppletStore(app, true).getOrLoadTyped("42", FinAppletType.TRIAL, false)?.timeLastUsed)
        assertEquals(1L, store.getOrLoadTyped("42", FinAppletType.RELEASE, false)?.timeLastUsed)

        store.removeById("42")
        assertNull(store.getOrLoadTyped("42", FinAppletType.TRIAL, false))
        assertNull(store.getById("42"))
        assertEquals(3L, store.loadByType("142", FinAppletType.TRIAL)?.timeLastUsed)
    }

    @Test
    fun listStoreSaveAllReplacesTheList() {
        val store = DomainCrtStore(app, "org")
        store.saveAll(listOf(DomainCrt("a.com", "x"), DomainCrt("b.com", "y")))
        store.saveAll(listOf(DomainCrt("c.com", "z")))

        assertEquals(listOf(DomainCrt("c.com", "z")), DomainCrtStore(app, "org").getListById("org"))
        store.removeById("c.com")
        assertEquals(emptyList<DomainCrt>(), store.getListById("org"))
    }

    @Test
    fun reportEventsAddUpAndGoById() {
        val store = ReportEventStore(app, "https://api.example.com")
        store.addEvent(ReportEvent("e1"))
        store.addEvent(ReportEvent("e2"))
        // Each addEvent adds to the list and removeById deletes by event name, so getListById("")
        // returns only e2.
        store.removeById("e1")

        assertEquals(listOf(ReportEvent("e2")), store.getListById(""))
    }

    @Test
    fun requestCacheIsFoundByRawCacheId() {
        // The request cache is reopened from the last segment of the first store's subDirectory.
        // It must find the entry by the raw request string, with spaces and query included.
        val store = StoreDatabase.getInstance(app).getRequestCacheStore("https://api.example.com", "app", null)
        store.save(RequestCache("GET https://x/y?z=1", 5, 60, "data", "r"))

        assertEquals("data", RequestCacheStore(store.subDirectory.substringAfterLast('/'), app, false)
            .getById("GET https://x/y?z=1")?.data)
        store.removeById("GET https://x/y?z=1")
        assertNull(store.getById("GET https://x/y?z=1"))
    }
}
