/*
 * Plays a fresh OffroadGame only through its tick, repaint and input entry points. Every helper
 * acts on the one shared instance in game, and each expects the screen state the previous helper
 * left.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import port.platform.Canvas;
import port.platform.Device;

/**
 * Plays the game headless as the device would: ticks, repaints, keys and taps.
 */
final class Play {
    static OffroadGame game;

    /**
     * A new game taken from its logo to the main menu, sound off, in English.
     */
    static OffroadGame toMainMenu(boolean touch, boolean tilt) {
        Device.touchScreen = touch;
        Device.tiltSensor = tilt;
        // Tilt steering is a static setting, so it is cleared here or a previous test's choice
        // would carry into this one.
        OffroadGame.tiltSteering = false;
        game = new OffroadGame();
        tick(40);
        tick(OffroadGame.frameLimit);
        assertEquals(40, OffroadGame.screenState);
        key(Canvas.KEY_DOWN);
        key(Canvas.SOFT_RIGHT);
        key(Canvas.KEY_FIRE);
        assertEquals(5, OffroadGame.screenState);
        return game;
    }

    /**
     * A repaint follows every tick, so drawing code runs alongside the game logic.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            game.tick();
            game.repaint();
        }
    }

    static void key(int key) {
        game.dispatchKey(key, true);
        game.dispatchKey(key, false);
        game.repaint();
    }

    static void hold(int key, boolean down) {
        game.dispatchKey(key, down);
    }

    static void select(int item) {
        GameRenderer.selectedItem = item;
        key(Canvas.KEY_FIRE);
    }

    static void tap(int x, int y) {
        game.dispatchPointer(Canvas.POINTER_PRESSED, x, y);
        game.dispatchPointer(Canvas.POINTER_RELEASED, x, y);
        game.repaint();
    }

    /**
     * From the main menu: Play, the mode (0 championship, 1 single race), the first car, and for a
     * single race the track, up to the countdown's first tick.
     */
    static void toRace(int mode, int track) {
        select(0);
        for (int i = 0; i < mode; ++i) {
            key(Canvas.KEY_DOWN);
        }
        key(Canvas.KEY_FIRE);
        key(Canvas.KEY_FIRE);
        // Right presses needed from the track shown to the wanted one, kept non-negative by the +
        // 6: shown 4, wanted 1 gives (1 − 4 + 6) % 6 = 3. A championship skips this step.
        for (int i = (track - GameRenderer.optionIndex + 6) % 6; i > 0 && mode == 1; --i) {
            key(Canvas.KEY_RIGHT);
        }
        key(Canvas.KEY_FIRE);
        waitFor(27, 100);
    }

    static void waitFor(int state, int ticks) {
        for (int i = 0; i < ticks && OffroadGame.screenState != state; ++i) {
            tick(1);
        }
        assertEquals(state, OffroadGame.screenState);
    }

    /**
     * Holds the throttle from the countdown on and, once the car moves, turns it to heading 45,
     * straight up the screen, until the race leaves state 27 or the ticks run out.
     */
    static void drive(int ticks) {
        hold(Canvas.KEY_UP, true);
        for (int i = 0; i < ticks && OffroadGame.screenState == 27; ++i) {
            // Headings above 45 and below 225 steer left, and headings below 45 steer right;
            // exactly 45, or 225 and up, steer neither way.
            int turn = PlayerCar.heading > 45 && PlayerCar.heading < 225 ? Canvas.KEY_LEFT : PlayerCar.heading < 45 ? Canvas.KEY_RIGHT : 0;
            // A turn key is pressed only when none is held and released once the heading is
            // reached, so each tick sends at most one key edge.
            if (turn != 0 && !PlayerCar.turningLeft && !PlayerCar.turningRight) {
                hold(turn, true);
            } else if (turn == 0 && (PlayerCar.turningLeft || PlayerCar.turningRight)) {
                hold(PlayerCar.turningLeft ? Canvas.KEY_LEFT : Canvas.KEY_RIGHT, false);
            }
            tick(1);
        }
        hold(Canvas.KEY_UP, false);
    }
}
