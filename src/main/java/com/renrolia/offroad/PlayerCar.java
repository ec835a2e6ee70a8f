/*
 * Simulates the player's car on an isometric track: steering, throttle, fixed-point movement,
 * collisions with track objects and wall outlines, checkpoint and barrier crossings, fuel, damage,
 * respawning and the follow camera. It also draws the car, its dust effects, tyre trails and race
 * messages. Nearly all state is static, so the constructor resets it; an instance holds only the
 * segment history, the smoothed camera offset and a few scratch values. Each update() either holds
 * the car during the respawn blink, reacts to hit flags left by the previous update's object scan,
 * or runs a normal driving step or the current collision state. It then moves worldX and worldY by
 * the projected velocity, rebuilds the probe corners and moves the camera and tile cache. render()
 * reads this state and the effect and trail ring buffers, and counts down its own frame and
 * message timers.
 */
package com.renrolia.offroad;

import port.platform.graphics.Graphics;
import com.renrolia.arabic.BitmapFont;
import com.renrolia.arabic.FixedMath;
import com.renrolia.arabic.IntHistory;
import com.renrolia.arabic.RandomUtil;
import com.renrolia.arabic.ScreenSize;

public final class PlayerCar {
    public static GameRenderer track;
    /**
     * stage is 0 after the constructor and 1 after any respawn; update() runs the crash response
     * for corners A and B together only when it is not negative, and emits skid dust only when it
     * is above 0.
     */
    public static int stage;
    /**
     * frameTime stamp set when a boost or a crash starts; a boost ends 1000 frameTime units later,
     * and render() times the boost frames from it.
     */
    public static long spawnTime;
    /**
     * worldX and worldY are the car centre in 1/1024 pixel units (pixel << 10). update() keeps
     * heading in degrees from 0 to 359, moving it in 15-degree steering steps and 25-degree spin
     * steps. thrust is the scalar speed, and velocityX/Y are the per-update motion in the same
     * 1/1024 pixel units, before projection.
     */
    public static int worldX, worldY, heading, prevHeading, thrust, turnCount, blendX, blendY, velocityX, velocityY;
    /**
     * dirX/dirY are the heading's cos and sin on the 1024 scale; unitX/unitY are the current
     * velocity divided by its vectorLength.
     */
    public static int dirX, dirY, unitX, unitY;
    /**
     * Grip weights: facingWeight pulls the new direction toward the heading and motionWeight keeps
     * the existing motion; each turn reloads both from per-track tables.
     */
    public static int facingWeight, motionWeight;
    /**
     * state 4 is normal driving, 0 a short bounce, 1 and 2 spins (heading -25 and +25 per update)
     * and 3 a crash that ends in a respawn; any state other than 4 lasts until raceTicks passes
     * stateTimeout.
     */
    public static int facingRate, motionRate, state;
    public static boolean turningLeft = false, turningRight = false;
    /**
     * Set by the constructor to 2 and 10 times halfLength (40 and 200 pixels); they place camLowY
     * behind and camHighY ahead of centerY.
     */
    public static int camMarginFwd, camMarginBack;
    /**
     * While coasting is true each normal update lowers thrust; applyThrottle clears it so thrust
     * grows instead.
     */
    public static boolean coasting;
    /**
     * boostTimer is 1 while a boost runs; steering, throttle and the object scan are skipped until
     * it returns to 0.
     */
    public static byte boostTimer;
    /**
     * offTrack marks that all four corners have left every track segment; if it is still set when
     * raceTicks passes nextCheckTime, the car respawns.
     */
    public static boolean respawning, offTrack, effectsDisabled, ready, emittingSkid;
    /**
     * nextCheckTime serves two deadlines: the end of the respawn blink and the off-track grace
     * period. segmentIndex and lastHeading are the last segment under a corner and the heading
     * held there, which respawn() reuses. frameCounter cycles 0 to 9 once per render().
     */
    public static int stateTimeout, segmentIndex, lastHeading, nextCheckTime, frameCounter;
    public static boolean raceFinished = false;
    /**
     * Offset into GameRenderer.checkpointLines of the next line to cross. Each line is four shorts
     * x1, y1, x2, y2, so 4 is the second line and checkpointIndex / 4 is its number.
     */
    public static short checkpointIndex = 4;
    /**
     * Probe results for the seven points A, B, C, D, centre, left and right. The scan in a normal
     * update sets them, and the next update() reacts to them and clears them, so a contact is
     * handled one update after it is found.
     */
    private static boolean hitCornerB = false, hitCornerC = false, hitCornerA = false, hitCornerD = false, hitCenter = false,
                    hitLeftSide = false, hitRightSide = false, hitCheckpoint = false, idleFlag = false, hitWall = false, pendingReset = false;
    /**
     * Segment offsets the car has passed, pushed each time a corner moves onto a different
     * segment; respawn() reads it from get(0) upward to find a free place.
     */
    public IntHistory segmentHistory;
    /**
     * Projected corner positions in screen pixels, rebuilt by computeWorldCorners from
     * worldX/worldY and the offsets below.
     */
    public static int cornerAX, cornerAY, cornerBX, cornerBY, cornerCX, cornerCY, cornerDX, cornerDY;
    /**
     * Corner offsets from the centre before projection, rotated by heading in
     * computeCornerOffsets.
     */
    private static int cornerOffAX, cornerOffAY, cornerOffBX, cornerOffBY, cornerOffCX, cornerOffCY, cornerOffDX, cornerOffDY;
    /**
     * Centre and side probe points in pixels; the side points lie halfWidth left and right of the
     * centre on the screen x axis and do not rotate with the car.
     */
    private static int centerX, centerY, leftX, leftY, rightX, rightY;
    /**
     * Type and record offset of the object that stopped the last scan; the next update() uses them
     * to choose boost, fuel or crash handling and to remove a fuel pickup.
     */
    private static short objectType;
    private static int objectIndex;
    int collisionPass;
    int nudgeX, nudgeY;
    /**
     * Entry 1, 100, is the thrust change per update: added while the throttle is held, subtracted
     * while coasting.
     */
    public static int[] accelValues = {0, 100, 24};
    /**
     * Thrust lost on each 15-degree steering step.
     */
    public static short brakeStep = 128;
    public static int heavyThreshold = 8000; // Heavy collision speed threshold

    public static int mediumThreshold = 4000; // Medium collision speed threshold
    public static int jumpForce = 20;     // Rebound factor on side collisions
    /**
     * motionFloor and facingCap bound how far motionWeight falls and facingWeight rises after a
     * turn.
     */
    public static int accelStep = 100, motionFloor = 300, facingCap = 700;
    /**
     * Half the car's width and length in pixels, used for corner offsets, side probes, camera
     * margins and the respawn clearance box.
     */
    public static byte halfWidth = 10, halfLength = 20;
    /**
     * Thrust cap per vehicle, indexed by OffroadGame.selectedVehicle.
     */
    public static  int[] maxSpeedTable = new int[]{9216, 10240, 8704};
    /**
     * Damage limit per vehicle; carBroken is set once any single damage counter passes its entry.
     */
    public static final int[] damageLimits;
    static {
		damageLimits = new int[]{120, 100, 140};
	}
    public static boolean carBroken;
    public static short aimX;
    public static short aimY;
    /**
     * Fuel units from 0 to 1200, where 1200 is a full tank and GameRenderer.fuelPercent is fuel *
     * 100 / 1200.
     */
    public static int fuel;
    
    /**
     * splitTime is shown in the checkpoint message, carSprite selects the car's sprite sheet,
     * turnPhase counts 0, 1, 2 so a steering step happens every third update, and damageA to
     * damageC are the three damage counters.
     */
    public static int splitTime, carSprite, turnPhase, damageA, damageB, damageC;
    /**
     * Countdowns in rendered frames for the checkpoint message (60) and the barrier sign (40).
     */
    private static short messageTimer, barrierSignTimer;
    /**
     * Offset of the barrier record whose sign is being shown.
     */
    private static int barrierIndex = 0;

    // Short-lived sprite effects (type, position, start time) in a ring buffer
    private static int[] effectTypes, effectPositions;
    /**
     * effectPositions holds x, y pairs, so slot i uses indices 2i and 2i+1; a time of -1 marks a
     * slot not yet written.
     */
    private static long[] effectTimes;
    private static int effectCursor;
    private static int[] auxTypes, auxValues;
    private static long[] auxTimes;
    private static int auxCursor = 0;

    // Tyre trails as ring buffers of line segments
    private static int[] trailA, trailB;
    /**
     * Start and end are int offsets into the 80-int rings and stay multiples of 4. Each entry is
     * four ints, the x and y of corner C and then of corner D, each shifted by tileSize.
     */
    private static int trailStartA, trailEndA, trailStartB, trailEndB;
    /**
     * A wrap marker of -1 makes render() draw a ring as one run from start to end; any other value
     * splits it into two runs at that offset.
     */
    private static int trailWrapA = -1, trailWrapB = -1;
    /**
     * skidding is true while consecutive updates add trail points; an update without a skid sets
     * it false, so the next skid starts a new trail.
     */
    private static boolean enabledFlag = true, disabledFlag = false, skidding = false;
    /**
     * Velocity given to the car for the length of a collision state.
     */
    private static int bumpX, bumpY;

    /**
     * camLowY and camHighY form a band around centerY that sets scrollDown with hysteresis; see
     * the end of update().
     */
    public static int camLowY, camHighY;
    public static boolean scrollDown = false;
     
    /**
     * Camera look-ahead offset in pixels, moved toward aimX/aimY by at most
     * GameRenderer.scaledUnit per updateCamera call.
     */
    long smoothY;
    long smoothX;
    /**
     * Loads the selected track's grip weights, which update() then relaxes toward facingCap and
     * motionFloor; the heading changes only while thrust is above 0.
     */
    public static void beginTurnRight() {
        facingWeight = OffroadGame.turnFacingWeight[OffroadGame.selectedTrack];
        motionWeight = OffroadGame.turnMotionWeight[OffroadGame.selectedTrack];
        turningRight = true;
    }

	/**
	 * Stores the value unchanged; heading / 15 picks one of 24 sprite frames, so values from 0 to
	 * 359 keep it in range.
	 */
	public static void setHeading(int heading) {
        PlayerCar.heading = heading;
    }

    /**
     * Rotates the point (x, y) by angle as x*cos - y*sin. The >> 10 treats the
     * table values as scaled by 1024.
     */
    private static int rotateX(int x, int y, int angle) {
        return (x * FixedMath.cos(angle) - y * FixedMath.sin(angle)) >> 10;
    }
    /**
     * Maps -4, an end index of 0 stepped back one entry, to the last entry of the ring: 76 for 80
     * ints. Other values pass through unchanged.
     */
    private static int wrapIndex(int i, int[] ring) {
        if (i == -4) {
            return ring.length - 4;
        }
        return i;
    }

	/**
	 * Centres the screen on a point given in 1/1024 pixels: x >> 10 is the pixel, less half the
	 * screen. Example: x = 320 << 10 on a 240-pixel wide screen gives cameraX 200.
	 */
	private static void setCameraOffset(int x, int y) {
        GameRenderer.cameraX = (short) ((x >> 10) - ScreenSize.screenWidth / 2);
        GameRenderer.cameraY = (short) ((y >> 10) - ScreenSize.screenHeight / 2);
    }

    /**
     * The box is x, y, width, height in pixels. All flags are cleared first and only hitCornerA is
     * assigned here, so it alone carries the result.
     */
    private static void checkTrackCollision(int x, int y, int width, int height) {
        // Clearing first means a pass with no overlap leaves every flag false, which respawn()
        // reads as a free place.
        clearHitFlags();
        int i = GameRenderer.visibleStart;
        computeWorldCorners();
        // Steps recordStride shorts per record over the visible range and stops at the first
        // overlap.
        while (i <= GameRenderer.visibleEnd && !(hitCornerB || hitCornerA || hitCornerC || hitCornerD || hitCenter || hitLeftSide || hitRightSide)) {
            objectType = GameRenderer.objectPositions[i];
            objectIndex = i;
            if (isCollidable(objectType)) {
                short wx = GameRenderer.objectPositions[GameRenderer.xOffset + i];
                short wy = GameRenderer.objectPositions[GameRenderer.yOffset + i];
                // Skips records whose y lies outside the cached band, widened by cullMargin on
                // both sides.
                if (!(wy <= GameRenderer.cameraY - GameRenderer.cullMargin || wy >= GameRenderer.cameraY + GameRenderer.cacheHeight + GameRenderer.cullMargin)) {
                    hitCornerA = GameRenderer.rectsOverlap(x, y, width, height, wx, wy,
                            GameRenderer.getObjectWidth(GameRenderer.objectPositions[i]), GameRenderer.getObjectBottom(GameRenderer.objectPositions[i]));
                }
            }
            i += GameRenderer.recordStride;
        }
    }

    /**
     * Writes the slot at effectCursor and advances it modulo 15, so the sixteenth effect
     * overwrites the first; nothing is stored while effectsDisabled is set.
     */
    private static void addEffect(int type, int x, int y, long time) {
        if (!effectsDisabled) {
            effectTypes[effectCursor] = type;
            effectPositions[effectCursor * 2] = x;
            effectPositions[effectCursor * 2 + 1] = y;
            effectTimes[effectCursor] = time;
            if (++effectCursor >= 15) {
                effectCursor = 0;
            }
        }
    }

    /**
     * Edges are inclusive: with rx 10 and rw 5, both px 10 and px 15 count as inside.
     */
    private static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
        return (px >= rx && py >= ry && px <= rx + rw && py <= ry + rh);
    }

    /**
     * Resetting turnPhase makes the next turn take its first 15-degree step on its first update.
     */
    public static void stopTurning() {
        turningLeft = false;
        turningRight = false;
        turnPhase = 0;
    }

	/**
	 * Second half of the rotation in rotateX: y*cos + x*sin, scaled back by >> 10.
	 */
	private static int rotateY(int x, int y, int angle) {
        return (y * FixedMath.cos(angle) + x * FixedMath.sin(angle)) >> 10;
    }
    
    /**
     * With the constructor's margins this puts camLowY 40 pixels above and camHighY 200 pixels
     * below centerY, and clears scrollDown.
     */
    private static void resetCameraBounds() {
        camLowY = centerY - camMarginBack;
        camHighY = centerY + camMarginFwd;
        scrollDown = false;
    }
    
    private static void clearHitFlags() {
        hitCornerB = false;
        hitCornerA = false;
        hitCornerC = false;
        hitCornerD = false;
        hitCenter = false;
        hitLeftSide = false;
        hitRightSide = false;
    }

    /**
     * Lowers fuel by one unit, never below 0, and refreshes the gauge: 600 gives 50 percent and
     * 1199 gives 99, because of integer division.
     */
    public static void consumeFuel() {
        if (--fuel < 0) {
            fuel = 0;
        }
        GameRenderer.fuelPercent = fuel * 100 / 1200;
    }

    /**
     * Moves the car to a free place and restarts it from rest in normal driving (state 4), with
     * the respawning blink. update() calls it when a crash ends or when the car stays off the
     * track too long.
     */
    public final void respawn() {
        
        respawning = true;
        state = 4;
        // respawning stays true until raceTicks passes this value. update() then clears it, and
        // render() blinks the car in the meantime.
        nextCheckTime = OffroadGame.raceTicks + 15;
        thrust = 0;
        stage = 1;
        int respawnX, respawnY;
        // The finish line y is in pixels, so it is shifted left by 10 to compare with worldY.
        if (worldY > GameRenderer.getFinishLineY() << 10) {
            // Past the finish line: restart at the first checkpoint
            respawnX = (GameRenderer.checkpointLines[0] + GameRenderer.checkpointLines[2]) / 2;
            respawnY = (GameRenderer.checkpointLines[1] + GameRenderer.checkpointLines[3]) / 2;
            short respawnHeading = GameRenderer.spawnAngles[OffroadGame.selectedTrack];
            worldX = respawnX << 10;
            worldY = respawnY << 10;
            heading = respawnHeading;    
            // The corners must follow the new centre before the camera and later collision checks
            // use them.
            computeWorldCorners();

        } else {
            int j = 0;
            boolean blocked = true;
            
            // Walk back through visited segments until the car fits without touching an obstacle
            while ( blocked ) {
                int s = segmentHistory.get(j);
                short segmentType = GameRenderer.objectData[s];    
                // The segment's centre, its top-left position plus half its type's width and
                // height, becomes the candidate centre.
                worldX = (GameRenderer.objectData[GameRenderer.xOffset + s] + GameRenderer.objectWidths[segmentType] / 2) << 10;
                worldY = (GameRenderer.objectData[s + GameRenderer.yOffset] + GameRenderer.objectHeights[segmentType] / 2) << 10;
                computeWorldCorners();
                
                int[] boundaryBox = new int[4];
                // The clearance box is a square reaching 2 * halfWidth on each side of the centre,
                // inclusive: centre x 500 with halfWidth 10 gives x 480 and width 520 - 480 + 1 =
                // 41.
                boundaryBox[0] = (worldX >> 10) - (halfWidth << 1);
                boundaryBox[1] = (worldY >> 10) - (halfWidth << 1);
                boundaryBox[2] = (worldX >> 10) + (halfWidth << 1);
                boundaryBox[2] -= boundaryBox[0];
                boundaryBox[2]++;
                boundaryBox[3] = (worldY >> 10) + (halfWidth << 1);
                boundaryBox[3] -= boundaryBox[1];
                boundaryBox[3]++;
                checkTrackCollision(boundaryBox[0], boundaryBox[1], boundaryBox[2], boundaryBox[3]);
                
                // checkTrackCollision sets only hitCornerA, so this is its result; a blocked place
                // moves on to the next history entry.
                blocked = (hitCornerB || hitCornerA || hitCornerC || hitCornerD || hitCenter || hitLeftSide || hitRightSide);
                j++;
            } 
            // Uses the heading stored while a corner was last on a segment.
            heading = lastHeading;

        } 
        // The camera band, centred camera and tile cache are all rebuilt for the jump, because
        // updateCamera shifts the cache by only one tile per axis per call.
        resetCameraBounds();
        setCameraOffset(worldX, worldY);
        GameRenderer.refreshCacheOrigin();
        GameRenderer.updateVisibleRange();
    }


    /**
     * The squares are formed in long, so inputs already shifted by 10 bits, as in updateCamera, do
     * not overflow 32 bits; each square is shifted down by 10 before FixedMath.sqrt.
     */
    private static int vectorLength(long dx, long dy) {
        return (int) FixedMath.sqrt((dx * dx >> 10) + (dy * dy >> 10));
    }
    /**
     * Maps a damage counter to an icon level: below 33 is 0, 33 to 66 is 1, 67 and above is 2; for
     * example, 45 gives 1.
     */
    private static int toBand(int p) {
        return (p<33) ? 0 : (p<67) ? 1 : 2;
    }
    /**
     * Resets every static field for a new race, places the car at startX, startY in pixels and
     * allocates the effect and trail buffers. It must run before update() or render(), which use
     * those arrays and segmentHistory.
     */
    public PlayerCar(int startX, int startY, GameRenderer renderer) {
		stage = 0;
		spawnTime = 0L;
		worldX = 0;
		worldY = 0;
		heading = 0;
		prevHeading = 0;
		thrust = 0;
		turnCount = 0;
		blendX = 0;
		blendY = 0;
		velocityX = 0;
		velocityY = 0;
        dirX = 0;
        dirY = 0;
        unitX = 0;
        unitY = 0;
		facingWeight = 0;
		motionWeight = 0;
		facingRate = 0;
		motionRate = 0;
		turningLeft = false;
		turningRight = false;
        coasting = true;
        boostTimer = 0;
        respawning = false;
        offTrack = false;
        effectsDisabled = false;
        ready = false;
        emittingSkid = true;
		state = 0;
		stateTimeout = 0;
		segmentIndex = 0;
        segmentHistory = null;
		lastHeading = 0;
		nextCheckTime = 0;
		frameCounter = 0;
		damageA = 0;
		damageB = 0;
		damageC = 0;
		carBroken = false;
		// A full tank.
		fuel = 1200;
        turnPhase = 0;
        // This replaces the earlier state = 0, so a new car starts in normal driving.
        state = 4;
        bumpX = 0;
        bumpY = 0;
        clearHitFlags();
        // Converts the pixel start position to 1/1024 pixel units.
        worldX = startX<<10;
        worldY = startY<<10;
        setCameraOffset(worldX, worldY);
        track = renderer;
        raceFinished = false;
        // Both grip weights recover by 12 per update after a turn.
        facingRate = 12;
        motionRate = 12;
        effectPositions = new int[30];
        effectTimes = new long[15];
        effectTypes = new int[15];
        auxValues = new int[10];
        auxTypes = new int[10];
        auxTimes = new long[10];
        // Each trail ring holds 20 entries of 4 ints.
        trailA = new int[80];
        trailB = new int[80];
        // A time of -1 marks an empty effect slot, which render() skips.
        for (int i = 0; i < 15; i++) {
            effectTimes[i] = -1L;
            effectTypes[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            auxTypes[i] = 0;
            auxTimes[i] = -1L;
        }
        effectCursor = 0;
        // A new race starts at its second checkpoint line, with no message, sign or trail left.
        checkpointIndex = 4;
        messageTimer = 0;
        barrierSignTimer = 0;
        trailStartA = 0;
        trailEndA = 0;
        ready = true;
        // The offsets come first because computeWorldCorners adds them to the centre.
        computeCornerOffsets();
        computeWorldCorners();
        // With halfLength 20 these are 40 pixels behind and 200 pixels ahead.
        camMarginBack = halfLength * 2;
        camMarginFwd = halfLength * 10;
        resetCameraBounds();
        segmentHistory = new IntHistory();
    }
    /**
     * Draws, in order, the tyre trails, the sheet-3 sprite under the car, the car sprite, the live
     * dust effects and the checkpoint and barrier messages. It also advances frameCounter and the
     * message timers, so those count rendered frames, not updates.
     */
    public static void render(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Each ring is drawn as one run when no wrap marker is set, or as two runs split at the
        // marker; the end passed is end - 4, the newest written entry.
        if (trailWrapA == -1) {
            if (trailEndA != trailStartA) {
                drawTrail(g, wrapIndex(trailStartA, trailA), wrapIndex(trailEndA - 4, trailA));
            }
        } else {
            if (trailWrapA != trailStartA) {
                drawTrail(g, wrapIndex(trailStartA, trailA), wrapIndex(trailWrapA - 4, trailA));
            }
            if (trailEndA != trailWrapA) {
                drawTrail(g, wrapIndex(trailWrapA, trailA), wrapIndex(trailEndA - 4, trailA));
            }
        }
        if (trailWrapB == -1) {
            if (trailEndB != trailStartB) {
                drawTrail(g, wrapIndex(trailStartB, trailB), wrapIndex(trailEndB - 4, trailA));
            }
        } else {
            if (trailWrapB != trailStartB) {
                drawTrail(g, wrapIndex(trailStartB, trailB), wrapIndex(trailWrapB - 4, trailA));
            }
            if (trailEndB != trailWrapB) {
                drawTrail(g, wrapIndex(trailWrapB, trailB), wrapIndex(trailEndB - 4, trailA));
            }
        }
        // While respawning, the car is hidden for frameCounter 0 to 5 and shown for 6 to 9, a
        // blink over every ten rendered frames.
        if (!respawning || frameCounter > 5) {
            // Frame heading / 15 selects one of 24 directions; heading 90 gives frame 6.
            GameRenderer.sheets[3].drawAnimation(g, heading / 15, OffroadGame.frameTime, centerX - GameRenderer.cameraX, centerY - GameRenderer.cameraY, true);
        
        }
        g.setColor(0x0000FF);
        int spriteFrame = 0;
        // Frame choice: 76 while crashed; 2 or 83 during a boost, depending on heading; otherwise
        // a 24-frame direction block starting at 28 for a left turn, 52 for a right turn or 4 for
        // straight ahead, or -1 to hide the car during the blink.
        if (state == 3) {
            spriteFrame = 76;
        } else if (boostTimer > 0) {
            // Headings 46 to 134 give frame 2, and headings below 45 or above 315 give 83; 45 and
            // 135 to 315 leave frame 0.
            if (heading > 45 && heading < 135) {
                spriteFrame = 2;
            } else if (heading < 45 || heading > 315) {
                spriteFrame = 83;
            } 
        } else if (turningLeft) {
            if (respawning && frameCounter <= 5) {
                spriteFrame = -1;
            } else {
                spriteFrame = heading / 15 + 28;
            }
        } else if (turningRight) {
            if (!respawning || frameCounter > 5) {
                spriteFrame = heading / 15 + 52;
            } else {
                spriteFrame = -1;
            }
        }else if (!respawning || frameCounter > 5) {
            spriteFrame = heading / 15 + 4;
        } else {
            spriteFrame = -1;
        }
        // Boost frames are timed from spawnTime, so their animation begins at the boost; the other
        // frames run on the global frameTime.
        if (spriteFrame == 2 || spriteFrame == 83) {
            GameRenderer.sheets[carSprite].drawAnimation(g, spriteFrame, OffroadGame.frameTime - spawnTime, centerX - GameRenderer.cameraX, centerY - GameRenderer.cameraY, false);
        } else if (spriteFrame != -1) {
            GameRenderer.sheets[carSprite].drawAnimation(g, spriteFrame, OffroadGame.frameTime, centerX - GameRenderer.cameraX, centerY - GameRenderer.cameraY, true);
        }
        // Only type-3 dust effects are drawn, for 450 frameTime units after they start, each at
        // its elapsed time.
        for (int i = 0; i < 15; i++) {
            long t = effectTimes[i];
            if (t != -1 && effectTypes[i] == 3 && OffroadGame.frameTime <= t + 450) {
                GameRenderer.sheets[10].drawAnimation(g, effectTypes[i], OffroadGame.frameTime - t, effectPositions[i << 1] - GameRenderer.cameraX, effectPositions[(i << 1) + 1] - GameRenderer.cameraY, false);
            }
        }
        // This is advanced after drawing, so the blink test uses the value from before this frame.
        frameCounter = (frameCounter + 1) % 10;
        // Shows the split time and race position for the 60 frames set when a checkpoint is
        // crossed.
        if (messageTimer > 0) {
            BitmapFont.drawText(g, 1, OffroadGame.texts[68] + " " + GameRenderer.formatTime(splitTime), ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 3, GameRenderer.anchorMiddle, -1);
            BitmapFont.drawText(g, 1, OffroadGame.texts[48] + " " + OffroadGame.racePosition, ScreenSize.screenWidth / 2, GameRenderer.lineHeight + ScreenSize.screenHeight / 3, GameRenderer.anchorMiddle, -1);
            --messageTimer;
        }
        // Draws the sign frame stored as the first value of the crossed barrier record, centred a
        // third of the way down the screen.
        if (barrierSignTimer > 0) {
            GameRenderer.sheets[11].drawAnimation(g, GameRenderer.trackBarriers[barrierIndex], OffroadGame.frameTime, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 3, true);
            --barrierSignTimer;
        }
    }
    /**
     * Draws two polylines from trailA, one through the C points and one through the D points. It
     * joins the entries from startIdx to the one before endIdx, stepping 4 ints around the 80-int
     * ring, and removes the stored tileSize shift together with the camera position.
     */
    private static void drawTrail(Graphics g, int startIdx, int endIdx) {
        int px0 = trailA[startIdx] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int py0 = trailA[startIdx + 1] - (GameRenderer.cameraY + GameRenderer.tileSize);
        int px1 = trailA[startIdx + 2] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int py1 = trailA[startIdx + 3] - (GameRenderer.cameraY + GameRenderer.tileSize);
        g.setColor(0);
        int nx0, ny0, nx1, ny1;
        int cap = 80;
        // The loop stops when k equals endIdx; both are multiples of 4 in the ring, as
        // addTrailPoint and wrapIndex give them.
        for (int k = (startIdx + 4) % cap; k != endIdx; k = (k + 4) % cap) {
            // An entry whose first x is 0 or below, such as the zeros of a fresh array, is
            // skipped, and the lines continue from the last drawn point.
            if (trailA[k] > 0) {
                nx0 = trailA[k] - (GameRenderer.cameraX + GameRenderer.tileSize);
                ny0 = trailA[k + 1] - (GameRenderer.cameraY + GameRenderer.tileSize);
                nx1 = trailA[k + 2] - (GameRenderer.cameraX + GameRenderer.tileSize);
                ny1 = trailA[k + 3] - (GameRenderer.cameraY + GameRenderer.tileSize);
                g.drawLine(px0, py0, nx0, ny0);
                g.drawLine(px1, py1, nx1, ny1);
            } else {
                nx0 = px0;
                ny0 = py0;
                nx1 = px1;
                ny1 = py1;
            }
            px0 = nx0;
            py0 = ny0;
            px1 = nx1;
            py1 = ny1;
        }
    }
    /**
     * One simulation step with three exclusive phases followed by a shared move. While respawning
     * it only follows the camera and holds the car still. If the previous scan left hit flags, it
     * reacts once: a boost, fuel, or a collision state chosen from the corners and thrust.
     * Otherwise it drives normally or plays out the current collision or boost state. Finally the
     * car moves, and the corners, camera band, skid effects and camera follow it.
     */
    public final void update() {
        if (respawning) {
            updateCamera();
            // The blink ends once raceTicks passes the value respawn() set, 15 ticks after the
            // respawn.
            if (nextCheckTime < OffroadGame.raceTicks) {
                respawning = false;
            }
            // Velocity is held at zero on every blink update.
            velocityX = velocityY = 0;
        } else if (hitCornerB || hitCornerC || hitCornerD || hitCornerA || hitCenter || hitLeftSide || hitRightSide) {
            // Object types 15 to 20 start a boost. State stays 4 for a boost or a fuel pickup, so
            // none of the collision sounds below play for them.
            if (objectType >= 15 && objectType <= 20) {
                // boostTimer 1 sends the following updates to the boost branch, which keeps the
                // current velocity until 1000 frameTime units after spawnTime.
                boostTimer = 1;
                spawnTime = OffroadGame.frameTime;
            } else if (objectType == 45) {
                // Fuel pickup: refill and remove it from the track
                fuel += 1200;
                if (fuel > 1200) {
                    fuel = 1200;
                }
                GameRenderer.fuelPercent = fuel * 100 / 1200;
                // A type of -1 takes the record out of later scans, since isCollidable rejects -1.
                GameRenderer.objectPositions[objectIndex] = -1;
                if (OffroadGame.soundEnabled) {
                    SoundEffects.play(2);
                }
            } else if (hitCornerB && hitCornerA) {
                // Both rear probe corners are inside the tile. Above heavyThreshold the car keeps
                // its velocity and enters state 3, which ends in a respawn once 20 raceTicks units
                // pass. Above mediumThreshold it is thrown back and spins (state 2) for 14 units.
                // Otherwise it bounces back (state 0) for 7.
                if (stage >= 0) {
                    // Example: thrust 5000 is above mediumThreshold 4000 but not above
                    // heavyThreshold 8000, so the car spins in state 2 for 14 ticks.
                    if (thrust > heavyThreshold) {
                        OffroadGame.crashCount++;
                        bumpX = velocityX;
                        bumpY = velocityY;
                        state = 3;
                        spawnTime = OffroadGame.frameTime;
                        stateTimeout = OffroadGame.raceTicks + 20;
                        addDamage();
                    } else if (thrust > mediumThreshold) {
                        OffroadGame.hitCount++;
                        bumpX = velocityX * -1;
                        bumpY = (velocityY * -1);
                        thrust = 0;
                        state = 2;
                        stateTimeout = OffroadGame.raceTicks + 14;
                        addDamage();
                    } else {
                        OffroadGame.hitCount++;
                        bumpX = velocityX * -1;
                        bumpY = (velocityY * -1);
                        thrust = 0;
                        state = 0;
                        stateTimeout = OffroadGame.raceTicks + 7;
                        addDamage();
                    }
                }
            } else if (hitCornerB) {
                if (thrust > heavyThreshold) {
                    OffroadGame.crashCount++;
                    bumpX = velocityX;
                    bumpY = velocityY;
                    state = 3;
                    spawnTime = OffroadGame.frameTime;
                    stateTimeout = OffroadGame.raceTicks + 20;
                    addDamage();
                } else if (thrust > mediumThreshold) {
                    OffroadGame.hitCount++;
                    bumpX = velocityX * -1;
                    bumpY = (velocityY * -1);
                    thrust = 0;
                    state = 2;
                    stateTimeout = OffroadGame.raceTicks + 14;
                    addDamage();
                } else {
                    OffroadGame.hitCount++;
                    bumpX = velocityX * -1;
                    bumpY = (velocityY * -1);
                    thrust = 0;
                    state = 0;
                    stateTimeout = OffroadGame.raceTicks + 7;
                    addDamage();
                }
            } else if (hitCornerA) {
                if (thrust > heavyThreshold) {
                    OffroadGame.crashCount++;
                    bumpX = velocityX;
                    bumpY = velocityY;
                    state = 3;
                    spawnTime = OffroadGame.frameTime;
                    stateTimeout = OffroadGame.raceTicks + 20;
                    addDamage();
                } else if (thrust > mediumThreshold) {
                    OffroadGame.hitCount++;
                    bumpX = velocityX * -1;
                    bumpY = (velocityY * -1);
                    thrust = 0;
                    state = 2;
                    stateTimeout = OffroadGame.raceTicks + 14;
                    addDamage();
                } else {
                    OffroadGame.hitCount++;
                    bumpX = velocityX * -1;
                    bumpY = (velocityY * -1);
                    thrust = 0;
                    state = 0;
                    stateTimeout = OffroadGame.raceTicks + 7;
                    addDamage();
                }
            } else if (hitCornerC && hitCornerD) {
                if (thrust > mediumThreshold) {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 1;
                    stateTimeout = OffroadGame.raceTicks + 14;
                    hitCornerC = false;
                    hitCornerD = false;
                } else {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 0;
                    stateTimeout = OffroadGame.raceTicks + 7;
                }
            } else if (hitCornerC) {
                if (thrust > mediumThreshold) {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 1;
                    stateTimeout = OffroadGame.raceTicks + 14;
                } else {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 0;
                    stateTimeout = OffroadGame.raceTicks + 7;
                }
            } else if (hitCornerD) {
                if (thrust > mediumThreshold) {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 2;
                    stateTimeout = OffroadGame.raceTicks + 14;
                } else {
                    bumpX = (dirX * jumpForce);
                    bumpY = (dirY * jumpForce);
                    thrust = 0;
                    state = 0;
                    stateTimeout = OffroadGame.raceTicks + 7;
                }
            }
            // Bounce and spin share sound 3, and a crash plays sound 4.
            if (state == 0) {
                if (OffroadGame.soundEnabled) {
                    SoundEffects.play(3);
                }
            } else if(state == 1 || state == 2){
                if (OffroadGame.soundEnabled) {
                    SoundEffects.play(3);
                }
            } else if(state == 3){
                if (OffroadGame.soundEnabled) {
                    SoundEffects.play(4);
                }
            }
            // Clearing makes the reaction run once; the next scan happens only after state is back
            // to 4 with no boost.
            clearHitFlags();
        } else {
            // The normal driving step runs only in state 4 with no active boost.
            if (state == 4 && boostTimer == 0) {
                // The off-track deadline is checked before the scan, so a respawn here is followed
                // by a scan at the new position.
                if (offTrack && nextCheckTime < OffroadGame.raceTicks) {
                    offTrack = false;
                    respawn();
                }
                clearHitFlags();
                int i = GameRenderer.visibleStart;
                computeWorldCorners();
                // The scan stops at the first record that touches any probe point. All seven flags
                // therefore describe that one object, and objectType and objectIndex are left
                // pointing at it.
                while (i <= GameRenderer.visibleEnd && !(hitCornerB || hitCornerA || hitCornerC || hitCornerD || hitCenter || hitLeftSide || hitRightSide)) {
                    objectType = GameRenderer.objectPositions[i];
                    objectIndex = i;
                    if (isCollidable(objectType)) {
                        short wx = GameRenderer.objectPositions[GameRenderer.xOffset + i];
                        short wy = GameRenderer.objectPositions[GameRenderer.yOffset + i];
                        if (!(wy <= GameRenderer.cameraY - GameRenderer.cullMargin || wy >= GameRenderer.cameraY + GameRenderer.cacheHeight + GameRenderer.cullMargin)) {
                            int boxWidth = GameRenderer.getObjectWidth(GameRenderer.objectPositions[i]);
                            int boxHeight = GameRenderer.getObjectBottom(GameRenderer.objectPositions[i]);
                            hitCornerA = containsPoint(cornerAX, cornerAY, wx, wy, boxWidth, boxHeight);
                            hitCornerC = containsPoint(cornerCX, cornerCY, wx, wy, boxWidth, boxHeight);
                            hitCornerB = containsPoint(cornerBX, cornerBY, wx, wy, boxWidth, boxHeight);
                            hitCornerD = containsPoint(cornerDX, cornerDY, wx, wy, boxWidth, boxHeight);
                            hitCenter = containsPoint(centerX, centerY, wx, wy, boxWidth, boxHeight);
                            hitLeftSide = containsPoint(leftX, leftY, wx, wy, boxWidth, boxHeight);
                            hitRightSide = containsPoint(rightX, rightY, wx, wy, boxWidth, boxHeight);
                        }
                    }
                    i += GameRenderer.recordStride;
                }
                
                // The next checkpoint line counts as crossed when edge A–C, or else edge B–D,
                // intersects it, so either side of the car can cross it.
                short hx1 = GameRenderer.checkpointLines[checkpointIndex];
                short hy1 = GameRenderer.checkpointLines[checkpointIndex + 1];
                short hx2 = GameRenderer.checkpointLines[checkpointIndex + 2];
                short hy2 = GameRenderer.checkpointLines[checkpointIndex + 3];
                hitCheckpoint = segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerCX << 10, cornerCY << 10, hx1 << 10, hy1 << 10, hx2 << 10, hy2 << 10);
                if (hitCheckpoint) {
                    addEffect(9, cornerCX, cornerCY, OffroadGame.frameTime);
                } else {
                    hitCheckpoint = (segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, hx1 << 10, hy1 << 10, hx2 << 10, hy2 << 10));
                    if (hitCheckpoint) {
                        addEffect(9, cornerDX, cornerDY, OffroadGame.frameTime);
                    }
                }
                // messageTimer blocks a second count while the message from the last crossing is
                // showing; updateRacePosition receives the line number, so checkpointIndex 8 gives
                // 2.
                if (hitCheckpoint && messageTimer <= 0) {
                    OffroadGame.updateRacePosition(OffroadGame.raceTicks, checkpointIndex / 4 );
                    if (OffroadGame.racePosition == 1) {
                        GameRenderer.setGraphColor(checkpointIndex / 4, 0xFF00);
                    } else {
                        GameRenderer.setGraphColor(checkpointIndex / 4, 0xFF0000);
                    }
                    // On the last line raceFinished is set and checkpointIndex is not advanced.
                    if (checkpointIndex == GameRenderer.checkpointLines.length - 4) {
                        raceFinished = true;
                    } else {
                        checkpointIndex += 4; // Advance to next checkpoint
                        messageTimer = 60;
                    }
                }
                // A barrier line crossed by a side edge shows its direction sign for 40 frames.
                for (int b = 0; b < GameRenderer.trackBarriers.length; b += 5) {
                    // Each barrier record is five ints: the sign frame, then x1, y1, x2, y2. Only
                    // edge A–C is tested, and the last crossed record in this loop wins.
                    if (segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerCX << 10, cornerCY << 10, GameRenderer.trackBarriers[b + 1] << 10,
                            GameRenderer.trackBarriers[b + 2] << 10, GameRenderer.trackBarriers[b + 3] << 10, GameRenderer.trackBarriers[b + 4] << 10)) {
                        barrierIndex = b;
                        barrierSignTimer = 40;
                    }
                }
                // Find the track segments under the car's corners
                int cornersOff = 0;
                int[] cornerSegments    = new int[4];
                
                collisionPass = 1;
                
                // Corners are looked up in the order A, B, D, C; every change of segment along
                // this order is pushed to the history, and the last corner with a segment sets
                // segmentIndex.
                cornerSegments[0] = findSegmentNear(cornerAX, cornerAY);
                cornerSegments[1] = findSegmentNear(cornerBX, cornerBY);
                cornerSegments[2] = findSegmentNear(cornerDX, cornerDY);
                cornerSegments[3] = findSegmentNear(cornerCX, cornerCY);
                for (int j = 0; j < cornerSegments.length; j++) {
                    if (cornerSegments[j] != -1) {
                        if (cornerSegments[j] != segmentIndex) {
                            segmentIndex = cornerSegments[j];
                            segmentHistory.push(cornerSegments[j]);
                        }
                        lastHeading = heading;
                    }
                }
                collisionPass = 4;
                hitWall = false;
                // Each segment type's bump, wall and ground outlines are polylines of x, y pairs
                // relative to the segment's top-left, and each consecutive pair of points is
                // tested against the car's edges. Once hitWall is true every remaining test is
                // skipped.
                for (int j = 0; j < cornerSegments.length; j++) {
                    if (cornerSegments[j] != -1) {
                        short segmentType = GameRenderer.objectData[cornerSegments[j]];
                        short wx1 = GameRenderer.objectData[cornerSegments[j] + GameRenderer.xOffset];
                        short wy1 = GameRenderer.objectData[cornerSegments[j] + GameRenderer.yOffset];

                        for (int k = 0; k < OffroadGame.bumpShapes[segmentType].length - 2 && !hitWall; k += 2) {
                            hitWall = checkWallHit(OffroadGame.bumpShapes[segmentType][k] + wx1, OffroadGame.bumpShapes[segmentType][k + 1] + wy1,
                                    OffroadGame.bumpShapes[segmentType][k + 2] + wx1, OffroadGame.bumpShapes[segmentType][k + 3] + wy1);
                        }
                        for (int k = 0; k < OffroadGame.wallShapes[segmentType].length - 2 && !hitWall; k += 2) {
                            hitWall = checkWallHit(OffroadGame.wallShapes[segmentType][k] + wx1, OffroadGame.wallShapes[segmentType][k + 1] + wy1,
                                    OffroadGame.wallShapes[segmentType][k + 2] + wx1, OffroadGame.wallShapes[segmentType][k + 3] + wy1);
                        }
                        for (int k = 0; k < OffroadGame.groundShapes[segmentType].length - 2 && !hitWall; k += 2) {
                            hitWall = checkWallHit(OffroadGame.groundShapes[segmentType][k] + wx1, OffroadGame.groundShapes[segmentType][k + 1] + wy1,
                                    OffroadGame.groundShapes[segmentType][k + 2] + wx1, OffroadGame.groundShapes[segmentType][k + 3] + wy1);
                        }
                    } else {
                        cornersOff++;
                    }
                }
                // With all four corners off, the 20-tick grace period starts once and offTrack is
                // set; any corner back on a segment clears offTrack. Example: all corners off at
                // raceTicks 100 sets nextCheckTime 120, and a normal update at 121 still off the
                // track respawns.
                if (cornersOff != cornerSegments.length || offTrack) {
                    if (cornersOff < cornerSegments.length) {
                        offTrack = false;
                    }
                } else {
                    nextCheckTime = OffroadGame.raceTicks + 20;
                    offTrack = true;
                }
                // Steering needs thrust above 0. A 15-degree step happens when turnPhase is 0, and
                // turnPhase counts 0, 1, 2, so a held turn steps once every three updates; each
                // step costs brakeStep (128) thrust, never below 0.
                if (turningLeft && thrust > 0) {
                    if (turnPhase == 0) {
                        prevHeading = heading;
                        // Wraps below zero: a left step from heading 0 gives 345.
                        if ((heading -= 15)  < 0) {
                            heading += 360;
                        }
                        if ((thrust -= brakeStep) < 0) {
                            thrust = 0;
                        }
                        turnCount++;
                    }
                    if (++turnPhase > 2) {
                        turnPhase = 0;
                    }
                } else if (turningRight && thrust > 0) {
                    if (turnPhase == 0) {
                    
                        prevHeading = heading;
                        // The modulo wraps a right step from heading 345 to 0.
                        heading += 15;
                        heading = heading % 360;
                        if ((thrust -= brakeStep) < 0) {
                            thrust = 0;
                        }
                        turnCount++;
                    } else {
                        turnCount = 0;
                    }
                    if (++turnPhase > 2) {
                        turnPhase = 0;
                    }
                }
                // FixedMath values are on the 1024 scale, so heading 0 gives dirX 1024 and dirY 0.
                dirX = FixedMath.cos(heading);
                dirY = FixedMath.sin(heading);
                // A zero length keeps the raw velocity as the unit vector instead of dividing by
                // zero.
                int motionLength = vectorLength(velocityX, velocityY);
                if (motionLength > 0) {
                    unitX = (velocityX << 10) / motionLength;
                    unitY = (velocityY << 10) / motionLength;
                } else {
                    unitX = velocityX;
                    unitY = velocityY;
                }
                // The new direction blends facing (weighted by facingWeight) with current motion
                // (weighted by motionWeight). A wall contact halves the facing part, so the car
                // follows its existing motion more.
                if (hitWall) {
                    dirX /= 2;
                    dirY /= 2;
                }
                // Blend facing direction with current motion (grip vs. drift)
                blendX = (facingWeight * dirX + motionWeight * unitX) >> 10;
                blendY = (facingWeight * dirY + motionWeight * unitY) >> 10;
                // A turn loads both weights from the per-track tables. Afterwards motionWeight falls
                // by motionRate (12) until it is motionFloor (300) or below, and facingWeight rises by
                // facingRate (12) until it reaches facingCap (700), e.g. from 400 in 25 updates. This
                // is how grip returns gradually.
                if (motionWeight > motionFloor) {
                    motionWeight -= motionRate;
                }
                // emittingSkid is true only while facingWeight is still rising, and it gates the skid
                // effect at the end of update().
                if (facingWeight < facingCap) {
                    facingWeight += facingRate;
                    emittingSkid = true;
                } else {
                    emittingSkid = false;
                }
                // The blend is rescaled by its length so that thrust alone sets the speed; a zero
                // length gives a zero direction.
                int len = vectorLength(blendX, blendY);
                if (len > 0) {
                    blendX = (blendX << 10) / len;
                    blendY = (blendY << 10) / len;
                } else {
                    blendX = len;
                    blendY = len;
                }
                // Throttle adds accelValues[1] (100) per update up to the vehicle's cap, so
                // vehicle 1 goes from 0 to 10240 in 103 updates; coasting takes 100 away, down to
                // 0. Sound 1 plays when the throttle is applied from a standstill.
                if (coasting) {
                    thrust -= accelValues[1];
                    if (thrust < 0) {
                        thrust = 0;
                    }
                } else {
                    if (OffroadGame.soundEnabled) {
                        if (thrust == 0){
                            SoundEffects.play(1);
                        }
                    }
                    thrust += accelValues[1];
                    if (thrust > maxSpeedTable[OffroadGame.selectedVehicle]) {
                        thrust = maxSpeedTable[OffroadGame.selectedVehicle];
                    }
                }
                // Speed is thrust applied to the rescaled direction, in 1/1024 pixel units per
                // update.
                velocityX = (blendX * thrust) >> 10;
                velocityY = (blendY * thrust) >> 10;
            } else {
                // Collision and boost playback: states 0 to 2 move by bumpX/Y, halved while
                // spinning; state 3 keeps the velocity it had at the crash; a boost keeps the
                // velocity it started with until it expires.
                if (state == 0) {
                    velocityX = bumpX;
                    velocityY = bumpY;
                } else if (state == 1) {
                    velocityX = bumpX / 2;
                    velocityY = bumpY / 2;
                    heading -= 25;
                    if (heading < 0) {
                        heading += 360;
                    }
                    // Dust at corner D, with a random offset from randomBelow(10) on each axis.
                    addEffect(3, cornerDX + OffroadGame.randomBelow(10), cornerDY + OffroadGame.randomBelow(10), OffroadGame.frameTime);
                } else if (state == 2) {
					velocityX = bumpX / 2;
                    velocityY = bumpY / 2;
                    heading = (heading + 25);
                    heading %= 360;
                    addEffect(3, cornerCX + OffroadGame.randomBelow(10), cornerCY + OffroadGame.randomBelow(10), OffroadGame.frameTime);
                } else if (state == 3) {
                    addEffect(3, cornerAX + OffroadGame.randomBelow(10), cornerAY + OffroadGame.randomBelow(10), OffroadGame.frameTime);
                } else if (boostTimer > 0 && spawnTime + 1000L <= OffroadGame.frameTime) {
                    boostTimer = 0;
                    if (OffroadGame.soundEnabled) {
                        SoundEffects.play(5);
                    }
                }
                // Any collision state ends once raceTicks passes stateTimeout, and a crash calls
                // respawn() first.
                if (stateTimeout < OffroadGame.raceTicks) {
                    if (state == 3) {
                        respawn();
                    }
                    state = 4;
                }
            }
        }

        // Project the velocity onto the isometric screen axes
        nudgeX = projectX(velocityX * -1, velocityY * -1);
        nudgeY = projectY(velocityX * -1, velocityY * -1);
        nudgeY *= 2;
        // Once facingWeight is above 250, and with no collision timeout pending, the nudge keeps
        // its length but takes a fixed screen angle per heading. Only multiples of 15 match a
        // case; any other heading, such as one left by a 25-degree spin, keeps angleOffset 0.
        if (facingWeight > 250 && stateTimeout < OffroadGame.raceTicks) {
            int nudgeLength = vectorLength(nudgeX, nudgeY);
            int angleOffset = 0;
            switch (heading) {
                case 0:
                    angleOffset = 26;
                    break;
                case 15:
                    angleOffset = 40;
                    break;
                case 30:
                    angleOffset = 62;
                    break;
                case 45:
                    angleOffset = 90;
                    break;
                case 60:
                    angleOffset = 119;
                    break;
                case 75:
                    angleOffset = 140;
                    break;
                case 90:
                    angleOffset = 154;
                    break;
                case 105:
                    angleOffset = 164;
                    break;
                case 120:
                    angleOffset = 173;
                    break;
                case 135:
                    angleOffset = 180;
                    break;
                case 150:
                    angleOffset = 188;
                    break;
                case 165:
                    angleOffset = 196;
                    break;
                case 180:
                    angleOffset = 206;
                    break;
                case 195:
                    angleOffset = 220;
                    break;
                case 210:
                    angleOffset = 241;
                    break;
                case 225:
                    angleOffset = 270;
                    break;
                case 240:
                    angleOffset = 298;
                    break;
                case 255:
                    angleOffset = 319;
                    break;
                case 270:
                    angleOffset = 334;
                    break;
                case 285:
                    angleOffset = 344;
                    break;
                case 300:
                    angleOffset = 352;
                    break;
                case 315:
                    angleOffset = 0;
                    break;
                case 330:
                    angleOffset = 7;
                    break;
                case 345:
                    angleOffset = 15;
                    break;
            }
            // The snapped nudge keeps the projected length but points in the table's direction,
            // again negated.
            int correctionX = (FixedMath.cos(angleOffset) * nudgeLength) >> 10;
            int correctionY = (FixedMath.sin(angleOffset) * nudgeLength) >> 10;
            nudgeX = correctionX * -1;
            nudgeY = correctionY * -1;



        }
        // The move is in 1/1024 pixel units, so a nudge of 10240 moves the centre by 10 pixels.
        worldX += nudgeX;worldY += nudgeY;
        // The offsets must follow the new heading before the corners are placed.
        computeCornerOffsets();
        int oldCy = centerY;
        computeWorldCorners();
        // Hysteresis for scrollDown: moving down drags camLowY to 40 pixels above the centre, and
        // moving up drags camHighY to 200 below it. After moving up to y 1000, camHighY is 1200,
        // and scrollDown turns true once the centre passes 1200 going down.
        int deltaY = oldCy - centerY;
        if (deltaY < 0) {
            camLowY = centerY - camMarginBack;
        } else if (deltaY > 0) {
            camHighY = centerY + camMarginFwd;
        }
        if (centerY < camLowY) {
            scrollDown = false;
        } else if (centerY > camHighY) {
            scrollDown = true;
        }
        // Skid dust appears near the front midpoint between corners C and D. This happens only
        // while facingWeight is still rising after a turn and stage is above 0.
        if (emittingSkid && (turningLeft || turningRight) && stage > 0) {
            // randomBelow(15) spreads each puff on both axes around the C–D midpoint.
            addEffect(3, ((cornerDX + cornerCX) >> 1) + OffroadGame.randomBelow(15), ((cornerDY + cornerCY) >> 1) + OffroadGame.randomBelow(15), OffroadGame.frameTime);
            addTrailPoint();
        } else {
            // Ending the skid makes the next addTrailPoint start a new trail array.
            skidding = false;
        }
        updateCamera();
    }
    
    /**
     * Adds the tyre points C and D to trail A, shifted by one tile like every point drawTrail
     * reads. A new skid starts a new trail. When the ring is full the oldest entry goes, so start
     * and end never meet.
     */
    private static void addTrailPoint() {
        if (!skidding) {
            skidding = true;
            trailA = new int[80];
            trailStartA = 0;
            trailEndA = 0;
        }
        // drawTrail subtracts the same tileSize shift and skips entries whose x is 0 or below.
        trailA[trailEndA] = cornerCX + GameRenderer.tileSize;
        trailA[trailEndA + 1] = cornerCY + GameRenderer.tileSize;
        trailA[trailEndA + 2] = cornerDX + GameRenderer.tileSize;
        trailA[trailEndA + 3] = cornerDY + GameRenderer.tileSize;
        trailEndA = (trailEndA + 4) % 80;
        // Example: with start 0 and twenty entries written, end wraps to 0 and start moves to 4,
        // dropping the oldest entry.
        if (trailEndA == trailStartA) {
            trailStartA = (trailStartA + 4) % 80;
        }
    }

    /**
     * Plays sound 6 and switches to coasting, so thrust then falls by 100 per normal update.
     */
    public static void releaseThrottle() {
        if (OffroadGame.soundEnabled) {
            SoundEffects.play(6);
        }
        coasting = true;
    }
    
    /**
     * Mirrors beginTurnRight; if both turn flags are set, update() steers left, since it checks
     * turningLeft first.
     */
    public static void beginTurnLeft() {
        facingWeight = OffroadGame.turnFacingWeight[OffroadGame.selectedTrack];
        motionWeight = OffroadGame.turnMotionWeight[OffroadGame.selectedTrack];
        turningLeft = true;
    }

    /**
     * Projects the rotated corner offsets onto the screen axes and adds the centre pixel; the
     * centre and side probes use the unprojected centre.
     */
    private static void computeWorldCorners() {

        cornerAX = projectX(cornerOffAX, cornerOffAY) + (worldX >> 10);
        cornerAY = projectY(cornerOffAX, cornerOffAY) + (worldY >> 10);
        cornerBX = projectX(cornerOffBX, cornerOffBY) + (worldX >> 10);
        cornerBY = projectY(cornerOffBX, cornerOffBY) + (worldY >> 10);
        cornerCX = projectX(cornerOffCX, cornerOffCY) + (worldX >> 10);
        cornerCY = projectY(cornerOffCX, cornerOffCY) + (worldY >> 10);
        cornerDX = projectX(cornerOffDX, cornerOffDY) + (worldX >> 10);
        cornerDY = projectY(cornerOffDX, cornerOffDY) + (worldY >> 10);
        centerX = worldX >> 10;
        centerY = worldY >> 10;
        leftX = centerX - halfWidth;
        leftY = centerY;
        rightX = centerX + halfWidth;
        rightY = centerY;
    }

    /**
     * Places the camera so the car sits at the screen centre plus a smoothed look-ahead, then
     * keeps the tile cache origin within one tile of the camera. update() calls it at the end of
     * each step and during the respawn blink.
     */
    private void updateCamera() {
        int oldSx, oldSy, carScreenX, carScreenY;
            oldSx = (int)smoothX;
            oldSy = (int)smoothY;
            carScreenX = worldX >> 10;
            carScreenY = worldY >> 10;
            // Look ahead in the driving direction while driving normally
            if (state == 4) {
                // The look-ahead has length scaledSize in direction heading - 135; outside state 4
                // the aim is zero, so the camera recentres on the car during a collision.
                aimX = (short) ((FixedMath.cos(heading - 135) * GameRenderer.scaledSize) >> 10);
                aimY = (short) ((FixedMath.sin(heading - 135) * GameRenderer.scaledSize) >> 10);
            } else {
                aimX = aimY = 0;
            }
            int dSx = aimX - oldSx;
            int dSy = aimY - oldSy;
            int dS = vectorLength(dSx << 10, dSy << 10);
            dS >>= 10;
            // Moves the offset toward the aim by at most scaledUnit pixels per call: with
            // scaledUnit 4 and a gap of 10, tS is 4096 / 10 = 409, so each axis covers 409/1024 of
            // its gap. A gap no larger than scaledUnit is closed at once.
            if (dS > GameRenderer.scaledUnit) {
                int tS = (GameRenderer.scaledUnit << 10) / dS;
                smoothX = oldSx + ((dSx * tS) >> 10);
                smoothY = oldSy + ((dSy * tS) >> 10);
            } else {
                smoothX = aimX;
                smoothY = aimY;
            }
            GameRenderer.cameraX = (short)((carScreenX - ScreenSize.screenWidth / 2) + smoothX);
            GameRenderer.cameraY = (short)((carScreenY - ScreenSize.screenHeight / 2) + smoothY);
            // cameraOffsetX/Y are the camera position within the tile cache; when one leaves the
            // range 0 to tileSize - 1, the cache is refreshed on that side and its origin moves
            // one tile, one tile per axis per call.
            GameRenderer.cameraOffsetX = (short)(GameRenderer.cameraX - GameRenderer.cacheOriginX);
            GameRenderer.cameraOffsetY = (short)(GameRenderer.cameraY - GameRenderer.cacheOriginY);
            if (GameRenderer.cameraOffsetY < 0) {
                GameRenderer.refreshCacheDown();
                GameRenderer.cacheOriginY -= GameRenderer.tileSize;
                GameRenderer.cameraOffsetY = (short)(GameRenderer.cameraY - GameRenderer.cacheOriginY);
            } else if (GameRenderer.cameraOffsetY >= GameRenderer.tileSize) {
                GameRenderer.refreshCacheUp();
                GameRenderer.cacheOriginY += GameRenderer.tileSize;
                GameRenderer.cameraOffsetY = (short)(GameRenderer.cameraY - GameRenderer.cacheOriginY);
            }
            if (GameRenderer.cameraOffsetX < 0) {
                GameRenderer.refreshCacheLeft();
                GameRenderer.cacheOriginX -= GameRenderer.tileSize;
                GameRenderer.cameraOffsetX = (short)(GameRenderer.cameraX - GameRenderer.cacheOriginX);
            } else if (GameRenderer.cameraOffsetX >= GameRenderer.tileSize) {
                GameRenderer.refreshCacheRight();
                GameRenderer.cacheOriginX += GameRenderer.tileSize;
                GameRenderer.cameraOffsetX = (short)(GameRenderer.cameraX - GameRenderer.cacheOriginX);
            }
	}

	// Corner offsets relative to the car centre, rotated by the heading
	private static void computeCornerOffsets() {
        // C and D sit halfLength - 5 (15 pixels) along the car axis at -halfWidth and +halfWidth,
        // and A and B sit at -halfLength (-20 pixels) at -halfWidth and +halfWidth. The order of
        // steps matters because h and w are reused.
        int h = halfLength - 5;
        int w = -halfWidth;
        cornerOffCX = rotateX(h, w, heading);
        cornerOffCY = rotateY(h, w, heading);
        w = halfWidth;
        cornerOffDX = rotateX(h, w, heading);
        cornerOffDY = rotateY(h, w, heading);
        h = -halfLength;
        cornerOffBX = rotateX(h, w, heading);
        cornerOffBY = rotateY(h, w, heading);
        w = -halfWidth;
        cornerOffAX = rotateX(h, w, heading);
        cornerOffAY = rotateY(h, w, heading);
    }

    /**
     * Clears coasting, so each normal update adds 100 thrust up to the vehicle's cap.
     */
    public static void applyThrottle() {
        coasting = false;
    }

    /**
     * Tests one wall segment against the car's edges A–B, A–C, B–D and C–D in that order. The
     * first edge that crosses it adds one type-9 effect, at the edge midpoint for A–B and C–D or
     * at corner C or D for the side edges, and the method returns true.
     */
    private static boolean checkWallHit(int ax, int ay, int bx, int by) {
        boolean done = false;
        if (segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerBX << 10, cornerBY << 10, ax << 10, ay << 10, bx << 10, by << 10)) {
                done = true;
            addEffect(9, (cornerAX + cornerBX) / 2, (cornerAY + cornerBY) / 2, OffroadGame.frameTime);
        } else if (segmentsIntersect(cornerAX << 10, cornerAY << 10, cornerCX << 10, cornerCY << 10, ax << 10, ay << 10, bx << 10, by << 10)) {
                done = true;
                addEffect(9, cornerCX, cornerCY, OffroadGame.frameTime);
        } else if (segmentsIntersect(cornerBX << 10, cornerBY << 10, cornerDX << 10, cornerDY << 10, ax << 10, ay << 10, bx << 10, by << 10)) {
                done = true;
                addEffect(9, cornerDX, cornerDY, OffroadGame.frameTime);
        } else if (segmentsIntersect(cornerCX  << 10, cornerCY  << 10, cornerDX << 10, cornerDY << 10, ax << 10, ay << 10, bx << 10, by << 10)) {
                done = true;
                addEffect(9, (cornerCX + cornerDX) / 2, (cornerCY + cornerDY) / 2, OffroadGame.frameTime);
        }
		return done;
	}

	// Fixed-point (10 bit) segment intersection test
	private static boolean segmentsIntersect(int p1x, int p1y, int p2x, int p2y, int ex, int ey, int fx, int fy) {
        // All inputs are pixels shifted by 10 bits. A segment whose x span is under 1024 (one
        // pixel) counts as vertical, so no slope is taken for it.
        boolean intersects;
        // Both segments vertical: they can meet only if their x values are within one pixel, and
        // then their bounding boxes must overlap.
        if (Math.abs(p2x - p1x) < 1024 && Math.abs(fx - ex) < 1024) {
            if (Math.abs(fx - p1x) < 1024) {
                int xa =  Math.min(p1x, p2x);
                int ya =  Math.min(p1y, p2y);
                int wa =  Math.max(p1x, p2x) - xa;
                int ha =  Math.max(p1y, p2y) - ya;
                int xb =  Math.min(ex, fx);
                int yb =  Math.min(ey, fy);
                int wb =  Math.max(ex, fx) - xb;
                int hb =  Math.max(ey, fy) - yb;
                intersects = GameRenderer.rectsOverlap(xa, ya, wa, ha, xb, yb, wb, hb);
            } else {
                intersects = false;
            }
        } else {
            // Only the first segment vertical: the second line is evaluated at x = p1x, and the y
            // found must lie within both segments' boxes.
            if (Math.abs(p2x - p1x) < 1024) {
                long slopeCD = ((fy - ey << 10) / (fx - ex));
                long crossY = (slopeCD * (p1x - ex) >> 10) + ey;
                intersects = (Math.min(p1x, p2x) <= p1x && p1x <=  Math.max(p1x, p2x) && Math.min(p1y, p2y) <= crossY && crossY <=  Math.max(p1y, p2y) && Math.min(ex, fx) <= p1x && p1x <=  Math.max(ex, fx) && Math.min(ey, fy) <= crossY &&  crossY <=  Math.max(ey, fy));
            } else {
                // Only the second segment vertical: the same test, evaluating the first line at x
                // = ex.
                if (Math.abs(fx - ex) < 1024) {
                    long slopeAB = ((p2y - p1y << 10) / (p2x - p1x));
                    long crossY = (slopeAB * (ex - p1x) >> 10) + p1y;
                    intersects = (Math.min(p1x, p2x) <= ex && ex <=  Math.max(p1x, p2x) && Math.min(p1y, p2y) <= crossY && crossY <=  Math.max(p1y, p2y) && Math.min(ex, fx) <= ex && ex <=  Math.max(ex, fx) && Math.min(ey, fy) <= crossY &&  crossY <=  Math.max(ey, fy));
                } else {
                    // General case with slopes in 10-bit fixed point; parallel lines meet only
                    // when collinear with overlapping boxes.
                    long slopeAB = ((p2y - p1y << 10) / (p2x - p1x));
                    long slopeCD = ((fy - ey << 10) / (fx - ex));
                    if (slopeAB == slopeCD) {
                        if (ey - p1y == (slopeAB * (ex - p1x) >> 10)) {
                            int xa =  Math.min(p1x, p2x);
                            int ya =  Math.min(p1y, p2y);
                            int wa =  Math.max(p1x, p2x) - xa;
                            int ha =  Math.max(p1y, p2y) - ya;
                            int xb =  Math.min(ex, fx);
                            int yb =  Math.min(ey, fy);
                            int wb =  Math.max(ex, fx) - xb;
                            int hb =  Math.max(ey, fy) - yb;
                            intersects = GameRenderer.rectsOverlap(xa, ya, wa, ha, xb, yb, wb, hb);
                        } else {
                            intersects = false;
                        }
                    } else {
                        // Solves y = p1y + sAB(x - p1x) = ey + sCD(x - ex). Example: pixel
                        // segments (0,0)-(10,10) and (0,10)-(10,0) give slopes 1024 and -1024, cx
                        // = (10240 << 10) / 2048 = 5120 and cy = 5120, the point (5, 5), inside
                        // both boxes, so the result is true.
                        long cx = (ey - p1y + (p1x * slopeAB >> 10) - (ex * slopeCD >> 10) << 10) / (slopeAB - slopeCD);
                        long cy = (slopeAB * (cx - p1x) >> 10) + p1y;
                        intersects = (Math.min(p1x, p2x) <= cx && cx <=  Math.max(p1x, p2x) && Math.min(p1y, p2y) <= cy && cy <=  Math.max(p1y, p2y) && Math.min(ex, fx) <= cx && cx <=  Math.max(ex, fx) && Math.min(ey, fy) <= cy &&  cy <=  Math.max(ey, fy));
                    }
                }
            }
        }
        return intersects;
    }

    /**
     * Isometric projection: screen x is (x - y) times cos 26 degrees and screen y, in projectY, is
     * (x + y) times sin 26 degrees, each scaled back by >> 10.
     */
    private static int projectX(int x, int y) {
        return (x - y) * FixedMath.cos(26) >> 10;
    }

    private static int projectY(int x, int y) {
        return (y + x) * FixedMath.sin(26) >> 10;
    }
    /**
     * Returns the offset in GameRenderer.objectData of the first track segment whose rectangle
     * contains the pixel point, or -1. Records come from findShortIndex over a window of twice
     * visibleRangeX around px in layoutMode 1, or twice visibleRangeY around py otherwise; a
     * negative start is clamped to 0.
     */
    private static int findSegmentNear(int px, int py) {
        boolean found = false;
        int idx ;
        int end;
        if (GameRenderer.layoutMode == 1) {
            idx = OffroadGame.findShortIndex(GameRenderer.objectData, GameRenderer.xOffset, GameRenderer.recordStride, px - (GameRenderer.visibleRangeX << 1));
            end = OffroadGame.findShortIndex(GameRenderer.objectData, GameRenderer.xOffset, GameRenderer.recordStride, px + (GameRenderer.visibleRangeX << 1));
            if (idx < 0) {
                idx = 0;
            }
            for (int i = idx; i <= end && !found; i += GameRenderer.recordStride) {
                found = OffroadGame.pointInRect(px, py, GameRenderer.objectData[GameRenderer.xOffset + i], GameRenderer.objectData[GameRenderer.yOffset + i], GameRenderer.objectWidths[GameRenderer.objectData[GameRenderer.typeOffset + i]], GameRenderer.objectHeights[GameRenderer.objectData[GameRenderer.typeOffset + i]]);
                if (found) {
                    idx = i;
                }
            }
        } else {
            idx = OffroadGame.findShortIndex(GameRenderer.objectData, GameRenderer.yOffset, GameRenderer.recordStride, py - (GameRenderer.visibleRangeY << 1));
            end = OffroadGame.findShortIndex(GameRenderer.objectData, GameRenderer.yOffset, GameRenderer.recordStride, py + (GameRenderer.visibleRangeY << 1));
            if (idx < 0) {
                idx = 0;
            }
            for (int i = idx; i <= end && !found; i += GameRenderer.recordStride) {
                found = OffroadGame.pointInRect(px, py, GameRenderer.objectData[GameRenderer.xOffset + i], GameRenderer.objectData[GameRenderer.yOffset + i], GameRenderer.objectWidths[GameRenderer.objectData[GameRenderer.typeOffset + i]], GameRenderer.objectHeights[GameRenderer.objectData[GameRenderer.typeOffset + i]]);
                if (found) {
                    idx = i;
                }
            }
        }
        return found ? idx : -1;
    }
    /**
     * Accepts types 0 to 5, 7 to 20 and 28 to 45, which include boosts (15 to 20) and fuel (45);
     * -1 marks a removed object, and 25 or 46 are rejected.
     */
    private static boolean isCollidable(int s) {
        // Object types the car can run into
return s != -1 && s != 6 && s != 26 && (s < 21 || s > 27) && s < 46;  }

    /**
     * Adds RandomUtil.range(30, 60) to one of three counters picked at random and updates that
     * counter's icon band. carBroken is set once the counter exceeds the vehicle's damageLimits
     * entry: for vehicle 1 a counter at 100 does not trigger it, but 101 does.
     */
    private static void addDamage() {
        int total = 0;
        int part = RandomUtil.range(0, 2);
        int amount = RandomUtil.range(30, 60);
        switch (part) {
            case 0:
                damageA += amount;
                total = damageA;
                GameRenderer.damageLevelA = toBand(damageA);
                break;
            case 1:
                damageB += amount;
                total = damageB;
                GameRenderer.damageLevelB = toBand(damageB);
                break;
            case 2:
                damageC = damageC + amount;
                total = damageC;
                GameRenderer.damageLevelC = toBand(damageC);
                break;
        }
        // Only the counter just raised is compared with the limit.
        if (total > damageLimits[OffroadGame.selectedVehicle]) {
            carBroken = true;
        }
    }

}
