/*
 * Stores voice-command learning in private preferences: each selection bumps a per-label count and
 * maps the input text's hash to the chosen label, which findLearnedCommand reads back.
 */
package com.htc.btremote.remote.ui

import android.content.Context

internal class VoiceLearningStore(context: Context) {
    private val prefs = context.getSharedPreferences("voice_learning", Context.MODE_PRIVATE)

    /** 记录一次用户选择（原始输入文本→选择的命令 label） */
    fun recordSelection(inputText: String, commandLabel: String) {
        // 累计频次并记录学习映射
        prefs.edit()
            .putInt("freq_$commandLabel", getFrequency(commandLabel) + 1)
            .putString("map_${inputText.lowercase().trim().hashCode()}", commandLabel)
            .apply()
    }

    /** 查询命令被选择的次数 */
    fun getFrequency(label: String): Int = prefs.getInt("freq_$label", 0)

    /** 查找学习到的映射 */
    fun findLearnedCommand(text: String): String? {
        // Lowercasing and trimming first make texts that differ only in case or outer spaces hit
        // one key.
        return prefs.getString("map_${text.lowercase().trim().hashCode()}", null)
    }
}
