/*
 * Exercises a race in progress: the pause menu and its entries, the stop when fuel runs out or the
 * car breaks, touch control, and tilt steering taking over from the arrow keys.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import port.platform.Canvas;
import port.platform.Device;

class InRaceTest {
    /**
     * Finds a menu row by its text rather than its position, giving -1 when no row shows that
     * text.
     */
    private static int itemOf(String text) {
        return java.util.Arrays.asList(GameRenderer.menuItems).indexOf(text);
    }

    @Test
    void pauseStopsTheClockAndItsMenuContinuesRestartsTogglesAndQuits() {
        Play.toMainMenu(false, false);
        Play.toRace(1, 0);
        Play.drive(100);
        int clock = OffroadGame.raceTicks;
        // The right soft key pauses, and thirty paused ticks must leave the race clock where it
        // was.
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(28, OffroadGame.screenState);
        Play.tick(30);
        assertEquals(clock, OffroadGame.raceTicks);
        // Sound starts off after toMainMenu, so the texts[7] row turning it on shows the toggle
        // works from the pause menu.
        Play.select(itemOf(OffroadGame.texts[7]));
        assertTrue(OffroadGame.soundEnabled);
        Play.select(0);
        assertEquals(27, OffroadGame.screenState);
        Play.tick(1);
        assertEquals(clock + 1, OffroadGame.raceTicks);

        Play.key(Canvas.SOFT_RIGHT);
        // The texts[52] row asks first in state 15. The right soft key declines back to the pause
        // menu; the left one accepts and puts the race back into its countdown, with a negative
        // clock and the car at checkpoint index 4.
        Play.select(itemOf(OffroadGame.texts[52]));
        assertEquals(15, OffroadGame.screenState);
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(28, OffroadGame.screenState);
        Play.select(itemOf(OffroadGame.texts[52]));
        Play.key(Canvas.SOFT_LEFT);
        Play.waitFor(27, 100);
        assertTrue(OffroadGame.raceTicks < 0);
        assertEquals(4, PlayerCar.checkpointIndex);

        Play.key(Canvas.SOFT_RIGHT);
        Play.select(itemOf(OffroadGame.texts[53]));
        assertEquals(11, OffroadGame.screenState);
        Play.key(Canvas.SOFT_LEFT);
        assertEquals(5, OffroadGame.screenState);
    }

    @Test
    void noFuelOrABrokenCarStopsTheRaceAndRetryRunsItAgain() {
        Play.toMainMenu(false, false);
        Play.toRace(1, 3);
        Play.drive(80);
        PlayerCar.fuel = 1;
        Play.tick(1);
        assertEquals(20, OffroadGame.screenState);
        // A single race offers one choice here, and the stop screen stays up however long it
        // waits; fire brings a fresh countdown with the fuel back at 1200.
        assertEquals(1, GameRenderer.menuItems.length);
        Play.tick(10);
        assertEquals(20, OffroadGame.screenState);
        Play.key(Canvas.KEY_FIRE);
        Play.waitFor(27, 100);
        assertEquals(1200, PlayerCar.fuel);

        Play.drive(80);
        PlayerCar.carBroken = true;
        Play.tick(1);
        assertEquals(20, OffroadGame.screenState);
    }

    @Test
    void byTouchTheCarThrottlesItselfAndTheScreenHalvesBrakeAndPauseAnswer() {
        Play.toMainMenu(true, false);
        Play.toRace(1, 0);
        // With a touch screen no key is needed for throttle, and seventy ticks outlast the
        // countdown, so thrust has built up.
        assertFalse(PlayerCar.coasting);
        Play.tick(70);
        assertTrue(PlayerCar.thrust > 0);

        // x = 20 and x = 220 lie in the left and right halves of the screen; dragging across
        // switches the turn without a new press.
        Play.game.dispatchPointer(Canvas.POINTER_PRESSED, 20, 150);
        assertTrue(PlayerCar.turningLeft);
        Play.game.dispatchPointer(Canvas.POINTER_DRAGGED, 220, 150);
        assertTrue(PlayerCar.turningRight);
        Play.game.dispatchPointer(Canvas.POINTER_RELEASED, 220, 150);
        assertFalse(PlayerCar.turningLeft || PlayerCar.turningRight);

        // The brake icon drops any steering and coasts only while it is held.
        Play.game.dispatchPointer(Canvas.POINTER_PRESSED, GameRenderer.brakeIconX + 2, GameRenderer.brakeIconY + 2);
        assertTrue(PlayerCar.coasting);
        assertFalse(PlayerCar.turningLeft || PlayerCar.turningRight);
        Play.game.dispatchPointer(Canvas.POINTER_RELEASED, GameRenderer.brakeIconX + 2, GameRenderer.brakeIconY + 2);
        assertFalse(PlayerCar.coasting);

        Play.tap(GameRenderer.pauseIconX + 2, GameRenderer.pauseIconY + 2);
        assertEquals(28, OffroadGame.screenState);
        Play.tap(120, GameRenderer.listStartY + 5);
        assertEquals(27, OffroadGame.screenState);
        assertFalse(PlayerCar.coasting);
    }

    @Test
    void withTiltSteeringOnTheTiltsSignTurnsTheCar() {
        // Options rows 1 and then 2 turn on tilt steering, a row that appears only with a tilt
        // sensor, before backing out to the main menu.
        Play.toMainMenu(false, true);
        Play.select(1);
        Play.select(2);
        assertTrue(OffroadGame.tiltSteering);
        Play.key(Canvas.SOFT_RIGHT);
        Play.toRace(1, 0);
        Play.hold(Canvas.KEY_UP, true);
        Play.tick(65);
        // Negative tilt turns left and positive tilt turns right. A held left key does not
        // override the tilt, and zero tilt turns neither way even with that key held.
        Device.tiltValue = -40;
        Play.tick(1);
        assertTrue(PlayerCar.turningLeft);
        Device.tiltValue = 25;
        Play.tick(1);
        assertTrue(PlayerCar.turningRight);
        Play.hold(Canvas.KEY_LEFT, true);
        Play.tick(1);
        assertTrue(PlayerCar.turningRight);
        Device.tiltValue = 0;
        Play.tick(1);
        assertFalse(PlayerCar.turningLeft || PlayerCar.turningRight);
        Play.hold(Canvas.KEY_LEFT, false);
        Play.hold(Canvas.KEY_UP, false);
    }
}
