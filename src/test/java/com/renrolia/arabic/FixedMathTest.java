/*
 * Checks fixed-point sine, cosine and square root, in which 1024 stands for 1.0, over whole-degree
 * angles in every quadrant, including negative angles and angles past 360.
 */
package com.renrolia.arabic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class FixedMathTest {
    @Test
    void sineAndCosineCoverEveryQuadrantAndAnyWholeAngle() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(512, FixedMath.sin(30));
        assertEquals(1024, FixedMath.sin(90));
        assertEquals(512, FixedMath.sin(150));
        assertEquals(-512, FixedMath.sin(210));
        assertEquals(-1024, FixedMath.sin(270));
        assertEquals(-512, FixedMath.sin(-30));
        assertEquals(512, FixedMath.sin(390));
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(-724, FixedMath.cos(-135));
        assertEquals(-1024, FixedMath.cos(180));
        assertEquals(0, FixedMath.cos(-90));
    }

    @Test
    void squareRootKeepsTenFractionalBits() {
        // 4096 stands for 4.0, so its root 2.0 comes back as 2048.
        assertEquals(2048, FixedMath.sqrt(4096));
        assertEquals(0, FixedMath.sqrt(0));
        // just above 256.0, where the scaled value is one short of a perfect square
        assertEquals(16384, assertTimeoutPreemptively(Duration.ofSeconds(1), () -> FixedMath.sqrt(262145)));
    }
}
