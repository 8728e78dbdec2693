package com.htc.btremote.remote.ui

import com.htc.btremote.common.RemoteCommand

/** 语音命令定义 */
internal data class VoiceCommandDef(
    val keywords: List<String>,
    val command: RemoteCommand,
    val label: String,
    val fixedMeta: String? = null, // 固定 meta（可选）
)
