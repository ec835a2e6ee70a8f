package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RaceTest {
    @Test
    void aSingleRaceOnEachTrackIsDrivenToTheFinish() {
        Play.toMainMenu(false, false);
        for (int track = 0; track < 6; ++track) {
            Play.toRace(1, track);
            Play.drive(1000);
            System.out.println("track " + track + " state " + OffroadGame.screenState + " time " + OffroadGame.lapScore + " cp " + PlayerCar.checkpointIndex + " y " + (PlayerCar.worldY >> 10) + " x " + (PlayerCar.worldX >> 10) + " tier " + OffroadGame.rankTier + " fuel " + PlayerCar.fuel);
            assertEquals(13, OffroadGame.screenState);
            Play.key(port.platform.Canvas.KEY_FIRE);
            Play.key(port.platform.Canvas.KEY_FIRE);
            assertEquals(1, OffroadGame.screenState);
            Play.key(port.platform.Canvas.KEY_DOWN);
            Play.key(port.platform.Canvas.KEY_FIRE);
        }
    }
}
