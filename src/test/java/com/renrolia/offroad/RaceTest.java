/*
 * Drives whole races through Play: every track from countdown to finish with its checkpoints,
 * record and results, then a replay; skid marks and a barrier sign; taking a fuel can; and a crash
 * followed by a respawn. Private car fields are read by reflection.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import port.platform.Canvas;

class RaceTest {
    private static int objectAt(int type) {
        // objectPositions holds three entries per object, type first; returns the index of the
        // first object of that type, or -1 if there is none.
        for (int i = 0; i < GameRenderer.objectPositions.length; i += 3) {
            if (GameRenderer.objectPositions[i] == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void aSingleRaceOnEachTrackIsDrivenToTheFinishAndRecorded() {
        Play.toMainMenu(false, false);
        // With every record cleared, each finish is a new best, so recordBeaten must hold on every
        // track.
        Arrays.fill(OffroadGame.bestLaps, 0);
        for (int track = 0; track < 6; ++track) {
            Play.toRace(1, track);
            assertEquals(4, PlayerCar.checkpointIndex);
            int startY = PlayerCar.worldY;
            // Throttle held through twenty countdown ticks must neither start the clock nor move
            // the car.
            Play.hold(Canvas.KEY_UP, true);
            Play.tick(20);
            assertTrue(OffroadGame.raceTicks < 0);
            assertEquals(startY, PlayerCar.worldY);

            List<Integer> lines = new ArrayList<Integer>();
            for (int i = 0; i < 1000 && OffroadGame.screenState == 27; ++i) {
                // Notes each checkpoint index as it changes; the finish must come after 4, 8 and
                // 12, in that order.
                if (lines.isEmpty() || lines.get(lines.size() - 1) != PlayerCar.checkpointIndex) {
                    lines.add((int) PlayerCar.checkpointIndex);
                }
                Play.drive(1);
            }
            assertEquals(Arrays.asList(4, 8, 12), lines);
            assertEquals(13, OffroadGame.screenState);
            assertEquals(OffroadGame.raceTicks, OffroadGame.bestLaps[track]);
            assertTrue(OffroadGame.recordBeaten);

            Play.key(Canvas.KEY_FIRE);
            assertEquals(14, OffroadGame.screenState);
            for (int place = 1; place < 10; ++place) {
                assertTrue(OffroadGame.rankTable[place - 1][1] <= OffroadGame.rankTable[place][1]);
            }
            // From the results, fire leads to state 1, where row 1 returns to the main menu.
            Play.key(Canvas.KEY_FIRE);
            assertEquals(1, OffroadGame.screenState);
            Play.select(1);
            assertEquals(5, OffroadGame.screenState);
        }

        // After another finish, row 0 of state 1 replays the race, back at checkpoint 4 with
        // raceFinished cleared.
        Play.toRace(1, 0);
        Play.drive(1000);
        Play.key(Canvas.KEY_FIRE);
        Play.key(Canvas.KEY_FIRE);
        Play.select(0);
        Play.waitFor(27, 100);
        assertEquals(4, PlayerCar.checkpointIndex);
        assertFalse(PlayerCar.raceFinished);
    }

    private static int carField(String name) throws Exception {
        java.lang.reflect.Field field = PlayerCar.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).intValue();
    }

    @Test
    void aSkidLeavesATyreTrailAndABarrierLineShowsItsSign() throws Exception {
        Play.toMainMenu(false, false);
        Play.toRace(1, 0);
        Play.drive(90);
        assertEquals(0, carField("barrierSignTimer"));
        // Six ticks of hard left lay the trail, so trailEndA reads 6 × 4 = 24.
        Play.hold(Canvas.KEY_LEFT, true);
        Play.tick(6);
        Play.hold(Canvas.KEY_LEFT, false);
        assertEquals(6 * 4, carField("trailEndA"));
        // Y shrinks as the car heads up the screen; coming within 30 units of trackBarriers[2]
        // must start the sign timer.
        while ((PlayerCar.worldY >> 10) > GameRenderer.trackBarriers[2] - 30) {
            Play.drive(1);
        }
        assertTrue(carField("barrierSignTimer") > 0);
    }

    @Test
    void aFuelCanIsTakenOnce() {
        Play.toMainMenu(false, false);
        Play.toRace(1, 2);
        int can = objectAt(45);
        int canY = GameRenderer.objectPositions[can + 2];
        Play.drive(60);
        PlayerCar.fuel = 500;
        // Every tick must burn fuel unless the can has been taken, which sets its type to -1 and
        // refills the tank past 1100.
        while ((PlayerCar.worldY >> 10) > canY - 60) {
            int fuel = PlayerCar.fuel;
            Play.drive(1);
            assertTrue(PlayerCar.fuel < fuel || GameRenderer.objectPositions[can] == -1);
        }
        assertEquals(-1, GameRenderer.objectPositions[can]);
        assertTrue(PlayerCar.fuel > 1100);
    }

    @Test
    void aCrashAtSpeedEndsInARespawnOnTheRoad() {
        Play.toMainMenu(false, false);
        Play.toRace(1, 1);
        // a rock where the fuel can stood, in the car's way
        GameRenderer.objectPositions[objectAt(45)] = 0;
        boolean crashed = false;
        // State 3 may last only a few ticks, so it is checked on every tick until the respawn
        // begins.
        for (int i = 0; i < 400 && !PlayerCar.respawning; ++i) {
            Play.drive(1);
            crashed |= PlayerCar.state == 3;
        }
        assertTrue(crashed);
        assertEquals(1, OffroadGame.crashCount);
        assertTrue(PlayerCar.respawning);
        assertEquals(0, PlayerCar.thrust);
        // Twenty ticks later the respawn is over, and the race is still running.
        Play.tick(20);
        assertFalse(PlayerCar.respawning);
        assertEquals(27, OffroadGame.screenState);
    }
}
