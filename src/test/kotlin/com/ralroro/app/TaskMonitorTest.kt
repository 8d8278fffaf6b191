/*
 * Pins down how TaskMonitor reads task states: which five are terminal, that queued, waiting,
 * submitting and empty ones are not, and which display label each gets.
 */
package com.ralroro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskMonitorTest {
    @Test fun terminalStatesAndLabels() {
        listOf("SUCCEEDED", "FAILED", "CANCELLED", "NEEDS_ATTENTION", "SUBMIT_UNKNOWN").forEach { assertTrue(it, TaskMonitor.isTerminal(it)) }
        listOf("QUEUED", "WAITING_LOGIN", "SUBMITTING", "").forEach { assertFalse(it, TaskMonitor.isTerminal(it)) }
        // An unrecognised state is expected back unchanged as its own label.
        assertEquals(listOf("等待管理员扫码", "空闲", "SOMETHING_NEW"), listOf("WAITING_ADMIN_CONFIRM", "", "SOMETHING_NEW").map(TaskMonitor::stateLabel))
    }
}
