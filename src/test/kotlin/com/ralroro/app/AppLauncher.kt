package com.ralroro.app

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, outside the default test run: Robolectric is the host. It starts the server
 * stand-in, launches PhoneActivity (MainActivity with -Dlaunch=MainActivity), pairs as a user would,
 * lets the app run a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : AppTest() {
    @Test fun launch() {
        val main = System.getProperty("launch") == "MainActivity"
        val screen = Robolectric.buildActivity(if (main) MainActivity::class.java else PhoneActivity::class.java).setup()
        val fields = views(screen.get()).filterIsInstance<EditText>()
        fields.first().setText(stub.url)
        fields.last().setText(stub.codes.first())
        tap(screen.get(), if (main) "配对" else "连接并配对")
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) { idleFor(1); runStartedServices(); Thread.sleep(200) }
        println("==== ${screen.get().javaClass.simpleName} ====")
        views(screen.get()).forEach { v ->
            when (v) {
                is Spinner -> println("[账号] " + (0 until v.adapter.count).joinToString(" / ") { v.adapter.getItem(it).toString() })
                is Button -> println("[${v.text}]")
                is TextView -> if (v.text.isNotBlank()) println(v.text)
            }
        }
    }
}
