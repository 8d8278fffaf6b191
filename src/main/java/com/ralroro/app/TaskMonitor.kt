/*
 * Keeps one process-wide task state in a StateFlow for observers to collect, changed only through
 * update or reset, with helpers that classify and label state names.
 */
package com.ralroro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TaskMonitor {
    private val _state = MutableStateFlow(MonitorState())
    val state: StateFlow<MonitorState> = _state
    val terminalStates: Set<String> = setOf("SUCCEEDED", "FAILED", "CANCELLED", "NEEDS_ATTENTION", "SUBMIT_UNKNOWN")

    fun update(transform: (MonitorState) -> MonitorState) {
        // The transform receives the current value and its result replaces it; collectors are
        // notified only when the new value differs from the old.
        _state.value = transform(_state.value)
    }

    fun reset() {
        _state.value = MonitorState()
    }

    /**
     * Matching is exact and case-sensitive, so "failed" is not terminal.
     */
    fun isTerminal(state: String): Boolean = state in terminalStates

    /**
     * Any state name not listed is returned unchanged as its own label.
     */
    fun stateLabel(state: String): String = when (state) {
        "QUEUED" -> "排队中"
        "STARTING_BROWSER" -> "启动浏览器"
        "WAITING_LOGIN" -> "等待登录扫码"
        "DRAFT_READY" -> "草稿就绪"
        "WAITING_ADMIN_CONFIRM" -> "等待管理员扫码"
        "SUBMITTING" -> "正在提交，勿重复操作"
        "VERIFYING" -> "核验发送记录"
        "SUCCEEDED" -> "已完成"
        "NEEDS_ATTENTION" -> "待处理"
        "EDITING" -> "填写内容"
        "SUBMIT_UNKNOWN" -> "提交待核实"
        "CANCELLED" -> "已取消"
        "FAILED" -> "失败"
        "" -> "空闲"
        else -> state
    }
}
