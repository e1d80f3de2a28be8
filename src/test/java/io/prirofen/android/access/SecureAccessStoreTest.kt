/*
 * Checks that SecureAccessStore keeps its JSON across separate instances on the same context. An
 * empty store loads as {}, a saved object comes back from a new instance, and clear returns it to
 * {}.
 */
package io.prirofen.android.access

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureAccessStoreTest {
    @Test
    fun sessionSurvivesANewStoreAndClearForgetsIt() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("{}", SecureAccessStore(context).load().toString())
        SecureAccessStore(context).save(JSONObject().put("installation", "i").put("refresh_token", "r"))
        val loaded = SecureAccessStore(context).load()
        assertEquals("r", loaded.getString("refresh_token"))
        SecureAccessStore(context).clear()
        assertEquals("{}", SecureAccessStore(context).load().toString())
    }
}
