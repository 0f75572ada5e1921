package com.qualevel.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualevel.player.appshell.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unboundStartShowsChecklist() {
        rule.onNodeWithText("Vitrine Local — Verificação").assertExists()
        rule.onNodeWithText("Gerenciamento do tablet").assertExists()
    }
}
