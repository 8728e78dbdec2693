/*
 * Launches MainActivity with fresh preferences and checks that the privacy consent title shows and
 * the activity is not finishing.
 */
package com.htc.btremote.remote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsThePrivacyConsent() {
        val title = rule.activity.getString(R.string.privacy_title)
        assertFalse(rule.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())
        assertFalse(rule.activity.isFinishing)
    }
}
