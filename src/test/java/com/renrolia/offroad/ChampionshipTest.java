/*
 * Drives a six-track championship through the Play helpers and checks the points, the standings
 * and the cup screen. The first test finishes every race; the second runs out of fuel in every
 * race and takes the second choice offered. Both walk the same per-race sequence of screen states,
 * so renumbering those states breaks both.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import port.platform.Canvas;

class ChampionshipTest {
    /**
     * Reads the points column, index 2, of the standings row whose first entry is the given racer
     * id; -1 means no row has that id.
     */
    private static int pointsOf(int id) {
        for (int[] row : OffroadGame.standings) {
            if (row[0] == id) {
                return row[2];
            }
        }
        return -1;
    }

    @Test
    void sixRacesInOrderSumThePointsAndTheLeaderWinsTheCup() {
        Play.toMainMenu(false, false);
        Play.toRace(0, 0);
        int points = 0;
        for (int track = 0; track < 6; ++track) {
            assertEquals(track, OffroadGame.selectedTrack);
            Play.drive(1000);
            assertEquals(13, OffroadGame.screenState);
            Play.key(Canvas.KEY_FIRE);
            assertEquals(26, OffroadGame.screenState);
            // Adds the points for whichever place the player, id 0, took in this race, so the
            // running total should equal the player's championship points.
            for (int place = 0; place < 10; ++place) {
                if (OffroadGame.rankTable[place][0] == 0) {
                    points += OffroadGame.rankPoints[place];
                }
            }
            assertEquals(points, pointsOf(0));
            Play.key(Canvas.KEY_FIRE);
            assertEquals(42, OffroadGame.screenState);
            for (int row = 1; row < 10; ++row) {
                assertTrue(OffroadGame.standings[row - 1][2] >= OffroadGame.standings[row][2]);
            }
            // playerPosition is 1-based, so row playerPosition − 1 must be the player's own row.
            assertEquals(0, OffroadGame.standings[OffroadGame.playerPosition - 1][0]);
            Play.key(Canvas.KEY_FIRE);
            // After the sixth race no next-race screen follows, and the loop falls through to the
            // cup screen.
            if (track < 5) {
                assertEquals(30, OffroadGame.screenState);
                Play.key(Canvas.KEY_FIRE);
                Play.waitFor(27, 100);
            }
        }
        assertEquals(47, OffroadGame.screenState);
        assertTrue(OffroadGame.championshipWon);
        Play.key(Canvas.KEY_FIRE);
        assertEquals(5, OffroadGame.screenState);
    }

    @Test
    void racesLeftForContinueScoreNothingAndTheChampionshipIsLost() {
        Play.toMainMenu(false, false);
        Play.toRace(0, 0);
        for (int track = 0; track < 6; ++track) {
            Play.drive(80);
            // A fuel level of 1 runs out on the next tick, which stops the race and, in a
            // championship, offers two choices.
            PlayerCar.fuel = 1;
            Play.tick(1);
            assertEquals(20, OffroadGame.screenState);
            assertEquals(2, GameRenderer.menuItems.length);
            Play.select(1);
            assertEquals(26, OffroadGame.screenState);
            assertEquals(0, OffroadGame.rankTable[9][0]);
            Play.key(Canvas.KEY_FIRE);
            Play.key(Canvas.KEY_FIRE);
            if (track < 5) {
                Play.key(Canvas.KEY_FIRE);
                Play.waitFor(27, 100);
            }
        }
        assertEquals(47, OffroadGame.screenState);
        assertFalse(OffroadGame.championshipWon);
        assertEquals(10, OffroadGame.playerPosition);
        assertEquals(0, pointsOf(0));
    }
}
