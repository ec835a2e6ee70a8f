/*
 * Walks a freshly built OffroadGame from start-up to the main menu by feeding it ticks and keys
 * through Play. After each step it reads the static state number the game has moved to: 9, then
 * 40, 12, 46 and 5. All of this state lives in static fields, so the tests share it.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import port.platform.Canvas;
import port.platform.Device;

class StartupTest {
    @Test
    void theGameGoesFromItsLogoThroughLoadingCoverAndPromptsToTheMainMenu() {
        Device.touchScreen = false;
        Device.tiltSensor = false;
        Play.game = new OffroadGame();
        assertSame(Play.game, OffroadGame.instance);
        Play.tick(40);
        assertEquals(9, OffroadGame.screenState);
        Play.tick(OffroadGame.frameLimit - 1);
        assertEquals(9, OffroadGame.screenState);
        assertEquals("Loading...", OffroadGame.texts[3]);
        // The state changes on the tick that brings the count after the first 40 up to frameLimit,
        // which makes 40 + frameLimit ticks in all.
        Play.tick(1);
        assertEquals(40, OffroadGame.screenState);

        Play.key('7');
        assertEquals(12, OffroadGame.screenState);
        assertEquals(40, OffroadGame.previousState);
        Play.key(Canvas.SOFT_LEFT);
        assertTrue(OffroadGame.soundEnabled);
        assertEquals(46, OffroadGame.screenState);
        assertTrue(OffroadGame.firstStart);
        Play.key(Canvas.KEY_FIRE);
        assertEquals(5, OffroadGame.screenState);
        assertEquals(OffroadGame.texts[4], GameRenderer.menuItems[0]);

        Play.key(Canvas.KEY_DOWN);
        assertEquals(1, GameRenderer.selectedItem);
        Play.key(Canvas.KEY_UP);
        Play.key(Canvas.KEY_UP);
        // Two presses up from item 1 go to 0 and then wrap to the last item, 4.
        assertEquals(4, GameRenderer.selectedItem);
    }

    @Test
    void noToTheSoundPromptLeavesTheSoundOff() {
        Play.toMainMenu(false, false);
        assertEquals(false, OffroadGame.soundEnabled);
    }
}
