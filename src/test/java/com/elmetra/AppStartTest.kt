package com.elmetra

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity through the splash to the home screen, which lists the stand-in's
 * offers. It prints what the home screen shows, so it is also the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule(order = -2)
    val dispatcher = StandIn.composeDispatcherRestart

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    @Test
    fun startsThroughTheSplashToHomeListingTheServedOffers() {
        StandIn.startApp()
        compose.waitForText("Le marché moderne")
        compose.waitForText("Recherche appartement deux pièces")
        compose.waitForText("Rechercher")

        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("=== Elmetra, écran d'accueil ===")
        texts.forEach { println(it) }
    }
}
