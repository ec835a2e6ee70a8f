/*
 * Checks the sizes the renderer reports once its resources are loaded, and that a sprite animation
 * picks its frame by elapsed time. Each test calls GameRenderer.loadResource before the lookups
 * that follow. The animation test tells frames apart only by the colour of one sampled pixel.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.renrolia.arabic.Sprite;

import port.platform.graphics.Image;

class SpriteTest {
    @Test
    void theRendererMeasuresObjectsAndTheDamageStripThroughSprite() {
        GameRenderer.loadResource((byte) 8, (byte) 0);
        GameRenderer.loadResource((byte) 20, (byte) 0);
        // the fuel can, type 45, is frame 18 of the common objects: 16 by 20 from its top left
        assertEquals(16, GameRenderer.getObjectWidth((short) 45));
        assertEquals(20, GameRenderer.getObjectBottom((short) 45));
        GameRenderer.loadResource((byte) 42, (byte) 1);
        GameRenderer.loadResource((byte) 55, (byte) 1);
        GameRenderer.initHudLayout();
        assertEquals(40, GameRenderer.hudBarWidth);
        assertEquals(12, GameRenderer.hudBarHeight);
    }

    @Test
    void anAnimationShowsTheKeyframeItsTimeFallsIn() {
        Sprite countdown = new Sprite("321go.kma", "321go.png");
        Image screen = Image.create(100, 100);
        int[] pixel = new int[1];
        int[] seen = new int[4];
        // The screen is never cleared between draws, so each entry records what the latest frame
        // left on that pixel; 1500 and 1999 must share a keyframe, while 500 and 9000 fall in
        // other keyframes.
        long[] times = {500, 1500, 1999, 9000};
        for (int i = 0; i < times.length; ++i) {
            countdown.drawAnimation(screen.getGraphics(), 0, times[i], 32, 32, false);
            screen.getRGB(pixel, 1, 1, 1);
            seen[i] = pixel[0];
        }

        assertNotEquals(seen[0], seen[1]);
        assertEquals(seen[1], seen[2]);
        assertNotEquals(seen[2], seen[3]);
        assertEquals(-32, countdown.getFrameOffsetY(3));
        assertEquals(64, countdown.getFrameHeight(3));
    }
}
