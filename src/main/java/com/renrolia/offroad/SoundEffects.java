/*
 * Plays one of six short sound effects by id. Each clip is loaded from its wav resource on first
 * use and kept open for replays; any failure, from no audio line to an id outside the array, is
 * swallowed.
 */
package com.renrolia.offroad;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Sound ids: 1 engine start, 2 fuel can, 3 hit, 4 crash, 5 boost over, 6 throttle released. Each
 * plays res/snd{id}.wav. Where the machine has no audio line nothing plays and the game goes on.
 */
public final class SoundEffects {
    /**
     * Indexed directly by id, so slot 0 stays unused.
     */
    private static final Clip[] clips = new Clip[7];

    public static void play(int id) {
        try {
            if (clips[id] == null) {
                Clip clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(GameRenderer.resourceLoader.readData("snd" + id + ".wav"))));
                clips[id] = clip;
            }

            clips[id].setFramePosition(0);
            clips[id].start();
        } catch (Exception e) {
            // no audio line
        }
    }
}
