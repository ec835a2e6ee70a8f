/*
 * Checks race rules directly, without driving a race: the record lookup, point in rectangle,
 * segment crossing, clock text, in-race position with split, and the final ranking.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class RaceRulesTest {
    @Test
    void findShortIndexGivesTheFirstRecordAtOrPastAValueAndStaysInside() {
        // Three records of three shorts, keyed on the middle one: keys 10, 20 and 30 sit at
        // indices 1, 4 and 7. The result is a record start, 0, 3 or 6, and it stays at 6 for
        // values past the last key.
        short[] records = {7, 10, 5, 8, 20, 8, 9, 30, 9};
        assertEquals(0, OffroadGame.findShortIndex(records, 1, 3, -99));
        assertEquals(0, OffroadGame.findShortIndex(records, 1, 3, 10));
        assertEquals(3, OffroadGame.findShortIndex(records, 1, 3, 11));
        assertEquals(6, OffroadGame.findShortIndex(records, 1, 3, 30));
        assertEquals(6, OffroadGame.findShortIndex(records, 1, 3, 99));
        assertTrue(OffroadGame.pointInRect(10, 20, 10, 20, 5, 5));
        assertFalse(OffroadGame.pointInRect(15, 20, 10, 20, 5, 5));
    }

    /**
     * Calls the private segmentsIntersect by reflection, with every coordinate shifted left 10
     * into fixed point.
     */
    private static boolean crosses(int... ends) throws Exception {
        Method method = PlayerCar.class.getDeclaredMethod("segmentsIntersect", int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        method.setAccessible(true);
        Object[] fixed = new Object[8];
        for (int i = 0; i < 8; ++i) {
            fixed[i] = ends[i] << 10;
        }
        return (Boolean) method.invoke(null, fixed);
    }

    @Test
    void segmentsCrossOnlyWhereBothReach() throws Exception {
        assertTrue(crosses(0, 0, 10, 10, 0, 10, 10, 0));
        assertTrue(crosses(5, -5, 5, 5, 0, 0, 10, 0));
        assertTrue(crosses(0, 5, 10, 5, 5, 0, 5, 10));
        assertFalse(crosses(0, 0, 10, 10, 20, 0, 30, -10));
        assertFalse(crosses(0, 0, 10, 0, 0, 5, 10, 5));
        assertFalse(crosses(5, 6, 5, 10, 0, 0, 10, 0));
    }

    @Test
    void theClockCountsTicksAndShowsTheCountdownNegative() {
        // At 20 ticks a second, -60 is a three-second countdown, and 1234 ticks are 61.7 seconds,
        // shown as 01:01:70.
        assertEquals("-00:03:00", GameRenderer.formatTime(-60));
        assertEquals("01:01:70", GameRenderer.formatTime(1234));
    }

    @Test
    void theRankAtACheckpointCountsTheRivalsAheadAndTheSplitFollowsTheFastest() {
        OffroadGame.rivalPace = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90};
        // Rival times here are pace × 2, so 20, 40 and 60 beat 70 and the player is fourth, 50
        // behind the fastest; at 15 nobody is ahead, and the split is −5.
        OffroadGame.updateRacePosition(70, 2);
        assertEquals(4, OffroadGame.racePosition);
        assertEquals(50, PlayerCar.splitTime);
        OffroadGame.updateRacePosition(15, 2);
        assertEquals(1, OffroadGame.racePosition);
        assertEquals(-5, PlayerCar.splitTime);
    }

    @Test
    void resultsSortTheTenRacersByTimeAndPutAPlayerOutLast() {
        GameRenderer.checkpointLines = new short[16];
        OffroadGame.rivalPace = new int[]{90, 80, 70, 60, 50, 40, 30, 20, 10};
        OffroadGame.raceTicks = 100;
        OffroadGame.rankRace(false);
        // Rival times come out as pace × 3, from 30 for rival 9 up to 270 for rival 1, so the
        // player's 100 is fourth. With the flag set the player drops to last at 271, one more than
        // the slowest.
        assertArrayEquals(new int[]{9, 30}, OffroadGame.rankTable[0]);
        assertArrayEquals(new int[]{0, 100}, OffroadGame.rankTable[3]);
        assertArrayEquals(new int[]{1, 270}, OffroadGame.rankTable[9]);
        OffroadGame.rankRace(true);
        assertArrayEquals(new int[]{1, 270}, OffroadGame.rankTable[8]);
        assertArrayEquals(new int[]{0, 271}, OffroadGame.rankTable[9]);
    }
}
