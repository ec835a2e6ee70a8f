/*
 * Draws an offroad racing game: the scrolling track, the track objects and the player car in depth
 * order, snow or rain, the race HUD, and the menu, result and loading screens. All state sits in
 * public static fields that OffroadGame and PlayerCar read and write, so the class works as a
 * shared render context rather than as an object. The constructor picks tileSize, loadResource
 * fills the sheets and images slots and the menu text arrays, and the init methods build layout
 * from images that must already be loaded. During a race, backBuffer holds a grid of tiles a
 * little larger than the screen: refreshCacheOrigin repaints it whole, and the four refreshCache
 * methods shift it by one tile and paint the strip that comes into view. drawGameScene then draws
 * that cache and the sprites whose records fall between visibleStart and visibleEnd, the range set
 * by updateVisibleRange.
 */
package com.renrolia.offroad;

import com.renrolia.arabic.BitmapFont;
import com.renrolia.arabic.ResourceLoader;
import com.renrolia.arabic.ScreenSize;
import com.renrolia.arabic.Sprite;
import com.renrolia.arabic.FixedMath;

import port.platform.Device;
import port.platform.graphics.Image;
import port.platform.graphics.Graphics;

public final class GameRenderer {
    private static OffroadGame game;
    /**
     * Tile cache that drawGameScene draws under everything else. trackLayerA paints into it, and
     * its top-left corner stands for the world point cacheOriginX, cacheOriginY.
     */
    private static Image backBuffer;
    public static Graphics trackLayerA;
    /**
     * Graphics of frontBuffer, a second image the size of the cache. Each refreshCache method
     * copies the cache into it before drawing it back one tile further along.
     */
    public static Graphics trackLayerB;
    /**
     * Graphics of images[20], the blank screen-sized image that loadResource creates.
     */
    public static Graphics overlayCanvas;
    /**
     * Cache size in pixels. initTileCache sets it to cacheColumns or cacheRows times tileSize.
     */
    public static short cacheWidth;
    public static short cacheHeight;
    public static short cacheTileCount;
    /**
     * World position of the cache's top-left tile. refreshCacheOrigin rounds the camera down to a
     * multiple of tileSize to get it.
     */
    public static short cacheOriginX;
    public static short cacheOriginY;
    /**
     * Snow position and grey level of each of the 20 flakes. All three arrays are created by
     * initSnow.
     */
    public static int[] snowX;
    public static int[] snowY;
    public static int[] snowShade;
    public static int windAngle;
    /**
     * Fuel fill area as x, y, width and height. initHudPositions fills it, and drawGameScene uses
     * it to clip images[54].
     */
    public static int[] fuelBarBounds;
    public static int fuelPercent;
    /**
     * Three ints per checkpoint mark: x, y and colour. initGraphPoints builds it and setGraphColor
     * changes the colours.
     */
    public static int[] graphPoints;
    public static int graphPointCount;
    public static int graphX;
    public static int graphY;
    public static int graphMarkWidth;
    public static int graphHeight;
    public static int hudStripX;
    public static int hudStripY;
    public static int hudIconX;
    /**
     * Frame levels for the three damage icon slots of sheets[20]. initHudLayout resets all of them
     * to 0.
     */
    public static int damageLevelC;
    public static int damageLevelB;
    public static int damageLevelA;
    /**
     * Index range into objectPositions, inclusive at both ends and a multiple of recordStride,
     * which updateVisibleRange sets and drawGameScene loops over.
     */
    public static int visibleStart;
    public static int visibleEnd;
    /**
     * Camera position in world pixels. The screen's top-left corner shows this point.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * Camera position modulo tileSize, which is how far the cache image is moved left and up when
     * it is drawn.
     */
    public static short cameraOffsetX;
    public static short cameraOffsetY;
    public static short pendingCameraX;
    /**
     * Computed in the constructor from the shorter screen side. Example: a 240 by 320 screen gives
     * 96 and 7.
     */
    public static short scaledSize;
    public static short scaledUnit;
    public static int cacheColumns;
    public static int cacheRows;
    public static Image frontBuffer;
    public static int arrowUpX;
    public static int arrowUpY;
    public static int arrowUpWidth;
    public static int arrowUpHeight;
    public static int arrowDownY;
    public static int speedometerX;
    public static int speedometerY;
    public static int brakeIconX;
    public static int brakeIconY;
    public static int pauseIconX;
    public static int pauseIconY;
    public static int lapTextX;
    public static boolean fadeActive;
    public static long graceEndTime;
    public static int spareCounter;
    public static String titleText;
    public static int pageIndex;
    public static int pageOffset;
    public static int listItemY;
    public static int textBoxX;
    public static int listWidth;
    public static int textBoxBottom;
    public static int lineHeight;
    public static int mX;
    public static int mY;
    public static String pendingText;
    public static String currentTitle;
    public static String[] menuItems;
    public static int unusedIndex;
    public static int selectedItem;
    public static String[] itemLabels;
    public static int optionIndex;
    public static String[] hintLabels;
    public static int itemIndexA;
    public static String[] extraLabels;
    public static int extraIndex;
    public static String[] extraLabelsB;
    public static int speedometerHeight = 0;
    public static int speedometerWidth = 0;
    /**
     * Slot tables for loadResource and unloadResource. Type 0 fills sheets and type 1 fills
     * images, and a null slot means the resource is not loaded.
     */
    public static Sprite[] sheets = new Sprite[22];
    public static Image[] images = new Image[61];
    /**
     * Anchor values passed to drawImage and drawText to position an image or string around the
     * given point.
     */
    public static int anchorTopLeft = 20;
    public static int anchorTop = 24;
    public static int anchorMiddle = 17;
    public static int anchorCenter = 3;
    public static short menuBarHeight = 6;
    public static ResourceLoader resourceLoader = null;
    public static short hudMarginY = 40;
    public static int hudPadding = 4;
    public static int fuelOffsetX = 2;
    public static int fuelOffsetY = 2;
    public static int wheelOffsetX = 3;
    public static int wheelOffsetY = 3;
    /**
     * The static default of 32 is replaced in the constructor according to the device resolution
     * class.
     */
    public static short tileSize = 32;
    /**
     * Tile that getTileAt returns for a point that no track block covers.
     */
    public static short defaultTile = 39;
    /**
     * Search half-widths for getTileAt, computed from tileSize. The constructor computes them
     * again once it has set tileSize.
     */
    public static short visibleRangeX = (short) (tileSize * 8);
    public static short visibleRangeY = (short) (tileSize * 10);
    public static short tilesPerRow = 8;
    public static short maxSpeedUnused = 30;
    public static short noItem = -1;
    /**
     * Track records are recordStride (3) shorts each: the type at typeOffset, the x at xOffset and
     * the y at yOffset. Both objectData and objectPositions use this layout.
     */
    public static short xOffset = 1;
    public static short yOffset = 2;
    public static short recordFieldR = 3;
    public static short recordFieldS = 4;
    public static short typeOffset = 0;
    public static short recordStride = 3;
    /**
     * Replaced in the constructor with half the screen width. It is both the culling margin around
     * the camera and the size of the square clip for each object sprite.
     */
    public static short cullMargin = (short) (tileSize * 5);
    public static short unusedLimit = 100;
    public static short firstCommonObject = 27;
    public static short unusedCount = 25;
    public static short typeZero = 0;
    public static short typeOne = 1;
    public static short typeTwo = 2;
    public static short typeThree = 3;
    /**
     * Track orientation. With 1, records are searched and culled by x; with any other value, by y.
     * It also decides how the car is placed among the sprites.
     */
    public static short layoutMode = 0;
    /**
     * Track block records that getTileAt searches. Each record's type indexes objectWidths,
     * objectHeights, tileRowLengths and tileMap.
     */
    public static short[] objectData = null;
    /**
     * Sprite records for drawGameScene, in the same three-short layout as objectData.
     */
    public static short[] objectPositions = null;
    /**
     * Four shorts per checkpoint line: x1, y1, x2, y2. The first line gives the start position and
     * getFinishLineY.
     */
    public static short[] checkpointLines = null;
    /**
     * Five shorts per barrier. Only the last four, the endpoints, are drawn as debug lines.
     */
    public static short[] trackBarriers = null;
    public static short[][] tileMap = null;
    public static short[] tileRowLengths = null;
    public static short[] objectWidths = null;
    public static short[] objectHeights = null;
    public static short unusedShortX = 0;
    public static short unusedShortY = 0;
    public static int hudBarWidth = 10;
    public static int hudBarHeight = 10;
    public static int speedCap = 100;
    /**
     * Starting heading for each of the six tracks, indexed by OffroadGame.selectedTrack.
     */
    public static short[] spawnAngles = {90, 0, 0, 90, 0, 90};
    /**
     * Icon counts per car for drawLabelRow, indexed by optionIndex from 0 to 2.
     */
    public static int[] firstStatLevels = {2, 3, 1};
    public static int[] secondStatLevels = {2, 1, 3};
    public static int[] thirdStatLevels = {2, 1, 3};
    /**
     * Y where menu rows start, at 40 percent of the screen height by default. compactListY is a 30
     * percent alternative.
     */
    public static int defaultListY = ScreenSize.screenHeight * 40 / 100;
    public static final int compactListY = ScreenSize.screenHeight * 30 / 100;
    public static int listStartY = defaultListY;
    /**
     * Top speed shown on the speedometer for each vehicle. drawGameScene scales PlayerCar.thrust
     * into this range.
     */
    public static int[] speedLimits = {140, 160, 120};
    public static boolean flashVisible = true;
    public static int blinkTick = 0;
    public static boolean blinkOn = false;
    /**
     * Alpha of the brake hint icon in touch mode, from 0 to 255, which drawGameScene lowers as
     * hintEndTime nears.
     */
    public static int fadeAlpha = 255;
    public static long hintEndTime = 0L;
    /**
     * Speedometer needle length in pixels.
     */
    public static byte needleLength = 26;
    /**
     * Screen margins taken as percentages of the screen size. Example: a 240 by 320 screen gives
     * marginX 7 and marginY 10.
     */
    public static final byte marginX = (byte) (ScreenSize.screenWidth * 3 / 100);
    public static final byte marginY = (byte) (ScreenSize.screenHeight / 32);
    public static final int screenWidth = ScreenSize.screenWidth;
    public static final int screenHeight = ScreenSize.screenHeight;

    public GameRenderer(OffroadGame game) {
        // Resolution class 0 gives 32-pixel tiles, class 1 and any unknown class give 48, and
        // class 2 gives 64. Tile sheets, cache size and culling all follow from this value.
        switch (Device.resolutionClass) {
            case 0:
                tileSize = 32;
                break;
            case 1:
                tileSize = 48;
                break;
            case 2:
                tileSize = 64;
                break;
            default:
                tileSize = 48;
                break;
        }

        // The static initializers used the default of 32, so these are computed again here.
        // Example: class 2 gives 64, so visibleRangeX is 512 and visibleRangeY is 640.
        visibleRangeX = (short) (tileSize * 8);
        visibleRangeY = (short) (tileSize * 10);

        GameRenderer.game = game;
        resourceLoader = new ResourceLoader();

        short shortestSide = (short) Math.min(ScreenSize.screenWidth, ScreenSize.screenHeight);
        scaledSize = (short) (shortestSide * 40 / 100);
        scaledUnit = (short) (shortestSide / 32);

        // Example: a 240-pixel-wide screen gives 120. This replaces the static value, which was
        // based on tileSize.
        cullMargin = (short) (ScreenSize.screenWidth / 2);
    }

    /**
     * Object ids are split across three sheets. Ids below firstCommonObject (27) use sheets[21].
     * Ids 27 to 51 use sheets[8] counting from frame 0, and ids from 52 up use sheets[9] counting
     * from frame 0. Example: id 60 is frame 8 of sheets[9]. getObjectBottom and drawObjectSprite
     * use the same split and must change with it.
     */
    public static int getObjectWidth(short objectType) {
        return objectType < firstCommonObject ? sheets[21].getFrameWidth(objectType) : (objectType < 52 ? sheets[8].getFrameWidth(objectType - firstCommonObject) : sheets[9].getFrameWidth(objectType - 52));
    }

    /**
     * Returns a new image in which every pixel that is not fully transparent has its alpha lowered
     * by 50, stopping at 0, and its colour kept. Pixels with alpha 0 are left as they are.
     */
    private static Image darkenImage(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] buf = new int[width * height];
        source.getRGB(buf, width, width, height);

        for (int i = 0; i < width * height; ++i) {
            // >> is an arithmetic shift, so alphas of 0x80 and above come out negative and are
            // lifted by the next step. Example: alpha 0x40 gives 64, which becomes 14. Alpha 0x20
            // gives 32, which ends at 0.
            int alpha = (buf[i] & 0xFF000000) >> 24;
            if (alpha < 0) {
                alpha += 256;
            }

            if (alpha > 0) {
                alpha -= 50;
                if (alpha < 0) {
                    alpha = 0;
                }

                if (alpha > 255) {
                    alpha = 255;
                }

                // Only the top byte is replaced.
                buf[i] = alpha << 24 | buf[i] & 0xFFFFFF;
            }
        }

        return new Image(buf, width, height);
    }

    /**
     * Turns a tick count at 20 ticks per second into "MM:SS:CC", where CC is hundredths in steps
     * of 5. Example: 1234 ticks gives 61 whole seconds and 14 spare ticks, so "01:01:70". A
     * negative value such as -45 gives "-00:02:25". At 100 minutes or more the minutes field has
     * three digits.
     */
    public static String formatTime(int ticks) {
        boolean negative = false;
        if (ticks < 0) {
            negative = true;
            ticks = Math.abs(ticks);
        }

        int seconds = ticks / 20 % 60;
        int minutes = ticks / 20 / 60;
        int centiseconds = ticks % 20 * 5;
        String text = "";
        if (minutes < 10) {
            text = "0" + minutes;
        } else {
            text = "" + minutes;
        }

        text = text + ":";
        if (seconds < 10) {
            text = text + "0" + seconds;
        } else {
            text = text + seconds;
        }

        text = text + ":";
        if (centiseconds < 10) {
            text = text + "0" + centiseconds;
        } else {
            text = text + centiseconds;
        }

        if (negative) {
            text = "-" + text;
        }

        return text;
    }

    /**
     * Moves the 20 flakes made by initSnow, which loadResource creates only for weather 2 or 3.
     * Weather 2 moves up to 10 pixels per axis per call and weather 3 up to 5. In other weather
     * the step is 0.
     */
    public static void updateSnow() {
        // Both steps are the cosine or sine of windAngle, which carry 10 fractional bits, scaled
        // by the step length and shifted back down to whole pixels.
        int dx;
        int dy;
        if (OffroadGame.weather == 2) {
            dx = FixedMath.cos(windAngle) * 10 >> 10;
            dy = FixedMath.sin(windAngle) * 10 >> 10;
        } else if (OffroadGame.weather == 3) {
            dx = FixedMath.cos(windAngle) * 5 >> 10;
            dy = FixedMath.sin(windAngle) * 5 >> 10;
        } else {
            dy = 0;
            dx = 0;
        }

        for (int i = 0; i < 20; ++i) {
            snowX[i] += dx;
            // y goes down the screen, so the sine part is subtracted. With the angle 250 that
            // initSnow sets, both steps are negative, so flakes drift left and down.
            snowY[i] -= dy;
            // A flake that passes the left edge or the bottom comes back just above the top. Its x
            // is picked within one and a half screen widths, so some flakes start off the right
            // edge and drift into view.
            if (snowX[i] <= -10 || snowY[i] >= ScreenSize.screenHeight) {
                snowX[i] = Math.abs(OffroadGame.randomBelow(ScreenSize.screenWidth * 3 / 2));
                snowY[i] = -10;
            }
        }
    }

    /**
     * type picks the kind of load. 0 fills sheets[index], 1 fills images[index], 3 rebuilds the
     * menu text arrays for a screen, and 4 loads track data. For types 0 and 1 a filled slot is
     * left as it is, so asking for a loaded resource again costs nothing.
     */
    public static void loadResource(byte index, byte type) {
        switch (type) {
            case 0:
                // A filled slot turns index into -1, which the inner switch ignores.
                if (sheets[index] != null) {
                    index = -1;
                }

                switch (index) {
                    case -1:
                        break;
                    case 0:
                        sheets[index] = new Sprite("carRed.kma", "carRed.png");
                        // The car sheets also record PlayerCar.carSprite, but only when the sheet
                        // is actually loaded. If slot 0 is already filled, carSprite keeps its old
                        // value.
                        PlayerCar.carSprite = 0;
                        break;
                    case 1:
                        sheets[index] = new Sprite("carRed.kma", "carYellow.png");
                        PlayerCar.carSprite = 1;
                        break;
                    case 2:
                        sheets[index] = new Sprite("carRed.kma", "carBlue.png");
                        PlayerCar.carSprite = 2;
                        break;
                    case 3:
                        sheets[index] = new Sprite("sombra.kma", "sombra.png");
                        break;
                    case 8:
                        sheets[index] = new Sprite("obj_comunes.kma", "obj_comunes.png");
                        break;
                    case 9:
                        // Slots 9 and 11 are built from one data blob read by resourceLoader. The
                        // other sheets are built from a pair of animation and picture files.
                        sheets[index] = new Sprite(resourceLoader.readData("publico.lqa"));
                        break;
                    case 10:
                        sheets[index] = new Sprite("efectos.kma", "efectos.png");
                        break;
                    case 11:
                        sheets[index] = new Sprite(resourceLoader.readData("arrows.lqa"));
                        break;
                    case 18:
                        sheets[index] = new Sprite("321go.kma", "321go.png");
                        break;
                    case 20:
                        sheets[index] = new Sprite("carDamage.kma", "carDamage.png");
                        break;
                    case 21:
                        // Slot 21 here, and images slot 2, depend on terrain. Any value other
                        // than 0, 1 or 2 leaves the slot null, so a later call tries again.
                        if (OffroadGame.terrain == 0) {
                            sheets[index] = new Sprite("obj_nieve.kma", "obj_nieve.png");
                            break;
                        }

                        if (OffroadGame.terrain == 1) {
                            sheets[index] = new Sprite("obj_desierto.kma", "obj_desierto.png");
                            break;
                        }

                        if (OffroadGame.terrain == 2) {
                            sheets[index] = new Sprite("obj_bosque.kma", "obj_bosque.png");
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (images[index] != null) {
                    index = -1;
                }

                switch (index) {
                    case -1:
                        break;
                    case 0:
                        images[index] = ResourceLoader.loadImage("splash.png");
                        break;
                    case 1:
                        images[index] = ResourceLoader.loadImage("cover.png");
                        break;
                    case 2:
                        if (OffroadGame.terrain == 0) {
                            images[index] = ResourceLoader.loadImage("mockup0.png");
                            break;
                        }

                        if (OffroadGame.terrain == 1) {
                            images[index] = ResourceLoader.loadImage("mockup1.png");
                            break;
                        }

                        if (OffroadGame.terrain == 2) {
                            images[index] = ResourceLoader.loadImage("mockup2.png");
                        }
                        break;
                    case 3:
                        images[index] = ResourceLoader.loadImage("menu_bg.png");
                        break;
                    case 16:
                        images[index] = ResourceLoader.loadImage("selectCarRed.png");
                        break;
                    case 17:
                        images[index] = ResourceLoader.loadImage("selectCarYellow.png");
                        break;
                    case 18:
                        images[index] = ResourceLoader.loadImage("selectCarBlue.png");
                        break;
                    case 19:
                        // The night picture is darkened once at load with darkenImage, and only
                        // the darkened copy is kept.
                        images[index] = darkenImage(ResourceLoader.loadImage("night.png"));
                        break;
                    case 20:
                        // Blank image the size of the screen. overlayCanvas is set here so other
                        // code can paint into it.
                        images[index] = Image.create(ScreenSize.screenWidth, ScreenSize.screenHeight);
                        overlayCanvas = images[index].getGraphics();
                        break;
                    case 21:
                        images[index] = ResourceLoader.loadImage("flag_final.png");
                        break;
                    case 22:
                        // One request fills slots 22 to 27 with the six circuit pictures. The
                        // filled check looks only at slot 22, and drawTrackSelect uses 22 plus
                        // optionIndex.
                        for (int n = 0; n < 6; ++n) {
                            images[index + n] = ResourceLoader.loadImage("circuito" + n + ".png");
                        }
                        break;
                    case 39:
                        images[index] = ResourceLoader.loadImage("iconSelection.png");
                        break;
                    case 40:
                        images[index] = ResourceLoader.loadImage("iconBack.png");
                        break;
                    case 41:
                        images[index] = ResourceLoader.loadImage("iconSelect.png");
                        break;
                    case 42:
                        images[index] = ResourceLoader.loadImage("iconPause.png");
                        break;
                    case 43:
                        images[index] = ResourceLoader.loadImage("iconNext.png");
                        break;
                    case 44:
                        images[index] = ResourceLoader.loadImage("menuButton.png");
                        break;
                    case 45:
                        images[index] = ResourceLoader.loadImage("tittle.png");
                        break;
                    case 46:
                        images[index] = ResourceLoader.loadImage("speedometer.png");
                        // initHudPositions and drawGameScene read these sizes, so the speedometer
                        // must be loaded before the HUD is laid out.
                        speedometerWidth = images[index].getWidth();
                        speedometerHeight = images[index].getHeight();
                        break;
                    case 47:
                        images[index] = ResourceLoader.loadImage("cupChampionship.png");
                        break;
                    case 48:
                        images[index] = ResourceLoader.loadImage("cupGold.png");
                        break;
                    case 49:
                        images[index] = ResourceLoader.loadImage("cupSilver.png");
                        break;
                    case 50:
                        images[index] = ResourceLoader.loadImage("cupBronze.png");
                        break;
                    case 51:
                        images[index] = ResourceLoader.loadImage("brake.png");
                        break;
                    case 52:
                        images[index] = ResourceLoader.loadImage("fuel_empty.png");
                        break;
                    case 53:
                        images[index] = ResourceLoader.loadImage("carBroken.png");
                        break;
                    case 54:
                        images[index] = ResourceLoader.loadImage("fuel_inside.png");
                        break;
                    case 55:
                        images[index] = ResourceLoader.loadImage("fuel_outside.png");
                        break;
                    case 56:
                        images[index] = ResourceLoader.loadImage("fuel_lines.png");
                        break;
                    case 57:
                        images[index] = ResourceLoader.loadImage("iconLeft.png");
                        break;
                    case 58:
                        images[index] = ResourceLoader.loadImage("wrong_way.png");
                        break;
                    case 59:
                        images[index] = ResourceLoader.loadImage("arrowUp.png");
                        // Centres the up arrow across the screen, one lineHeight plus marginX from
                        // the top. Example: screen 240 and arrow 16 wide give x 112. lineHeight
                        // must be set before this slot loads.
                        arrowUpWidth = images[index].getWidth();
                        arrowUpHeight = images[index].getHeight();
                        arrowUpX = (ScreenSize.screenWidth - arrowUpWidth) / 2;
                        arrowUpY = lineHeight + marginX;
                        break;
                    case 60:
                        images[index] = ResourceLoader.loadImage("arrowDown.png");
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Type 3 always rebuilds its arrays. Entries are taken straight from
                // OffroadGame.texts, and drawTextMenu finds the sound and tilt toggles by
                // comparing references, so they must be the table's own strings.
                switch (index) {
                    case -1:
                        break;
                    case 0:
                        menuItems = new String[]{
                                OffroadGame.texts[4],
                                OffroadGame.texts[36],
                                OffroadGame.texts[8],
                                OffroadGame.texts[9],
                                OffroadGame.texts[10]};
                        break;
                    case 1:
                        menuItems = new String[]{
                                OffroadGame.texts[6],
                                OffroadGame.texts[44]};
                        break;
                    case 2:
                        pageIndex = 1;
                        pageOffset = 0;
                        // The tilt entry exists only when tilt is available, so menuItems has 3 or
                        // 2 entries and row positions follow that count.
                        if (OffroadGame.tiltAvailable) {
                            menuItems = new String[]{
                                    OffroadGame.texts[7],
                                    OffroadGame.texts[60],
                                    OffroadGame.texts[82]};
                        } else {
                            menuItems = new String[]{
                                    OffroadGame.texts[7],
                                    OffroadGame.texts[60]};
                        }

                        itemLabels = new String[]{
                                OffroadGame.texts[38],
                                OffroadGame.texts[39]};
                        hintLabels = new String[]{
                                OffroadGame.texts[61],
                                OffroadGame.texts[62],
                                OffroadGame.texts[63]};
                        break;
                    case 4:
                        selectedItem = 0;
                        optionIndex = 0;
                        menuItems = new String[]{OffroadGame.texts[40]};
                        itemLabels = new String[]{
                                OffroadGame.texts[41],
                                OffroadGame.texts[42],
                                OffroadGame.texts[43]};
                        break;
                    case 5:
                        selectedItem = 0;
                        optionIndex = 0;
                        itemIndexA = 0;
                        extraIndex = 0;
                        menuItems = new String[]{OffroadGame.texts[44]};
                        // Six labels taken from texts 18 to 23.
                        itemLabels = new String[6];

                        for (int i = 0; i < itemLabels.length; ++i) {
                            itemLabels[i] = OffroadGame.texts[i + 18];
                        }
                        break;
                    case 6:
                        selectedItem = 0;
                        if (OffroadGame.tiltAvailable) {
                            menuItems = new String[]{
                                    OffroadGame.texts[11],
                                    OffroadGame.texts[52],
                                    OffroadGame.texts[7],
                                    OffroadGame.texts[82],
                                    OffroadGame.texts[53]};
                        } else {
                            menuItems = new String[]{
                                    OffroadGame.texts[11],
                                    OffroadGame.texts[52],
                                    OffroadGame.texts[7],
                                    OffroadGame.texts[53]};
                        }
                        break;
                    case 7:
                        menuItems = new String[]{
                                OffroadGame.texts[55],
                                OffroadGame.texts[56]};
                        break;
                    case 8:
                        selectedItem = 0;
                        optionIndex = 0;
                        menuItems = new String[]{OffroadGame.texts[60]};
                        // The list is sized by languageCount. Slots 3 and 4 are filled only when
                        // the matching BitmapFont flag is set: with only the second flag set, its
                        // label goes into slot 3. Any slot left over stays null.
                        itemLabels = new String[OffroadGame.languageCount];
                        itemLabels[0] = OffroadGame.texts[61];
                        itemLabels[1] = OffroadGame.texts[62];
                        itemLabels[2] = OffroadGame.texts[63];
                        int slot = 3;
                        if (BitmapFont.arabicAlefDiffers) {
                            itemLabels[3] = OffroadGame.texts[79];
                            slot = 4;
                        }

                        if (BitmapFont.bengaliRaDiffers) {
                            itemLabels[slot] = OffroadGame.texts[80];
                        }
                        break;
                    case 9:
                        menuItems = new String[]{
                                OffroadGame.texts[38],
                                OffroadGame.texts[39]};
                        // Starts the cursor on the current setting: row 0 when sound is on and row
                        // 1 when it is off.
                        if (OffroadGame.soundEnabled) {
                            selectedItem = 0;
                        } else {
                            selectedItem = 1;
                        }
                        break;
                    case 20:
                        // The second entry, texts[11], is offered only when offerContinue is not
                        // 0.
                        if (OffroadGame.offerContinue == 0) {
                            menuItems = new String[]{OffroadGame.texts[12]};
                        } else {
                            menuItems = new String[]{
                                    OffroadGame.texts[12],
                                    OffroadGame.texts[11]};
                        }
                        break;
                    case 21:
                        selectedItem = 0;
                        optionIndex = 1;
                        itemIndexA = 2;
                        extraIndex = 3;
                        menuItems = new String[]{OffroadGame.texts[44]};
                        // Fifteen labels from texts 18 to 32. extraLabelsB holds a copy of the
                        // first six.
                        itemLabels = new String[15];

                        for (int l = 0; l < itemLabels.length; ++l) {
                            itemLabels[l] = OffroadGame.texts[l + 18];
                        }

                        extraLabelsB = new String[6];

                        for (int l = 0; l < 6; ++l) {
                            extraLabelsB[l] = OffroadGame.texts[l + 18];
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (index) {
                    case 0:
                        // Snow exists only for weather 2 and 3, the same values that updateSnow
                        // and drawGameScene test.
                        OffroadGame.loadTrackFile("mapa" + OffroadGame.selectedTrack + ".lev");
                        if (OffroadGame.weather != 2 && OffroadGame.weather != 3) {
                            break;
                        }

                        initSnow();
                        break;
                    case 1:
                        // Index 1 loads the track data through OffroadGame. unloadResource with
                        // type 4 and index 1 clears the arrays that come with it.
                        OffroadGame.loadTrackData();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Points are three ints each, so the colour of point 2 is element 8.
     */
    public static void setGraphColor(int index, int color) {
        graphPoints[index * 3 + 2] = color;
    }

    /**
     * Paints the race frame back to front: the tile cache, the sprites with the car placed among
     * them, optional debug lines, weather, the speedometer, time and countdown, fuel gauge,
     * wrong-way warning, checkpoint graph, damage icons, position text and the pause or brake
     * controls.
     */
    public static void drawGameScene(Graphics canvas) {
        resetClip(canvas);
        canvas.setColor(0);
        canvas.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The cache starts at a tile boundary, so it is moved by the camera's offset within its
        // tile. Example: cameraX 100 with 32-pixel tiles gives offset 4, so the cache is drawn at
        // x -4.
        canvas.drawImage(backBuffer, -cameraOffsetX, -cameraOffsetY, anchorTopLeft);

        boolean drawn = false;
        if (layoutMode == 1) {
            // objects behind the car first, then the car, then objects in front of it
            for (int i = visibleStart; i <= visibleEnd; i += recordStride) {
                short posY = objectPositions[yOffset + i];
                // The car's worldY is shifted right by 10 to compare it with object pixel
                // positions. Objects above the car and within cullMargin above the camera are
                // drawn before it, and the others after it.
                if (posY > cameraY - cullMargin && posY < PlayerCar.worldY >> 10) {
                    drawObjectSprite(canvas, objectPositions[typeOffset + i], objectPositions[xOffset + i] - cameraX, objectPositions[yOffset + i] - cameraY);
                }
            }

            PlayerCar.render(canvas);
            drawn = true;

            for (int i = visibleStart; i <= visibleEnd; i += recordStride) {
                short posY = objectPositions[yOffset + i];
                if (posY >= PlayerCar.worldY >> 10 && posY < cameraY + ScreenSize.screenHeight + cullMargin) {
                    drawObjectSprite(canvas, objectPositions[typeOffset + i], objectPositions[xOffset + i] - cameraX, objectPositions[yOffset + i] - cameraY);
                }
            }
        } else {
            // ground-level object types are drawn before everything else
            for (int i = visibleStart; i <= visibleEnd; i += recordStride) {
                short posX = objectPositions[xOffset + i];
                short objectType = objectPositions[typeOffset + i];
                if (posX > cameraX - cullMargin && posX < cameraX + ScreenSize.screenWidth + cullMargin && (objectType == 15 || objectType == 17 || objectType == 18 || objectType == 20)) {
                    drawObjectSprite(canvas, objectPositions[typeOffset + i], objectPositions[xOffset + i] - cameraX, objectPositions[yOffset + i] - cameraY);
                }
            }

            for (int i = visibleStart; i <= visibleEnd; i += recordStride) {
                short posX = objectPositions[xOffset + i];
                short objectType = objectPositions[typeOffset + i];
                if (posX > cameraX - cullMargin && posX < cameraX + ScreenSize.screenWidth + cullMargin && objectType != 15 && objectType != 17 && objectType != 18 && objectType != 20) {
                    // The car is drawn just before the first non-ground object lying below it, so
                    // the later objects in the range cover it.
                    if (PlayerCar.worldY >> 10 < objectPositions[yOffset + i] && !drawn) {
                        PlayerCar.render(canvas);
                        drawn = true;
                    }

                    drawObjectSprite(canvas, objectPositions[typeOffset + i], objectPositions[xOffset + i] - cameraX, objectPositions[yOffset + i] - cameraY);
                }
            }
        }

        // If no object triggered the car above, it is drawn last so it always appears once.
        if (!drawn) {
            PlayerCar.render(canvas);
        }

        if (OffroadGame.showDebugLines) {
            resetClip(canvas);
            canvas.setColor(0xFFFFFF);

            for (int i = 0; i < checkpointLines.length; i += 4) {
                // Line data sits one tile away from the drawn world, so tileSize is added to the
                // camera before subtracting.
                canvas.drawLine(checkpointLines[i] - (cameraX + tileSize), checkpointLines[i + 1] - (cameraY + tileSize), checkpointLines[i + 2] - (cameraX + tileSize), checkpointLines[i + 3] - (cameraY + tileSize));
            }
        }

        if (OffroadGame.showDebugLines) {
            resetClip(canvas);
            canvas.setColor(0xFFFF00);

            for (int i = 0; i < trackBarriers.length; i += 5) {
                canvas.drawLine(trackBarriers[i + 1] - (cameraX + tileSize), trackBarriers[i + 2] - (cameraY + tileSize), trackBarriers[i + 3] - (cameraX + tileSize), trackBarriers[i + 4] - (cameraY + tileSize));
            }
        }

        if (OffroadGame.weather == 2 || OffroadGame.weather == 3) {
            // dx has the opposite sign to the step in updateSnow and dy has the same sign, while
            // updateSnow subtracts dy from y. So each streak points back along the flake's path.
            int dx = -(FixedMath.cos(windAngle) * 10) >> 10;
            int dy = FixedMath.sin(windAngle) * 10 >> 10;
            canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

            for (int i = 0; i < 20; ++i) {
                int shade = snowShade[i];
                canvas.setColor(shade, shade, shade);
                if (OffroadGame.weather == 2) {
                    canvas.drawLine(snowX[i], snowY[i], snowX[i] + dx, snowY[i] + dy);
                } else if (OffroadGame.weather == 3) {
                    canvas.drawPoint(snowX[i], snowY[i]);
                }
            }
        }

        // The speedometer and the pause and brake controls are drawn only when screenState is not
        // 20.
        if (OffroadGame.screenState != 20) {
            canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            canvas.drawImage(images[46], speedometerX, speedometerY, 33);
            int textX = speedometerX + speedometerWidth / 2;
            // Shown speed is thrust scaled from the car's maxSpeedTable entry into speedLimits.
            // Example: vehicle 1 at half its table value shows 80.
            BitmapFont.drawText(canvas, 1, "" + PlayerCar.thrust * speedLimits[OffroadGame.selectedVehicle] / PlayerCar.maxSpeedTable[OffroadGame.selectedVehicle], textX, speedometerY - speedometerHeight, anchorTopLeft, -1);
            int needleX = speedometerX;
            int needleY = speedometerY - 3;
            int sweep;
            if (PlayerCar.thrust > 0) {
                // The needle sweeps up to 170 degrees. Example: half speed gives 85, so the angle
                // is 95 and the needle points almost straight up. Zero or reverse thrust leaves it
                // at 180, pointing left.
                sweep = PlayerCar.thrust * 170 / PlayerCar.maxSpeedTable[OffroadGame.selectedVehicle];
            } else {
                sweep = 0;
            }

            // needle angle in degrees, trig values are fixed point with 10 fractional bits
            int angle = 180 - sweep;
            int tipX = (needleLength * FixedMath.cos(angle) >> 10) + needleX;
            // Sine is negated because screen y grows downward.
            int tipY = (-FixedMath.sin(angle) * needleLength >> 10) + needleY;
            // The clip keeps the needle inside a box that spans its full length on both sides of
            // the pivot and runs 2 rows below it.
            canvas.setClip(needleX - needleLength, needleY - needleLength, needleLength * 2, needleLength + 2);
            canvas.setColor(0xFFFFFF);
            // Two white lines one pixel to each side of the red line give the needle an outline.
            canvas.drawLine(needleX - 1, needleY, tipX - 1, tipY);
            canvas.setColor(0xFFFFFF);
            canvas.drawLine(needleX + 1, needleY, tipX + 1, tipY);
            canvas.setColor(0xFF0000);
            canvas.drawLine(needleX, needleY, tipX, tipY);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        BitmapFont.drawText(canvas, 1, formatTime(OffroadGame.raceTicks), lapTextX, ScreenSize.screenHeight / 70, anchorTop, -1);
        // The countdown animation plays while frameTime is within raceTimeLimit of raceStartTime,
        // using the elapsed time as the animation clock.
        if (OffroadGame.frameTime < OffroadGame.raceStartTime + OffroadGame.raceTimeLimit) {
            sheets[18].drawAnimation(canvas, 0, OffroadGame.frameTime - OffroadGame.raceStartTime, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, false);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        canvas.drawImage(images[55], hudPadding, hudPadding, anchorTopLeft);
        // The clip starts lower by the empty share of the gauge, so the fill image shrinks from
        // the top. Example: a gauge 40 high at 75 percent gives 10 empty rows, so 30 rows show.
        int emptyHeight = (100 - fuelPercent) * fuelBarBounds[3] / 100;
        canvas.setClip(fuelBarBounds[0], fuelBarBounds[1] + emptyHeight, fuelBarBounds[2], fuelBarBounds[3] - emptyHeight);
        canvas.drawImage(images[54], hudPadding + fuelOffsetX, hudPadding + fuelOffsetY, anchorTopLeft);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        canvas.drawImage(images[56], hudPadding + wheelOffsetX, hudPadding + wheelOffsetY, anchorTopLeft);
        if (PlayerCar.scrollDown) {
            // flashVisible flips on each call made while raceTicks % 5 is 0.
            if (OffroadGame.raceTicks % 5 == 0) {
                flashVisible = !flashVisible;
            }

            if (flashVisible) {
                canvas.drawImage(images[58], ScreenSize.screenWidth / 2, ScreenSize.screenHeight * 70 / 100, anchorCenter);
            }
        }

        drawGraph(canvas);
        canvas.setClip(hudStripX, hudStripY, hudBarWidth, hudBarHeight);
        // sheets[20] frames come in threes, numbered level*3 + slot. Slots 0, 1 and 2 each take
        // their own level from damageLevelA, B and C. All three are drawn at one spot, inside the
        // clip sized by initHudLayout.
        sheets[20].drawFrame(canvas, damageLevelA * 3 + 0, hudIconX, hudStripY);
        sheets[20].drawFrame(canvas, damageLevelB * 3 + 1, hudIconX, hudStripY);
        sheets[20].drawFrame(canvas, damageLevelC * 3 + 2, hudIconX, hudStripY);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Draws the race position as texts[48] followed by the place out of 10.
        String text = OffroadGame.texts[48] + " ";
        text = text + OffroadGame.racePosition + "/10";
        BitmapFont.drawText(canvas, 1, text, lapTextX, lineHeight / 2 + ScreenSize.screenHeight / 70, anchorTop, -1);
        if (OffroadGame.screenState != 20) {
            canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            if (!OffroadGame.touchControls) {
                drawBottomRightImage(canvas, images[42]);
            } else {
                canvas.drawImage(images[42], pauseIconX, pauseIconY, anchorTopLeft);
                // The brake hint fades from hintEndTime: alpha is the remaining milliseconds times
                // 255 over 500, so 250 ms left gives 127. While the car is coasting, the fade flag
                // and alpha keep their last values.
                if (!PlayerCar.coasting && hintEndTime > OffroadGame.frameTime) {
                    fadeAlpha = (int) (hintEndTime - OffroadGame.frameTime) * 255 / 500;
                    fadeActive = true;
                } else if (!PlayerCar.coasting) {
                    fadeActive = false;
                }

                if (fadeActive) {
                    canvas.setAlpha(fadeAlpha);
                    canvas.drawImage(images[51], brakeIconX, brakeIconY, anchorTopLeft);
                    canvas.setAlpha(255);
                }
            }
        }
    }

    /**
     * Centres images[imageIndex] at 62 percent of the screen height.
     */
    public static void drawRaceOverImage(Graphics canvas, int imageIndex) {
        int centerX = ScreenSize.screenWidth / 2;
        int y = ScreenSize.screenHeight * 62 / 100;
        canvas.drawImage(images[imageIndex], centerX, y, anchorCenter);
    }

    /**
     * Draws images[index + optionIndex] at top, optional side arrows and itemLabels[optionIndex]
     * below it. It also stores the row bounds in OffroadGame.rowLeft, rowRight, rowTop and
     * rowBottom. With index -1 no picture is drawn, and the bounds come from images 44 and 57.
     */
    private static void drawTitledMenu(Graphics canvas, int index, int top, boolean withArrows) {
        int font = 2;
        // Screens 30 and 32 draw the title in font 3, and every other screen uses font 2.
        if (OffroadGame.screenState == 30 || OffroadGame.screenState == 32) {
            font = 3;
        }

        int itemHeight;
        if (index != -1) {
            int imageIndex = index + optionIndex;
            itemHeight = images[imageIndex].getHeight();
            canvas.setClip(0, top, ScreenSize.screenWidth, itemHeight);
            canvas.drawImage(images[imageIndex], ScreenSize.screenWidth / 2, top, anchorMiddle);
            OffroadGame.rowLeft = (ScreenSize.screenWidth - images[imageIndex].getWidth()) / 2;
            OffroadGame.rowRight = ScreenSize.screenWidth - OffroadGame.rowLeft;
            OffroadGame.rowTop = top;
            OffroadGame.rowBottom = images[imageIndex].getHeight() + top;
        } else {
            OffroadGame.rowLeft = (ScreenSize.screenWidth - images[44].getWidth()) / 2;
            OffroadGame.rowRight = ScreenSize.screenWidth - OffroadGame.rowLeft;
            OffroadGame.rowTop = top;
            OffroadGame.rowBottom = images[57].getHeight() + top;
            itemHeight = 0;
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        String title = itemLabels[optionIndex];
        if (withArrows && index != -1) {
            int rowWidth = OffroadGame.rowRight - OffroadGame.rowLeft;
            int arrowY = itemHeight / 2 + top;
            // Each arrow is centred in the margin beside the row. Example: screen 240 with a row
            // 160 wide gives x 20 and 220.
            int leftX = (ScreenSize.screenWidth - rowWidth) / 4;
            int rightX = ScreenSize.screenWidth - leftX;
            canvas.drawImage(images[57], leftX, arrowY, anchorCenter);
            canvas.drawImage(images[43], rightX, arrowY, anchorCenter);
        }

        // The label is skipped only when the screen is 130 pixels tall or less and the state is
        // 17.
        if (ScreenSize.screenHeight > 130 || OffroadGame.screenState != 17) {
            if (ScreenSize.screenWidth <= 130 && (OffroadGame.screenState == 43 || OffroadGame.screenState == 16)) {
                // drop the part in parentheses on narrow screens
                int cut = title.indexOf('(');
                if (cut != -1) {
                    // Stepping back one character drops the space before the parenthesis as well.
                    --cut;
                    title = title.substring(0, cut);
                }
            }

            BitmapFont.drawText(canvas, font, title, ScreenSize.screenWidth / 2, marginX + (itemHeight + top), anchorMiddle, -1);
        }
    }

    /**
     * Places the image at marginX in from the left and bottom edges. drawBottomRightImage does the
     * same from the right.
     */
    private static void drawBottomLeftImage(Graphics canvas, Image image) {
        canvas.drawImage(image, marginX, ScreenSize.screenHeight - marginX, 36);
    }

    /**
     * Shows images[16 + optionIndex] and three icon rows whose counts come from the stat tables at
     * optionIndex, so optionIndex must be 0 to 2.
     */
    public static void drawCarSelect(Graphics canvas, String title) {
        drawBackground(canvas);
        drawHeaderText(canvas, title, OffroadGame.texts[14]);
        drawTitledMenu(canvas, 16, ScreenSize.screenHeight * 18 / 100, true);
        int firstRowY;
        int secondRowY;
        int thirdRowY;
        // Resolution class 1 spaces the three stat rows a little wider and lower.
        if (Device.resolutionClass == 1) {
            firstRowY = ScreenSize.screenHeight * 66 / 100;
            secondRowY = ScreenSize.screenHeight * 78 / 100;
            thirdRowY = ScreenSize.screenHeight * 90 / 100;
        } else {
            firstRowY = ScreenSize.screenHeight * 64 / 100;
            secondRowY = ScreenSize.screenHeight * 75 / 100;
            thirdRowY = ScreenSize.screenHeight * 86 / 100;
        }

        drawLabelRow(canvas, OffroadGame.texts[65], firstStatLevels[optionIndex], firstRowY);
        drawLabelRow(canvas, OffroadGame.texts[66], secondStatLevels[optionIndex], secondRowY);
        drawLabelRow(canvas, OffroadGame.texts[67], thirdStatLevels[optionIndex], thirdRowY);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[41]);
        drawBottomRightImage(canvas, images[40]);
    }

    /**
     * Draws the label at 43 percent of the width, then count icons from 57 percent, one icon width
     * apart. Example: screen 240 and icons 12 wide put three icons at x 136, 148 and 160. A count
     * of 0 draws no icons.
     */
    private static void drawLabelRow(Graphics canvas, String text, int count, int y) {
        int labelX = ScreenSize.screenWidth * 43 / 100;
        int iconsX = ScreenSize.screenWidth * 57 / 100;
        BitmapFont.drawText(canvas, 3, text, labelX, y, anchorTop, -1);
        int iconOffsetY = BitmapFont.getLineHeight(2) / 2;
        int iconWidth = images[39].getWidth();
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

        for (int i = 0; i < count; ++i) {
            canvas.drawImage(images[39], i * iconWidth + iconsX, y + iconOffsetY, anchorCenter);
        }
    }

    private static void drawHeaderText(Graphics canvas, String title, String subtitle) {
        byte y = marginY;
        // On screens 130 pixels wide or less, the title and subtitle are cut to 19 characters.
        // When languageIndex is above 2, the subtitle is cut to 15.
        String shownTitle = ScreenSize.screenWidth <= 130 && title.length() > 19 ? title.substring(0, 19) : title;
        if (ScreenSize.screenWidth <= 130 && subtitle.length() > 19) {
            subtitle = subtitle.substring(0, 19);
        }

        BitmapFont.drawText(canvas, 0, shownTitle, ScreenSize.screenWidth / 2, y, anchorMiddle, -1);
        String shownSubtitle = ScreenSize.screenWidth <= 130 && OffroadGame.languageIndex > 2 && subtitle.length() > 15 ? subtitle.substring(0, 15) : subtitle;
        int subtitleY = marginY + lineHeight * 2 / 3;
        resetClip(canvas);
        BitmapFont.drawText(canvas, 1, shownSubtitle, ScreenSize.screenWidth / 2, subtitleY, anchorMiddle, -1);
    }

    /**
     * images[2] is a tile sheet tilesPerRow tiles across. The clip shows one tile while the whole
     * sheet is drawn shifted. Example: tile 19 with 32-pixel tiles is column 3 and row 2, so the
     * sheet is moved 96 left and 64 up.
     */
    private static void drawTileAt(Graphics canvas, short tile, int x, int y) {
        int sourceX = tile % tilesPerRow * tileSize;
        int sourceY = tile / tilesPerRow * tileSize;
        canvas.setClip(x, y, tileSize, tileSize);
        canvas.drawImage(images[2], x - sourceX, y - sourceY, anchorTopLeft);
    }

    /**
     * Comparisons are strict, so rectangles that only share an edge do not overlap. Example:
     * (0,0,10,10) against (10,0,5,5) gives false.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return y1 + height1 > y2 && y1 < y2 + height2 && x1 < x2 + width2 && x1 + width1 > x2;
    }

    /**
     * Returns the frame's y offset plus its height, the lowest row the frame reaches. It uses the
     * same three-sheet split as getObjectWidth.
     */
    public static int getObjectBottom(short objectType) {
        return objectType < firstCommonObject ? sheets[21].getFrameOffsetY(objectType) + sheets[21].getFrameHeight(objectType)
                : objectType < 52 ? sheets[8].getFrameOffsetY(objectType - firstCommonObject) + sheets[8].getFrameHeight(objectType - firstCommonObject) : sheets[9].getFrameOffsetY(objectType - 52) + sheets[9].getFrameHeight(objectType - 52);
    }

    /**
     * Returns the tile under world point x, y. It searches the block records within twice
     * visibleRange of the point along the layout axis, and the first block that contains the point
     * wins.
     */
    private static short getTileAt(int x, int y) {
        short blockY = 0;
        int index;
        short blockX;
        boolean found;
        if (layoutMode == 1) {
            index = OffroadGame.findShortIndex(objectData, xOffset, recordStride, x - visibleRangeX * 2);
            int last = OffroadGame.findShortIndex(objectData, xOffset, recordStride, visibleRangeX * 2 + x);
            blockX = 0;
            found = false;
            while (index <= last && !found) {
                short blockType = objectData[typeOffset + index];
                blockX = objectData[xOffset + index];
                blockY = objectData[yOffset + index];
                short blockWidth = objectWidths[blockType];
                short blockHeight = objectHeights[blockType];
                if (blockX <= x && blockWidth + blockX > x && blockY <= y && blockHeight + blockY > y) {
                    found = true;
                } else {
                    index += recordStride;
                }
            }
        } else {
            index = OffroadGame.findShortIndex(objectData, yOffset, recordStride, y - visibleRangeY * 2);
            int last = OffroadGame.findShortIndex(objectData, yOffset, recordStride, visibleRangeY * 2 + y);
            blockX = 0;
            found = false;
            while (index <= last && !found) {
                short blockType = objectData[typeOffset + index];
                blockX = objectData[xOffset + index];
                blockY = objectData[yOffset + index];
                short blockWidth = objectWidths[blockType];
                short blockHeight = objectHeights[blockType];
                if (blockX <= x && blockWidth + blockX > x && blockY <= y && blockHeight + blockY > y) {
                    found = true;
                } else {
                    index += recordStride;
                }
            }
        }

        short tile;
        if (found) {
            short blockType = objectData[index + typeOffset];
            // Row and column inside the block pick the tile. Example: a block at 64,128 with
            // 32-pixel tiles and rows 5 tiles long gives column 2 and row 2 for point 130,200, so
            // entry 12.
            int column = (x - blockX) / tileSize;
            short rowLength = tileRowLengths[blockType];
            int row = (y - blockY) / tileSize;
            tile = tileMap[blockType][row * rowLength + column];
        } else {
            // A point outside every block in the searched range gets defaultTile.
            tile = defaultTile;
        }

        return tile;
    }

    /**
     * The cache is two tiles wider and taller than the screen. Example: 240 by 320 with 32-pixel
     * tiles gives 9 by 12 tiles, 288 by 384 pixels and 108 tiles. Both buffers are replaced, and
     * the cache is painted again from the current camera.
     */
    public static void initTileCache() {
        cacheColumns = ScreenSize.screenWidth / tileSize + 2;
        cacheRows = ScreenSize.screenHeight / tileSize + 2;
        cacheWidth = (short) (cacheColumns * tileSize);
        cacheHeight = (short) (cacheRows * tileSize);
        cacheTileCount = (short) (cacheColumns * cacheRows);
        backBuffer = Image.create(cacheWidth, cacheHeight);
        trackLayerA = backBuffer.getGraphics();
        frontBuffer = Image.create(cacheWidth, cacheHeight);
        trackLayerB = frontBuffer.getGraphics();
        refreshCacheOrigin();
    }

    /**
     * Clearing a slot lets loadResource load it again, since it only checks for null. Type 3 has
     * no case here. Type 4 clears the same track arrays that loadResource type 4 fills, including
     * the raw arrays held by OffroadGame.
     */
    public static void unloadResource(byte index, byte type) {
        switch (type) {
            case 0:
                sheets[index] = null;
                break;
            case 1:
                images[index] = null;
                break;
            case 4:
                switch (index) {
                    case 0:
                        objectData = null;
                        objectPositions = null;
                        checkpointLines = null;
                        trackBarriers = null;
                        return;
                    case 1:
                        tileMap = null;
                        tileRowLengths = null;
                        objectWidths = null;
                        objectHeights = null;
                        OffroadGame.rawTileMap = null;
                        OffroadGame.rawTileWidths = null;
                        OffroadGame.rawTileHeights = null;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static void drawExitConfirm(Graphics canvas) {
        drawBackground(canvas);
        drawMessageBox(canvas, OffroadGame.texts[45]);
    }

    private static void drawBottomRightImage(Graphics canvas, Image image) {
        canvas.drawImage(image, ScreenSize.screenWidth - marginX, ScreenSize.screenHeight - marginX, 40);
    }

    /**
     * Rows start at listStartY, one lineHeight apart, with the selected row in font 1 and the
     * others in font 3. The select icon appears only without touch controls.
     */
    public static void drawTextMenu(Graphics canvas, String title) {
        drawPanelFrame(canvas);
        BitmapFont.drawText(canvas, 1, title, ScreenSize.screenWidth / 2, lineHeight / 2, anchorCenter, -1);
        canvas.setClip(0, 0, screenWidth, screenHeight);
        canvas.setColor(0xFFFFFF);
        canvas.drawLine(marginX, lineHeight, screenWidth - marginX, lineHeight);

        for (int i = 0; i < menuItems.length; ++i) {
            String item = menuItems[i];
            // toggle entries are the same string instances as in the text table
            if (item == OffroadGame.texts[7]) {
                // Adds the sound setting to the row: texts[38] when on and texts[39] when off. The
                // tilt row below follows the same rule.
                String prefix = item + ": ";
                if (OffroadGame.soundEnabled) {
                    item = prefix + OffroadGame.texts[38];
                } else {
                    item = prefix + OffroadGame.texts[39];
                }
            } else if (item == OffroadGame.texts[82]) {
                String prefix = item + ": ";
                if (OffroadGame.tiltSteering) {
                    item = prefix + OffroadGame.texts[38];
                } else {
                    item = prefix + OffroadGame.texts[39];
                }
            }

            int rowY = listStartY + lineHeight * i;
            if (i == selectedItem) {
                BitmapFont.drawText(canvas, 1, item, ScreenSize.screenWidth / 2, lineHeight / 2 + rowY, anchorCenter, -1);
            } else {
                BitmapFont.drawText(canvas, 3, item, ScreenSize.screenWidth / 2, lineHeight / 2 + rowY, anchorCenter, -1);
            }
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (!OffroadGame.touchControls) {
            drawBottomLeftImage(canvas, images[41]);
        }

        drawBottomRightImage(canvas, images[40]);
    }

    /**
     * The clip is a cullMargin square starting at the given point, so any part of a sprite beyond
     * it is cut off. Type -1 draws nothing. Animations run on OffroadGame.frameTime.
     */
    private static void drawObjectSprite(Graphics canvas, short objectType, int posX, int posY) {
        canvas.setClip(posX, posY, cullMargin, cullMargin);
        if (objectType != -1) {
            if (objectType < firstCommonObject) {
                sheets[21].drawAnimation(canvas, objectType, OffroadGame.frameTime, posX, posY, true);
            } else if (objectType < 52) {
                sheets[8].drawAnimation(canvas, objectType - firstCommonObject, OffroadGame.frameTime, posX, posY, true);
            } else {
                sheets[9].drawAnimation(canvas, objectType - 52, OffroadGame.frameTime, posX, posY, true);
            }
        }
    }

    /**
     * Rounds the camera down to a tile boundary and paints every cache cell from the map. Example:
     * cameraX 100 with 32-pixel tiles gives offset 4 and origin 96. Cell i sits at column i %
     * cacheColumns and row i / cacheColumns.
     */
    public static void refreshCacheOrigin() {
        cameraOffsetX = (short) (cameraX % tileSize);
        cameraOffsetY = (short) (cameraY % tileSize);
        cacheOriginX = (short) (cameraX - cameraOffsetX);
        cacheOriginY = (short) (cameraY - cameraOffsetY);

        for (short i = 0; i < cacheTileCount; ++i) {
            int drawX = i % cacheColumns * tileSize;
            int drawY = i / cacheColumns * tileSize;
            drawTileAt(trackLayerA, getTileAt(cacheOriginX + drawX, cacheOriginY + drawY), drawX, drawY);
        }
    }

    public static void drawQuitConfirm(Graphics canvas) {
        drawBackground(canvas);
        drawMessageBox(canvas, OffroadGame.texts[13]);
    }

    public static void drawPagedList(Graphics canvas, String title) {
        drawPanelFrame(canvas);
        BitmapFont.drawText(canvas, 2, title, ScreenSize.screenWidth / 2, lineHeight / 2, anchorCenter, -1);
        canvas.setClip(0, 0, screenWidth, screenHeight);
        canvas.setColor(0xFFFFFF);
        canvas.drawLine(marginX, lineHeight, screenWidth - marginX, lineHeight);
        int startIndex = OffroadGame.linesPerPage * OffroadGame.pageIndex;
        int endIndex;
        String[] pageLines;
        if (OffroadGame.pageIndex == OffroadGame.pageCount - 1 && OffroadGame.textLines % OffroadGame.linesPerPage != 0) {
            endIndex = OffroadGame.textLines % OffroadGame.linesPerPage + startIndex;
            pageLines = new String[OffroadGame.textLines % OffroadGame.linesPerPage];
        } else {
            endIndex = OffroadGame.linesPerPage + startIndex;
            pageLines = new String[OffroadGame.linesPerPage];
        }

        int writeIndex = 0;

        while (startIndex < endIndex) {
            pageLines[writeIndex] = OffroadGame.wrappedText[startIndex];
            ++startIndex;
            ++writeIndex;
        }

        // Only the page titled with texts[9] itself, compared by reference, is centred on the
        // screen, with alignment 2. Other pages start at listItemY with alignment 16.
        if (currentTitle == OffroadGame.texts[9]) {
            BitmapFont.drawLines(canvas, 3, pageLines, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, listWidth, BitmapFont.getLineHeight(3), 2);
        } else {
            BitmapFont.drawLines(canvas, 3, pageLines, ScreenSize.screenWidth / 2, listItemY, listWidth, BitmapFont.getLineHeight(3), 16);
        }

        // The page arrows blink, and blinkOn flips on each call where blinkTick is a multiple of
        // 4. The down arrow uses the up arrow's x.
        if (blinkOn) {
            if (OffroadGame.pageIndex > 0) {
                canvas.drawImage(images[59], arrowUpX, arrowUpY, anchorTopLeft);
            }

            if (OffroadGame.pageIndex < OffroadGame.pageCount - 1) {
                canvas.drawImage(images[60], arrowUpX, arrowDownY, anchorTopLeft);
            }
        }

        if (blinkTick % 4 == 0) {
            blinkOn = !blinkOn;
        }

        ++blinkTick;
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomRightImage(canvas, images[40]);
    }

    /**
     * Moves the cached tiles one tile to the left. The cache is copied into frontBuffer and drawn
     * back one tile left, with the last column clipped. The last column is then painted from the
     * map just past the right edge. cacheOriginX is not changed here.
     */
    public static void refreshCacheRight() {
        trackLayerB.drawImage(backBuffer, 0, 0, 0);
        trackLayerA.setClip(0, 0, cacheWidth - tileSize, cacheHeight);
        trackLayerA.drawImage(frontBuffer, -tileSize, 0, anchorTopLeft);
        int mapX = cacheOriginX + cacheWidth;
        int drawX = cacheWidth - tileSize;

        for (int i = 0; i < cacheRows; ++i) {
            int mapY = cacheOriginY + tileSize * i;
            int drawY = tileSize * i;
            drawTileAt(trackLayerA, getTileAt(mapX, mapY), drawX, drawY);
        }
    }

    public static void drawSoundPrompt(Graphics canvas) {
        drawPanelFrame(canvas);
        drawMessageBox(canvas, OffroadGame.texts[0]);
    }

    /**
     * The message blinks only when previousState is 40, hiding on every call where blinkTick is a
     * multiple of 20. Otherwise it stays on. The two labels are centred vertically on the panel,
     * texts[1] on the left and texts[2] on the right.
     */
    public static void drawMessageBox(Graphics canvas, String title) {
        drawPanelFrame(canvas);
        String[] textLines = new String[]{title};
        if (OffroadGame.previousState == 40) {
            if (blinkTick % 20 == 0) {
                blinkOn = false;
            } else {
                blinkOn = true;
            }

            ++blinkTick;
        } else {
            blinkOn = true;
        }

        if (blinkOn) {
            BitmapFont.drawLines(canvas, 2, textLines, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, screenWidth - marginX, lineHeight, 2);
        }

        String leftLabel = OffroadGame.texts[1];
        int left = OffroadGame.panelX;
        int top = OffroadGame.panelY;
        BitmapFont.drawText(canvas, 2, leftLabel, left, OffroadGame.panelHeight / 2 + top, 6, -1);
        String rightLabel = OffroadGame.texts[2];
        left = ScreenSize.screenWidth - OffroadGame.panelX;
        top = OffroadGame.backY;
        BitmapFont.drawText(canvas, 2, rightLabel, left, OffroadGame.backHeight / 2 + top, 10, -1);
    }

    /**
     * Moves the cached tiles one tile to the right, clipping off the first column. It then paints
     * that column from the map one tile left of cacheOriginX.
     */
    public static void refreshCacheLeft() {
        trackLayerB.drawImage(backBuffer, 0, 0, 0);
        trackLayerA.setClip(tileSize, 0, cacheWidth - tileSize, cacheHeight);
        trackLayerA.drawImage(frontBuffer, tileSize, 0, anchorTopLeft);
        int startX = cacheOriginX - tileSize;

        for (int i = 0; i < cacheRows; ++i) {
            int mapY = cacheOriginY + tileSize * i;
            int canvasY = tileSize * i;
            drawTileAt(trackLayerA, getTileAt(startX, mapY), 0, canvasY);
        }
    }

    public static void drawRestartConfirm(Graphics canvas) {
        drawBackground(canvas);
        drawMessageBox(canvas, OffroadGame.texts[37]);
    }

    /**
     * Moves the cached tiles one tile down, clipping off the top row. It then paints that row from
     * the map one tile above cacheOriginY.
     */
    public static void refreshCacheDown() {
        trackLayerB.drawImage(backBuffer, 0, 0, 0);
        trackLayerA.setClip(0, tileSize, cacheWidth, cacheHeight - tileSize);
        trackLayerA.drawImage(frontBuffer, 0, tileSize, anchorTopLeft);
        int mapY = cacheOriginY - tileSize;

        for (int i = 0; i < cacheColumns; ++i) {
            int mapX = cacheOriginX + tileSize * i;
            int canvasX = tileSize * i;
            drawTileAt(trackLayerA, getTileAt(mapX, mapY), canvasX, 0);
        }
    }

    /**
     * Rows start at listStartY plus half a line. The selected row gets the button image with an
     * icon on each side and uses font 3, and the others use font 2.
     */
    public static void drawButtonMenu(Graphics canvas) {
        int buttonWidth = images[44].getWidth();
        int iconWidth = images[39].getWidth();
        int screenCenterX = ScreenSize.screenWidth / 2;
        // Each icon sits two thirds of its width beyond the button edge. Example: centre 120,
        // button 120 wide and icon 12 wide give x 52 and 188.
        int leftButtonX = screenCenterX - buttonWidth / 2 - iconWidth * 2 / 3;
        int rightButtonX = buttonWidth / 2 + screenCenterX + iconWidth * 2 / 3;
        int lineHeightValue = BitmapFont.getLineHeight(2) / 2;
        drawBackground(canvas);
        canvas.drawImage(images[45], ScreenSize.screenWidth / 2, marginX, anchorMiddle);
        if (OffroadGame.screenState == 31 || OffroadGame.screenState == 33) {
            canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            BitmapFont.drawText(canvas, 0, titleText, ScreenSize.screenWidth / 2, listStartY - lineHeight, anchorMiddle, -1);
        }

        for (int i = 0; i < menuItems.length; ++i) {
            int rowY = listStartY + lineHeight * i + lineHeightValue;
            canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            String text = menuItems[i];
            // Language 4 cuts entries to 15 characters.
            if (OffroadGame.languageIndex == 4 && text.length() > 15) {
                text = text.substring(0, 15);
            }

            if (i == selectedItem) {
                canvas.drawImage(images[44], screenCenterX, rowY, anchorCenter);
                canvas.drawImage(images[39], leftButtonX, rowY, anchorCenter);
                canvas.drawImage(images[39], rightButtonX, rowY, anchorCenter);
                BitmapFont.drawText(canvas, 3, text, screenCenterX, rowY, anchorCenter, -1);
            } else {
                BitmapFont.drawText(canvas, 2, text, screenCenterX, rowY, anchorCenter, -1);
            }
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The select icon is hidden with touch controls and on screen 31. The back icon is hidden
        // on screen 5.
        if (!OffroadGame.touchControls && OffroadGame.screenState != 31) {
            drawBottomLeftImage(canvas, images[41]);
        }

        if (OffroadGame.screenState != 5) {
            drawBottomRightImage(canvas, images[40]);
        }
    }

    /**
     * Moves the cached tiles one tile up, clipping off the bottom row. It then paints that row
     * from the map just past the cache's lower edge.
     */
    public static void refreshCacheUp() {
        trackLayerB.drawImage(backBuffer, 0, 0, 0);
        trackLayerA.setClip(0, 0, cacheWidth, cacheHeight - tileSize);
        trackLayerA.drawImage(frontBuffer, 0, -tileSize, anchorTopLeft);
        int startY = cacheOriginY + cacheHeight;
        int drawY = cacheHeight - tileSize;

        for (int i = 0; i < cacheColumns; ++i) {
            int startX = cacheOriginX + tileSize * i;
            int drawX = tileSize * i;
            drawTileAt(trackLayerA, getTileAt(startX, startY), drawX, drawY);
        }
    }

    /**
     * After a win, the status text blinks, flipping on each call where blinkTick is a multiple of
     * 4, above the trophy. After a loss, texts[75] shows with the player's position.
     */
    public static void drawChampionshipResult(Graphics canvas) {
        String status;
        if (OffroadGame.championshipWon) {
            status = blinkOn ? OffroadGame.texts[74] : "";
            if (blinkTick % 4 == 0) {
                blinkOn = !blinkOn;
            }

            ++blinkTick;
        } else {
            status = OffroadGame.texts[75];
        }

        drawBackground(canvas);
        drawHeaderText(canvas, OffroadGame.texts[73], status);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (OffroadGame.championshipWon) {
            canvas.drawImage(images[47], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, anchorCenter);
        } else {
            BitmapFont.drawText(canvas, 1, OffroadGame.texts[76] + " " + String.valueOf(OffroadGame.playerPosition), ScreenSize.screenWidth / 2,
                    ScreenSize.screenHeight / 2, anchorMiddle, -1);
        }

        drawBottomLeftImage(canvas, images[43]);
    }

    /**
     * Finds the index range of sprites within two cullMargins beyond the screen along the layout
     * axis. Example: cameraY 1000, cullMargin 120 and screen height 320 search 760 to 1560.
     */
    public static void updateVisibleRange() {
        if (layoutMode == 1) {
            visibleStart = OffroadGame.findShortIndex(objectPositions, xOffset, recordStride, cameraX - cullMargin * 2);
            visibleEnd = OffroadGame.findShortIndex(objectPositions, xOffset, recordStride, cameraX + ScreenSize.screenWidth + cullMargin * 2);
        } else {
            visibleStart = OffroadGame.findShortIndex(objectPositions, yOffset, recordStride, cameraY - cullMargin * 2);
            visibleEnd = OffroadGame.findShortIndex(objectPositions, yOffset, recordStride, cameraY + ScreenSize.screenHeight + cullMargin * 2);
        }
    }

    /**
     * Lists nine ranked rows with position, team, time and points. The row whose team id is 0 uses
     * font 2 and the others font 3. Team names are texts from index 24.
     */
    public static void drawChampionshipRaceResults(Graphics canvas) {
        String title = OffroadGame.texts[48];
        String nameLabel = OffroadGame.texts[46];
        String timeLabel = OffroadGame.texts[47];
        String pointsLabel = OffroadGame.texts[49];
        if (pointsLabel.length() > 5) {
            pointsLabel = pointsLabel.substring(0, 5);
        }

        // Language 4 cuts the position heading to 2 characters and the points heading to 3.
        String shownTitle = OffroadGame.languageIndex == 4 && title.length() > 2 ? title.substring(0, 2) : title;
        String shownPoints = OffroadGame.languageIndex == 4 && pointsLabel.length() > 3 ? pointsLabel.substring(0, 3) : pointsLabel;
        drawBackground(canvas);
        drawHeaderText(canvas, OffroadGame.texts[50], "");
        int baseY = ScreenSize.screenHeight / 10;
        int x1 = ScreenSize.screenWidth * 9 / 100;
        int x2 = ScreenSize.screenWidth * 18 / 100;
        int x3 = ScreenSize.screenWidth * 59 / 100;
        int x4 = ScreenSize.screenWidth * 89 / 100;
        BitmapFont.drawText(canvas, 1, shownTitle, x1, baseY, anchorMiddle, -1);
        BitmapFont.drawText(canvas, 1, nameLabel, x2, baseY, anchorTopLeft, -1);
        BitmapFont.drawText(canvas, 1, timeLabel, x3, baseY, anchorTopLeft, -1);
        BitmapFont.drawText(canvas, 1, shownPoints, x4, baseY, anchorMiddle, -1);
        int oy = baseY + BitmapFont.getLineHeight(1);
        int offset = BitmapFont.getLineHeight(2);

        for (int i = 0; i < 9; ++i) {
            int font;
            if (OffroadGame.rankTable[i][0] == 0) {
                font = 2;
            } else {
                font = 3;
            }

            String position = "" + (i + 1);
            String team = OffroadGame.texts[OffroadGame.rankTable[i][0] + 24];
            String time = formatTime(OffroadGame.rankTable[i][1]);
            String score = "" + OffroadGame.rankPoints[i];
            BitmapFont.drawText(canvas, font, position, x1, oy + offset * i, anchorMiddle, -1);
            BitmapFont.drawText(canvas, font, team, x2, oy + offset * i, anchorTopLeft, -1);
            BitmapFont.drawText(canvas, font, time, x3, oy + offset * i, anchorTopLeft, -1);
            BitmapFont.drawText(canvas, font, score, x4, oy + offset * i, anchorMiddle, -1);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[43]);
    }

    public static void noopHook() {
    }

    /**
     * Same table as drawChampionshipRaceResults without the points column, with columns at 1/8,
     * 1/4 and 3/4 of the width.
     */
    public static void drawRaceResults(Graphics canvas) {
        String title = OffroadGame.texts[48];
        String nameLabel = OffroadGame.texts[46];
        String timeLabel = OffroadGame.texts[47];
        String shownTitle = OffroadGame.languageIndex == 4 && title.length() > 2 ? title.substring(0, 2) : title;
        drawBackground(canvas);
        drawHeaderText(canvas, OffroadGame.texts[50], "");
        int baseY = ScreenSize.screenHeight / 10;
        int x1 = ScreenSize.screenWidth / 8;
        int x2 = ScreenSize.screenWidth / 4;
        int x3 = ScreenSize.screenWidth * 3 / 4;
        BitmapFont.drawText(canvas, 1, shownTitle, x1, baseY, anchorMiddle, -1);
        BitmapFont.drawText(canvas, 1, nameLabel, x2, baseY, anchorTopLeft, -1);
        BitmapFont.drawText(canvas, 1, timeLabel, x3, baseY, anchorTopLeft, -1);
        int oy = baseY + BitmapFont.getLineHeight(1);
        int offset = BitmapFont.getLineHeight(2);

        for (int i = 0; i < 9; ++i) {
            int font;
            if (OffroadGame.rankTable[i][0] == 0) {
                font = 2;
            } else {
                font = 3;
            }

            String position = "" + (i + 1);
            String team = OffroadGame.texts[OffroadGame.rankTable[i][0] + 24];
            String time = formatTime(OffroadGame.rankTable[i][1]);
            BitmapFont.drawText(canvas, font, position, x1, oy + offset * i, anchorMiddle, -1);
            BitmapFont.drawText(canvas, font, team, x2, oy + offset * i, anchorTopLeft, -1);
            BitmapFont.drawText(canvas, font, time, x3, oy + offset * i, anchorTopLeft, -1);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[43]);
    }

    /**
     * Places one mark per checkpoint line, spread evenly over 40 percent of the screen height near
     * the right edge. Example: 5 lines on 240 by 320 give spacing 32 and marks at y 224, 192, 160,
     * 128 and 96, all at x 224. There must be at least two lines, since the count minus one is a
     * divisor.
     */
    public static void initGraphPoints() {
        graphPointCount = checkpointLines.length / 4;
        int spacing = ScreenSize.screenHeight * 40 / 100 / (graphPointCount - 1);
        int span = (graphPointCount - 1) * spacing + 1;
        int right = ScreenSize.screenWidth - ScreenSize.screenHeight * 5 / 100;
        int bottom = (ScreenSize.screenHeight + span) / 2;
        graphMarkWidth = 10;
        graphHeight = span;
        graphX = right - 5;
        graphY = bottom - graphHeight + 1;
        graphPoints = new int[graphPointCount * 3];

        for (int i = 0; i < graphPointCount * 3; i += 3) {
            graphPoints[i + 0] = right;
            graphPoints[i + 1] = bottom;
            graphPoints[i + 2] = 0;
            bottom -= spacing;
        }

        // The first mark starts in colour 0xFF00, and all other marks start at 0.
        graphPoints[2] = 0xFF00;
    }

    /**
     * Shows the nine standings with their points. Drawing also sets OffroadGame.playerPosition to
     * the row whose team id is 0.
     */
    public static void drawChampionshipStandings(Graphics canvas) {
        String title = OffroadGame.texts[48];
        String nameLabel = OffroadGame.texts[46];
        String pointsLabel = OffroadGame.texts[49];
        drawBackground(canvas);
        drawHeaderText(canvas, OffroadGame.texts[6], "");
        String shownTitle = OffroadGame.languageIndex == 4 && title.length() > 2 ? title.substring(0, 2) : title;
        String shownPoints = OffroadGame.languageIndex == 4 && pointsLabel.length() > 3 ? pointsLabel.substring(0, 3) : pointsLabel;
        int baseY = ScreenSize.screenHeight / 7;
        BitmapFont.drawText(canvas, 1, OffroadGame.texts[54] + " " + (OffroadGame.selectedTrack + 1) + " / 6", ScreenSize.screenWidth / 2,
                ScreenSize.screenHeight / 11, anchorMiddle, -1);
        BitmapFont.drawText(canvas, 1, shownTitle, ScreenSize.screenWidth * 10 / 100, baseY, anchorMiddle, -1);
        BitmapFont.drawText(canvas, 1, nameLabel, ScreenSize.screenWidth * 20 / 100, baseY, anchorTopLeft, -1);
        BitmapFont.drawText(canvas, 1, shownPoints, ScreenSize.screenWidth * 85 / 100, baseY, anchorMiddle, -1);
        int lineHeightValue = BitmapFont.getLineHeight(2);

        for (int i = 1; i <= 9; ++i) {
            int style;
            if (OffroadGame.standings[i - 1][0] == 0) {
                OffroadGame.playerPosition = i;
                style = 2;
            } else {
                style = 3;
            }

            BitmapFont.drawText(canvas, style, "" + i, ScreenSize.screenWidth / 10, baseY + lineHeightValue * i, anchorMiddle, -1);
            BitmapFont.drawText(canvas, style, OffroadGame.texts[OffroadGame.standings[i - 1][0] + 24], ScreenSize.screenWidth / 5, baseY + lineHeightValue * i, anchorTopLeft, -1);
            BitmapFont.drawText(canvas, style, "" + OffroadGame.standings[i - 1][2], ScreenSize.screenWidth * 10 / 12, baseY + lineHeightValue * i, anchorMiddle, -1);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[43]);
    }

    /**
     * Needs sheets[20] and images[55] loaded. The clip for the damage icons takes the full bounds
     * of sheets[20], and the strip starts to the right of the fuel gauge.
     */
    public static void initHudLayout() {
        hudBarWidth = sheets[20].maxX - sheets[20].minX;
        hudBarHeight = sheets[20].maxY - sheets[20].minY;
        hudStripX = hudPadding * 2 + images[55].getWidth();
        hudStripY = hudPadding;
        hudIconX = hudStripX;
        damageLevelA = 0;
        damageLevelB = 0;
        damageLevelC = 0;
    }

    /**
     * optionIndex selects the circuit picture images[22 + optionIndex], the best lap and the
     * medal, so it must stay between 0 and 5. A medal value outside 1 to 3 shows no cup.
     */
    public static void drawTrackSelect(Graphics canvas) {
        boolean showArrows = true;

        drawBackground(canvas);
        String title;
        String subtitle;

        // Mode 1 uses other header texts and draws no side arrows.
        if (OffroadGame.gameMode == 1) {
            title = OffroadGame.texts[6];
            subtitle = OffroadGame.texts[71];
            showArrows = false;
        } else {
            title = OffroadGame.texts[44];
            subtitle = OffroadGame.texts[72];
        }

        drawHeaderText(canvas, title, subtitle);
        drawTitledMenu(canvas, 22, ScreenSize.screenHeight * 18 / 100, showArrows);
        int timeLabelY = ScreenSize.screenHeight * 73 / 100;
        int bestLapY = ScreenSize.screenHeight * 79 / 100;

        BitmapFont.drawText(canvas, 3, OffroadGame.texts[15], ScreenSize.screenWidth / 2, timeLabelY, anchorMiddle, -1);
        BitmapFont.drawText(canvas, 3, formatTime(OffroadGame.bestLaps[optionIndex]), ScreenSize.screenWidth / 2, bestLapY, anchorMiddle, -1);

        Image cup;
        switch (OffroadGame.trackMedals[optionIndex]) {
            case 1: cup = images[48]; break; // Gold
            case 2: cup = images[49]; break; // Silver
            case 3: cup = images[50]; break; // Bronze
            default: cup = null; break;
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (cup != null) {
            int cupY = ScreenSize.screenHeight * 92 / 100;
            canvas.drawImage(cup, ScreenSize.screenWidth / 2, cupY, anchorCenter);
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[41]);
        drawBottomRightImage(canvas, images[40]);
    }

    /**
     * Lays out the speedometer, fuel gauge and touch icons from images already loaded. In touch
     * mode the brake hint starts fully visible and fades toward 1000 ms after frameTime. The time
     * and position text then sit to the left of the pause icon.
     */
    public static void initHudPositions() {
        speedometerX = speedometerWidth / 2 + marginX;
        speedometerY = ScreenSize.screenHeight;
        fuelBarBounds = new int[4];
        fuelBarBounds[3] = images[54].getHeight();
        fuelBarBounds[2] = images[54].getWidth();
        fuelBarBounds[0] = hudPadding + fuelOffsetX;
        fuelBarBounds[1] = hudPadding + fuelOffsetY;
        fuelPercent = 100;
        if (OffroadGame.touchControls) {
            brakeIconX = ScreenSize.screenWidth / 2 - images[51].getWidth() / 2;
            brakeIconY = ScreenSize.screenHeight - images[51].getHeight() - 1;
            fadeActive = true;
            hintEndTime = OffroadGame.frameTime + 1000L;
        } else {
            fadeActive = false;
        }

        pauseIconX = ScreenSize.screenWidth - images[42].getWidth() - hudPadding;
        pauseIconY = hudPadding;
        if (OffroadGame.touchControls) {
            lapTextX = ScreenSize.screenWidth - images[42].getWidth() - hudPadding * 2;
        } else {
            lapTextX = ScreenSize.screenWidth - hudPadding;
        }
    }

    /**
     * Shows the finish flag and message. When a record is beaten, texts[15] blinks, hidden on
     * every call where blinkTick is a multiple of 20.
     */
    public static void drawFinish(Graphics canvas) {
        drawBackground(canvas);
        int screenMidX = ScreenSize.screenWidth / 2;
        int medalY = ScreenSize.screenHeight * 57 / 100;
        int messageY = ScreenSize.screenHeight * 37 / 100;
        canvas.drawImage(images[21], screenMidX, medalY, anchorCenter);
        BitmapFont.drawText(canvas, 1, OffroadGame.texts[70], screenMidX, messageY, anchorCenter, -1);
        if (OffroadGame.recordBeaten) {
            if (blinkTick % 20 == 0) {
                blinkOn = false;
            } else {
                blinkOn = true;
            }

            ++blinkTick;
            if (blinkOn) {
                BitmapFont.drawText(canvas, 1, OffroadGame.texts[15], screenMidX, ScreenSize.screenHeight * 24 / 100, anchorCenter, -1);
            }
        }

        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        drawBottomLeftImage(canvas, images[43]);
    }

    public static void createPlayerCar() {
        // the car starts in the middle of the first checkpoint line
        int startX = (checkpointLines[0] + checkpointLines[2]) / 2;
        int startY = (checkpointLines[1] + checkpointLines[3]) / 2;
        // selectedTrack must be 0 to 5 to index spawnAngles.
        short heading = spawnAngles[OffroadGame.selectedTrack];
        OffroadGame.vehicle = new PlayerCar(startX, startY, OffroadGame.renderer);
        PlayerCar.setHeading(heading);
    }

    /**
     * Picks the background from screenState: the menu image, white, black, or a fallback fill.
     * State 20 draws the whole race scene.
     */
    public static void drawBackground(Graphics canvas) {
        resetClip(canvas);
        switch (OffroadGame.screenState) {
            case 1:
                canvas.drawImage(images[3], 0, 0, anchorTopLeft);
                break;
            case 2:
                canvas.setColor(0xFFFFFF);
                canvas.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                break;
            case 3:
            case 5:
            case 13:
            case 14:
            case 16:
            case 17:
            case 26:
            case 28:
            case 30:
            case 31:
            case 33:
            case 40:
            case 42:
            case 43:
            case 46:
            case 47:
            case 49:
                canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                canvas.drawImage(images[3], 0, 0, anchorTopLeft);
                break;
            case 9:
            case 12:
            case 18:
            case 19:
            case 27:
            case 48:
                canvas.setColor(0, 0, 0);
                canvas.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                break;
            case 20:
                drawGameScene(canvas);
                break;
            default:
                canvas.setColor(0x700A31);
                canvas.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                break;
        }
    }

    public static int getFinishLineY() {
        // Returns the upper y of the two endpoints of the first checkpoint line.
        return Math.min(checkpointLines[1], checkpointLines[3]);
    }

    public static void drawLogo(Graphics canvas) {
        drawBackground(canvas);
        canvas.drawImage(images[0], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, anchorCenter);
    }

    /**
     * Creates 20 flakes spread over the screen. Weather 2 gets grey levels of 80 plus a
     * randomBelow(155) value, weather 3 gets 255 and any other weather stays at 0. windAngle is
     * the angle that updateSnow and drawGameScene pass to FixedMath.
     */
    private static void initSnow() {
        snowX = new int[20];
        snowY = new int[20];
        snowShade = new int[20];

        for (int i = 0; i < 20; ++i) {
            // Unlike the respawn in updateSnow, the first flakes are spread over the visible
            // screen only.
            snowX[i] = Math.abs(OffroadGame.randomBelow(ScreenSize.screenWidth));
            snowY[i] = Math.abs(OffroadGame.randomBelow(ScreenSize.screenHeight));
            if (OffroadGame.weather == 2) {
                snowShade[i] = Math.abs(OffroadGame.randomBelow(155)) + 80;
            } else if (OffroadGame.weather == 3) {
                snowShade[i] = 255;
            }
        }

        windAngle = 250;
    }

    /**
     * The fill is frameStep over frameLimit of the bar width, less 2, and 3 rows high. Example: a
     * 240-wide screen gives a 144-wide bar, so step 5 of 10 fills 70.
     */
    public static void drawProgressBar(Graphics canvas) {
        drawBackground(canvas);
        BitmapFont.drawText(canvas, 2, OffroadGame.texts[3], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2 - lineHeight / 2, anchorCenter, -1);
        int barWidth = ScreenSize.screenWidth * 3 / 5;
        canvas.setClip(ScreenSize.screenWidth / 5, ScreenSize.screenHeight / 2, barWidth + 1, menuBarHeight + 1);
        canvas.setColor(0xFEFFFD);
        canvas.fillRect(ScreenSize.screenWidth / 5 + 2, ScreenSize.screenHeight / 2 + 2, OffroadGame.frameStep * barWidth / OffroadGame.frameLimit - 2, 3);
        canvas.setColor(0xE4BD00);
        canvas.drawRect(ScreenSize.screenWidth / 5, ScreenSize.screenHeight / 2, barWidth, menuBarHeight);
    }

    public static void drawCover(Graphics canvas) {
        canvas.drawImage(images[1], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, anchorCenter);
    }

    /**
     * Sets the OffroadGame row bounds around the option button. firstStart chooses which corner
     * icon is drawn.
     */
    public static void drawLanguageSelect(Graphics canvas) {
        int buttonWidth = images[44].getWidth();
        int buttonHeight = images[57].getHeight();
        int iconWidth = images[39].getWidth();
        int screenCenterX = ScreenSize.screenWidth / 2;
        int leftButtonX = screenCenterX - buttonWidth / 2 - iconWidth * 2 / 3;
        int rightButtonX = buttonWidth / 2 + screenCenterX + iconWidth * 2 / 3;
        drawBackground(canvas);
        canvas.drawImage(images[45], ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 40, anchorMiddle);
        int headingY = listStartY;
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        BitmapFont.drawText(canvas, 0, OffroadGame.texts[60], ScreenSize.screenWidth / 2, headingY, anchorMiddle, -1);
        // The option row sits one font-0 line plus 90 percent of a font-2 line below the heading.
        int optionsY = BitmapFont.getLineHeight(0) + headingY + BitmapFont.getLineHeight(2) * 90 / 100;
        canvas.drawImage(images[44], screenCenterX, optionsY, anchorCenter);
        canvas.drawImage(images[57], leftButtonX, optionsY, anchorCenter);
        canvas.drawImage(images[43], rightButtonX, optionsY, anchorCenter);
        OffroadGame.rowLeft = (ScreenSize.screenWidth - images[44].getWidth()) / 2;
        OffroadGame.rowRight = ScreenSize.screenWidth - OffroadGame.rowLeft;
        OffroadGame.rowTop = optionsY - buttonHeight / 2;
        OffroadGame.rowBottom = buttonHeight / 2 + optionsY;
        BitmapFont.drawText(canvas, 3, itemLabels[optionIndex], ScreenSize.screenWidth / 2, optionsY, anchorCenter, -1);
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (!OffroadGame.firstStart) {
            drawBottomRightImage(canvas, images[40]);
        } else {
            drawBottomLeftImage(canvas, images[41]);
        }
    }

    /**
     * Clears the screen to black and draws a white border on its outermost pixels.
     */
    private static void drawPanelFrame(Graphics canvas) {
        canvas.setClip(0, 0, screenWidth, screenHeight);
        canvas.setColor(0, 0, 0);
        canvas.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        canvas.setColor(0xFFFFFF);
        canvas.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    }

    private static void resetClip(Graphics canvas) {
        canvas.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Draws each mark as a short horizontal tick in its own colour, joined to the previous mark by
     * a line in the current colour. The clip keeps the drawing inside the graph box set by
     * initGraphPoints.
     */
    private static void drawGraph(Graphics canvas) {
        canvas.setClip(graphX, graphY, graphMarkWidth, graphHeight);
        int prevY = 0;
        int prevX = 0;

        for (int i = 0; i < graphPointCount * 3; i += 3) {
            int nx = graphPoints[i + 0];
            int ny = graphPoints[i + 1];
            canvas.setColor(graphPoints[i + 2]);
            canvas.drawLine(nx - 5, ny, nx + 5, ny);
            if (i > 0) {
                // The joining line starts one pixel above the previous mark.
                --prevY;
                canvas.drawLine(prevX, prevY, nx, ny);
            }

            prevY = ny;
            prevX = nx;
        }
    }
}
