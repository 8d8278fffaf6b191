package com.ralroro.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(PhoneActivity::class.java).setup()

    @Test fun pairsWithOneTimeCodeAndRefusesAWrongOne() {
        val screen = launch()
        find(screen.get(), EditText::class.java, index = 0).setText(stub.url)
        find(screen.get(), EditText::class.java, index = 1).setText("000000")
        tap(screen.get(), "连接并配对")
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast()?.startsWith("配对失败：") == true }
        assertNull(prefs.getString("token", null)); assertNull(prefs.getString("base_url", null))
        find(screen.get(), EditText::class.java, index = 1).setText("246810")
        tap(screen.get(), "连接并配对")
        waitUntil("inbox of the paired phone") { shows(screen.get(), "春日读书清单") }
        assertTrue(prefs.getString("token", null) in stub.tokens)
        assertEquals(stub.url, prefs.getString("base_url", null))
    }
}
