/*
 * FAQ group whose title maps keys to text, holding its items.
 */
package com.htc.btremote.remote.ui

data class FaqCategory(
    val id: String,
    val title: Map<String, String>,
    val items: List<FaqItem>,
)
