/*
 * Runs the whole game as a state machine on the integer screenState. tick does the timed work of
 * the logo, loading and race states, and paint draws the screen the state names. Key and pointer
 * events become the abstract actions UP to BACK, and action turns those into state changes.
 * Loading takes one step per tick, with states 9 and 19 counting frameStep up, so the progress bar
 * can be drawn between steps. A race runs in state 27, where raceTick moves the player car and the
 * clock; at the end the player is ranked against rivals whose times come from the track's pace
 * line.
 */
package com.renrolia.offroad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import com.renrolia.arabic.ArabicShaper;
import com.renrolia.arabic.BitmapFont;
import com.renrolia.arabic.RandomUtil;
import com.renrolia.arabic.ScreenSize;

import port.platform.Canvas;
import port.platform.Device;
import port.platform.graphics.Graphics;

/**
 * The game: the canvas the device shows, its screens and the race. A thread ticks 20 times a
 * second, updating the current state and repainting it. Input arrives between ticks, never during
 * one, because both hold the canvas lock.
 */
public final class OffroadGame extends Canvas implements Runnable {
    public static OffroadGame instance;
    public static GameRenderer renderer;
    public static PlayerCar vehicle;
    public static String[] texts;
    /**
     * Chooses the screen: tick, paint, action and the pointer handlers each switch on it. Apart
     * from the constructor, only setState changes it.
     */
    public static int screenState;
    public static int previousState;
    public static int languageIndex;
    /**
     * There are three Latin-script tables, plus one option for Arabic and one for Bengali, each
     * only when its font flag is set, so 3 to 5 options in all.
     */
    public static int languageCount = 3 + (BitmapFont.arabicAlefDiffers ? 1 : 0) + (BitmapFont.bengaliRaDiffers ? 1 : 0);
    public static boolean soundEnabled;
    public static boolean touchControls;
    public static boolean tiltAvailable;
    public static boolean tiltSteering;
    public static boolean firstStart;
    public static int gameMode;
    public static int selectedVehicle;
    public static int selectedTrack;
    public static int weather;
    public static int terrain;
    /**
     * For each of the six tracks, the two numbers of the track file's grip line, stored under
     * selectedTrack when that file loads.
     */
    public static int[] turnMotionWeight = new int[6];
    public static int[] turnFacingWeight = new int[6];
    /**
     * Ticks each of the nine rivals needs from one checkpoint line to the next, from the track
     * file.
     */
    public static int[] rivalPace = new int[9];
    /**
     * For each block type, the bump, wall and ground polylines of blocks.txt as flat number lists,
     * empty when a block has none.
     */
    public static int[][] bumpShapes;
    public static int[][] wallShapes;
    public static int[][] groundShapes;
    /**
     * For each block type, its tiles row by row, with widths and heights in tiles.
     */
    public static short[][] rawTileMap;
    public static short[] rawTileWidths;
    public static short[] rawTileHeights;
    /**
     * Step counter shared by the logo timer and both loaders. frameLimit is the step count that
     * ends menu loading; for race loading it is the number of steps, including the final startRace
     * step.
     */
    public static int frameStep;
    public static int frameLimit = 1;
    /**
     * Race time in milliseconds, 50 per race tick, counting through the countdown as well.
     */
    public static long frameTime;
    public static long raceStartTime;
    /**
     * Countdown length in milliseconds; startRace turns it into the negative starting value of
     * raceTicks.
     */
    public static long raceTimeLimit = 4000L;
    /**
     * The race clock in ticks, negative during the countdown.
     */
    public static int raceTicks;
    public static int racePosition;
    /**
     * Rows of {racer id, ticks}, sorted fastest first; id 0 is the player and ids 1 to 9 are the
     * rivals.
     */
    public static int[][] rankTable = new int[10][2];
    /**
     * Championship points by finishing place, where index 0 is first.
     */
    public static int[] rankPoints = {10, 8, 6, 5, 4, 3, 2, 1, 0, 0};
    /**
     * Championship rows of {racer id, total ticks, points}, kept sorted by scoreChampionship.
     */
    public static int[][] standings = new int[10][3];
    /**
     * The player's 1-based row in standings after the last scoring.
     */
    public static int playerPosition;
    public static boolean championshipWon;
    /**
     * For each track, the best finishing clock in ticks, 0 while none is set.
     */
    public static int[] bestLaps = new int[6];
    /**
     * For each track, the best place earned from 1 to 3, 0 while none.
     */
    public static int[] trackMedals = new int[6];
    public static boolean recordBeaten;
    public static int crashCount;
    public static int hitCount;
    public static int offerContinue;
    public static boolean showDebugLines;
    /**
     * Paging of text screens 18 and 48: wrappedText holds textLines lines, shown linesPerPage at a
     * time.
     */
    public static int pageIndex;
    public static int pageCount;
    public static int linesPerPage;
    public static int textLines;
    public static String[] wrappedText;
    /**
     * The bottom band of the screen, one line tall, where presses act as soft keys; initLayout
     * sets it.
     */
    public static int panelX;
    public static int panelY;
    public static int panelHeight;
    public static int backY;
    public static int backHeight;
    /**
     * Bounds of the option row on the car, track and language screens. A press left of rowLeft
     * acts as LEFT, and one at or past rowRight acts as RIGHT.
     */
    public static int rowLeft;
    public static int rowRight;
    public static int rowTop;
    public static int rowBottom;

    /**
     * Abstract actions made from keys and presses. 0 means a key with no action, but a screen that
     * takes any input, such as the cover in state 40, still moves on for it.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, SELECT = 5, BACK = 6;
    /**
     * Resource ids loaded as images, one per tick, from menu loading step 2 on.
     */
    private static final byte[] MENU_IMAGES = {1, 3, 16, 17, 18, 22, 39, 40, 41, 43, 44, 45, 47, 48, 49, 50, 57, 59, 60};
    /**
     * Race resources loaded one per tick after the track, block and car steps: this list with kind
     * 0, the next with kind 1.
     */
    private static final byte[] RACE_SHEETS = {3, 8, 9, 10, 11, 18, 20, 21};
    private static final byte[] RACE_IMAGES = {2, 21, 42, 46, 51, 52, 53, 54, 55, 56, 58};
    /**
     * Track keywords whose numbers are collected; the index picks both the records list and the
     * GameRenderer array the numbers end up in.
     */
    private static final String[] TRACK_RECORDS = {"block", "object", "checkpoint", "barrier"};
    /**
     * Keeps the tick thread looping; showNotify sets it and only the exit confirmation clears it.
     */
    private static boolean running;
    /**
     * True while the on-screen brake is held. Drags don't steer during that time, and the release
     * gives the throttle back.
     */
    private static boolean braking;

    /**
     * Only resource 0 is loaded here. The fonts, texts and menu images come later in state 9, one
     * per tick, after logo state 2.
     */
    public OffroadGame() {
        instance = this;
        touchControls = Device.hasTouchScreen();
        tiltAvailable = Device.hasTiltSensor();
        renderer = new GameRenderer(this);
        GameRenderer.loadResource((byte) 0, (byte) 1);
        screenState = 2;
        frameStep = 0;
    }

    protected void showNotify() {
        // The running check keeps a second showNotify from starting a second thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (running) {
            // The time taken before the tick lets the sleep fill out the rest of the 50 ms period.
            long start = System.currentTimeMillis();
            synchronized (this) {
                tick();
            }

            repaint();
            try {
                // Sleeps for what is left of 50 ms, at least 1 ms. A tick and repaint request
                // taking 12 ms sleep 38 ms; one taking 60 ms sleeps 1 ms.
                Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One game tick of the current state.
     */
    public void tick() {
        // Only the logo, the two loaders and the race do work on ticks; every other screen changes
        // only on input.
        switch (screenState) {
            case 2:
                // the logo stays two seconds
                if (++frameStep == 40) {
                    frameStep = 0;
                    // Steps 0 and 1 load the fonts and texts, then each later step loads one
                    // image. With 19 images the limit is 21: step 20 loads the last image and the
                    // state moves to 40.
                    frameLimit = MENU_IMAGES.length + 2;
                    setState(9);
                }
                break;
            case 9:
                // The layout needs the font heights, so it runs alongside the fonts at step 0; the
                // texts follow at step 1.
                if (frameStep == 0) {
                    BitmapFont.loadFonts();
                    initLayout();
                } else if (frameStep == 1) {
                    loadTexts(0);
                } else {
                    GameRenderer.loadResource(MENU_IMAGES[frameStep - 2], (byte) 1);
                }

                if (++frameStep == frameLimit) {
                    setState(40);
                }
                break;
            case 19:
                // loadRace resets frameStep before this state begins.
                loadRaceStep();
                break;
            case 27:
                raceTick();
                break;
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        switch (screenState) {
            case 2:
                GameRenderer.drawLogo(g);
                break;
            case 9:
            case 19:
                // the bar needs the fonts and texts that the first loading steps bring
                if (texts != null) {
                    GameRenderer.drawProgressBar(g);
                }
                break;
            case 40:
                GameRenderer.drawBackground(g);
                GameRenderer.drawCover(g);
                break;
            case 12:
                GameRenderer.drawSoundPrompt(g);
                break;
            case 46:
            case 49:
                GameRenderer.drawLanguageSelect(g);
                break;
            case 1:
            case 5:
            case 31:
            case 33:
                GameRenderer.drawButtonMenu(g);
                break;
            case 3:
                GameRenderer.drawTextMenu(g, texts[36]);
                break;
            case 28:
                GameRenderer.drawTextMenu(g, texts[5]);
                break;
            case 18:
            case 48:
                GameRenderer.drawPagedList(g, GameRenderer.currentTitle);
                break;
            case 10:
                GameRenderer.drawExitConfirm(g);
                break;
            case 16:
            case 43:
                GameRenderer.drawCarSelect(g, texts[40]);
                break;
            case 17:
            case 30:
                GameRenderer.drawTrackSelect(g);
                break;
            case 27:
                GameRenderer.drawGameScene(g);
                break;
            case 11:
                GameRenderer.drawQuitConfirm(g);
                break;
            case 15:
                GameRenderer.drawRestartConfirm(g);
                break;
            case 20:
                GameRenderer.drawButtonMenu(g);
                // An empty tank and a broken car both end in state 20; the fuel test picks which
                // image is drawn over the menu.
                GameRenderer.drawRaceOverImage(g, PlayerCar.fuel == 0 ? 52 : 53);
                break;
            case 13:
                GameRenderer.drawFinish(g);
                break;
            case 14:
                GameRenderer.drawRaceResults(g);
                break;
            case 26:
                GameRenderer.drawChampionshipRaceResults(g);
                break;
            case 42:
                GameRenderer.drawChampionshipStandings(g);
                break;
            case 47:
                GameRenderer.drawChampionshipResult(g);
                break;
            default:
                break;
        }
    }

    protected void keyPressed(int key) {
        // In a race, keys act on both press and release; elsewhere only presses count, and they
        // are mapped to actions.
        if (screenState == 27) {
            raceKey(key, true);
        } else {
            // The fire key and the left soft key both select, and the right soft key goes back;
            // any other key gives 0.
            action(key == KEY_UP ? UP : key == KEY_DOWN ? DOWN : key == KEY_LEFT ? LEFT : key == KEY_RIGHT ? RIGHT
                    : key == SOFT_RIGHT ? BACK : key == KEY_FIRE || key == SOFT_LEFT ? SELECT : 0);
        }
    }

    protected void keyReleased(int key) {
        if (screenState == 27) {
            raceKey(key, false);
        }
    }

    /**
     * In a race: the pause icon pauses, the brake icon brakes while held, and a press elsewhere
     * turns toward its half of the screen. Elsewhere: the bottom band holds the soft keys and
     * corner icons, then menu rows, option rows with their side arrows, and page halves answer.
     */
    protected void pointerPressed(int x, int y) {
        if (screenState == 27) {
            // The pause and brake areas are the size of their icons' images, placed at positions
            // kept by the renderer.
            if (pointInRect(x, y, GameRenderer.pauseIconX, GameRenderer.pauseIconY, GameRenderer.images[42].getWidth(), GameRenderer.images[42].getHeight())) {
                pause();
            } else if (pointInRect(x, y, GameRenderer.brakeIconX, GameRenderer.brakeIconY, GameRenderer.images[51].getWidth(), GameRenderer.images[51].getHeight())) {
                braking = true;
                // Braking lifts the throttle; releasing the press puts it back.
                PlayerCar.releaseThrottle();
            } else if (!tiltSteering) {
                // With tilt steering on, a press turns nothing.
                steer(x < ScreenSize.screenWidth / 2 ? -1 : 1);
            }
        } else if (y >= panelY) {
            action(x < ScreenSize.screenWidth / 2 ? SELECT : BACK);
        } else if (screenState == 18 || screenState == 48) {
            action(y < ScreenSize.screenHeight / 2 ? UP : DOWN);
        } else if (isList()) {
            // Division truncates toward zero, so with lineHeight 20 a press at listStartY - 5
            // gives row 0; the y check rejects it.
            int row = (y - GameRenderer.listStartY) / GameRenderer.lineHeight;
            if (y >= GameRenderer.listStartY && row < GameRenderer.menuItems.length) {
                GameRenderer.selectedItem = row;
                action(SELECT);
            }
        } else if (screenState == 16 || screenState == 43 || screenState == 17 || screenState == 30 || screenState == 46 || screenState == 49) {
            // Presses above or below the option row are ignored.
            if (y >= rowTop && y < rowBottom) {
                action(x < rowLeft ? LEFT : x >= rowRight ? RIGHT : SELECT);
            }
        } else {
            action(SELECT);
        }
    }

    protected void pointerDragged(int x, int y) {
        // Each drag event re-steers toward the finger's half; steer ignores a repeat of the turn
        // already held.
        if (screenState == 27 && !braking && !tiltSteering) {
            steer(x < ScreenSize.screenWidth / 2 ? -1 : 1);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (screenState == 27) {
            // Releasing the brake puts the throttle back and leaves the turn as it is; any other
            // release stops turning.
            if (braking) {
                braking = false;
                PlayerCar.applyThrottle();
            } else if (!tiltSteering) {
                steer(0);
            }
        }
    }

    /**
     * These screens are drawn as menuItems rows with a selectedItem; UP, DOWN and row presses work
     * only on them.
     */
    private static boolean isList() {
        return screenState == 1 || screenState == 3 || screenState == 5 || screenState == 20 || screenState == 28 || screenState == 31 || screenState == 33;
    }

    /**
     * Keeps the screen being left in previousState.
     */
    private static void setState(int state) {
        previousState = screenState;
        screenState = state;
    }

    /**
     * The row is reset before the menu loads, so a caller that wants another row sets selectedItem
     * after this call.
     */
    private static void openMenu(int state, int menu) {
        setState(state);
        GameRenderer.selectedItem = 0;
        GameRenderer.loadResource((byte) menu, (byte) 3);
    }

    /**
     * Menu actions of every screen but the race. UP and DOWN move through menu rows.
     */
    private static void action(int action) {
        // Rows are compared with texts entries by ==, so menuItems must hold the very same String
        // objects as texts. The row is read before the switch, as it stood when the action came.
        String item = isList() ? GameRenderer.menuItems[GameRenderer.selectedItem] : null;
        if (isList() && (action == UP || action == DOWN)) {
            int count = GameRenderer.menuItems.length;
            // Adding count - 1 steps back with wrap-around: with 5 rows and row 0 selected, UP
            // gives (0 + 4) % 5 = 4, the last row.
            GameRenderer.selectedItem = (GameRenderer.selectedItem + (action == UP ? count - 1 : 1)) % count;
            return;
        }

        switch (screenState) {
            case 40:
                setState(12);
                break;
            case 12:
                // SELECT turns sound on and BACK leaves it off; both lead to the first-run
                // language choice.
                if (action == SELECT || action == BACK) {
                    soundEnabled = action == SELECT;
                    firstStart = true;
                    openLanguages(46);
                }
                break;
            case 46:
            case 49:
                if (action == LEFT || action == RIGHT) {
                    GameRenderer.optionIndex = nextOption(action, languageCount);
                } else if (action == SELECT) {
                    // Options map to table numbers as follows. With both font flags set, options 0
                    // to 4 are tables 0 to 4. With only the Bengali flag, option 3 loads table 4.
                    // With only the Arabic flag, option 3 is table 3.
                    loadTexts(GameRenderer.optionIndex < 3 || BitmapFont.arabicAlefDiffers ? GameRenderer.optionIndex : 4);
                    // The first-run choice leads to the main menu; the choice made from the
                    // options list returns there with row 1 selected.
                    if (screenState == 46) {
                        firstStart = false;
                        openMenu(5, 0);
                    } else {
                        openMenu(3, 2);
                        GameRenderer.selectedItem = 1;
                    }
                } else if (action == BACK && screenState == 49) {
                    openMenu(3, 2);
                    GameRenderer.selectedItem = 1;
                }
                break;
            case 5:
                if (action == SELECT) {
                    if (item == texts[4]) {
                        openMenu(33, 1);
                        GameRenderer.titleText = texts[4];
                    } else if (item == texts[36]) {
                        openMenu(3, 2);
                    } else if (item == texts[8]) {
                        openPages(18, texts[8], texts[16]);
                    } else if (item == texts[9]) {
                        openPages(48, texts[9], texts[17]);
                    } else {
                        // Any other main menu row asks to exit.
                        setState(10);
                    }
                }
                break;
            case 33:
                if (action == SELECT) {
                    // gameMode 1 runs the six-track series scored in standings; any other row
                    // gives a single race.
                    gameMode = item == texts[6] ? 1 : 0;
                    openCarSelect();
                } else if (action == BACK) {
                    openMenu(5, 0);
                }
                break;
            case 3:
                if (action == SELECT) {
                    if (item == texts[7]) {
                        openMenu(31, 9);
                        GameRenderer.titleText = texts[7];
                    } else if (item == texts[60]) {
                        openLanguages(49);
                    } else {
                        // Any other options row toggles tilt steering in place.
                        tiltSteering = !tiltSteering;
                    }
                } else if (action == BACK) {
                    openMenu(5, 0);
                    GameRenderer.selectedItem = 1;
                }
                break;
            case 31:
                if (action == SELECT || action == BACK) {
                    if (action == SELECT) {
                        // Row 0 turns sound on and any other row turns it off; BACK keeps the
                        // setting.
                        soundEnabled = GameRenderer.selectedItem == 0;
                    }
                    openMenu(3, 2);
                }
                break;
            case 18:
            case 48:
                if (action == UP && pageIndex > 0) {
                    --pageIndex;
                } else if (action == DOWN && pageIndex < pageCount - 1) {
                    ++pageIndex;
                } else if (action == BACK) {
                    openMenu(5, 0);
                    GameRenderer.selectedItem = previousState == 18 ? 2 : 3;
                }
                break;
            case 10:
                if (action == SELECT) {
                    // The tick thread stops once its current pass of the loop ends.
                    running = false;
                    Device.exit();
                } else if (action == BACK) {
                    openMenu(5, 0);
                    GameRenderer.selectedItem = 4;
                }
                break;
            case 16:
            case 43:
                if (action == LEFT || action == RIGHT) {
                    GameRenderer.optionIndex = nextOption(action, 3);
                } else if (action == SELECT) {
                    selectedVehicle = GameRenderer.optionIndex;
                    if (gameMode == 1) {
                        // A new series starts all ten racers, in id order, from zero points and
                        // zero time, at track 0. State 30 takes no LEFT or RIGHT, so the series
                        // tracks come in order.
                        for (int id = 0; id < 10; ++id) {
                            standings[id] = new int[]{id, 0, 0};
                        }

                        selectedTrack = 0;
                        openTrackSelect(30);
                    } else {
                        openTrackSelect(17);
                    }
                } else if (action == BACK) {
                    openMenu(33, 1);
                    // gameMode 1 returns to row 0, and gameMode 0 to row 1.
                    GameRenderer.selectedItem = 1 - gameMode;
                }
                break;
            case 17:
                if (action == LEFT || action == RIGHT) {
                    GameRenderer.optionIndex = nextOption(action, 6);
                } else if (action == SELECT) {
                    selectedTrack = GameRenderer.optionIndex;
                    loadRace();
                } else if (action == BACK) {
                    openCarSelect();
                }
                break;
            case 30:
                if (action == SELECT) {
                    loadRace();
                } else if (action == BACK) {
                    openMenu(5, 0);
                }
                break;
            case 28:
                // Resuming calls applyThrottle only with touch controls, which keep the throttle
                // on between brake presses; pause left the car coasting.
                if (action == SELECT && item == texts[11] || action == BACK) {
                    setState(27);
                    if (touchControls) {
                        PlayerCar.applyThrottle();
                    }
                } else if (action == SELECT && item == texts[52]) {
                    setState(15);
                } else if (action == SELECT && item == texts[7]) {
                    soundEnabled = !soundEnabled;
                } else if (action == SELECT && item == texts[82]) {
                    tiltSteering = !tiltSteering;
                } else if (action == SELECT) {
                    setState(11);
                }
                break;
            case 11:
            case 15:
                // State 11 quits to the main menu and state 15 restarts the same race; BACK in
                // either returns to the pause menu.
                if (action == SELECT && screenState == 11) {
                    openMenu(5, 0);
                } else if (action == SELECT) {
                    loadRace();
                } else if (action == BACK) {
                    openMenu(28, 6);
                }
                break;
            case 20:
                // The texts[12] row runs the race again; any other row continues.
                if (action == SELECT && item == texts[12]) {
                    loadRace();
                } else if (action == SELECT) {
                    // Continue: the championship goes on with the player last and no points
                    rankRace(true);
                    scoreChampionship();
                    setState(26);
                }
                break;
            case 13:
                if (action == SELECT) {
                    // A series race shows the series results first; a single race shows its own
                    // results.
                    setState(gameMode == 1 ? 26 : 14);
                }
                break;
            case 14:
                if (action == SELECT) {
                    openMenu(1, 7);
                }
                break;
            case 1:
                // The texts[55] row runs the same track again; anything else goes to the main
                // menu.
                if (action == SELECT && item == texts[55]) {
                    loadRace();
                } else if (action == SELECT || action == BACK) {
                    openMenu(5, 0);
                }
                break;
            case 26:
                if (action == SELECT) {
                    setState(42);
                }
                break;
            case 42:
                // After each series race the next track follows, up to the sixth (index 5). After
                // that, the series counts as won only when the player is first overall.
                if (action == SELECT && selectedTrack < 5) {
                    ++selectedTrack;
                    openTrackSelect(30);
                } else if (action == SELECT) {
                    championshipWon = playerPosition == 1;
                    setState(47);
                }
                break;
            case 47:
                if (action == SELECT) {
                    openMenu(5, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The option row's next label to the right, or to the left for LEFT, wrapping around count.
     */
    private static int nextOption(int action, int count) {
        // Adding count - 1 steps back with wrap-around: with 6 tracks and index 0, LEFT gives 5.
        return (GameRenderer.optionIndex + (action == LEFT ? count - 1 : 1)) % count;
    }

    private static void openLanguages(int state) {
        openMenu(state, 8);
        // Without the Arabic option, table 4 sits at option 3, so it maps back there.
        GameRenderer.optionIndex = languageIndex < 4 || BitmapFont.arabicAlefDiffers ? languageIndex : 3;
    }

    private static void openCarSelect() {
        openMenu(gameMode == 1 ? 43 : 16, 4);
        GameRenderer.optionIndex = selectedVehicle;
    }

    private static void openTrackSelect(int state) {
        openMenu(state, 5);
        GameRenderer.optionIndex = selectedTrack;
    }

    private static void openPages(int state, String title, String body) {
        GameRenderer.currentTitle = title;
        wrappedText = BitmapFont.wrapText(new String[]{body}, GameRenderer.listWidth);
        textLines = wrappedText.length;
        // Rounds up: 25 lines at 10 a page make 3 pages, and an empty text makes 0.
        pageCount = (textLines + linesPerPage - 1) / linesPerPage;
        pageIndex = 0;
        setState(state);
    }

    /**
     * Lays out what the renderer and the touch areas measure in lines of the menu font.
     */
    private static void initLayout() {
        // Rows are half again the height of the menu font: a 12-pixel font gives 18.
        GameRenderer.lineHeight = BitmapFont.getLineHeight(0) * 3 / 2;
        panelX = GameRenderer.marginX;
        panelHeight = GameRenderer.lineHeight;
        // The bottom band sits one margin above the bottom edge of the screen.
        panelY = ScreenSize.screenHeight - panelHeight - GameRenderer.marginX;
        backY = panelY;
        backHeight = panelHeight;
        GameRenderer.listWidth = ScreenSize.screenWidth - GameRenderer.marginX * 4;
        GameRenderer.listItemY = GameRenderer.lineHeight * 2;
        GameRenderer.arrowDownY = panelY - GameRenderer.marginX;
        // Paged text uses font 3's line height and fits between the first list row and the down
        // arrow.
        linesPerPage = (GameRenderer.arrowDownY - GameRenderer.listItemY) / BitmapFont.getLineHeight(3);
    }

    /**
     * Loads the text table of a language: 0 to 2 are Latin-script, drawn with the bitmap fonts,
     * 3 Arabic and 4 Bengali, drawn with the system font. Arabic is shaped once, here, in every
     * table (each names the Arabic language), each line between '^' breaks on its own so that the
     * lines keep their order. Lines with no Arabic letter stay as they are.
     */
    public static void loadTexts(int language) {
        // Each text sits at the index of its line in the file, so texts[n] is the file's line n +
        // 1.
        String[] lines = readLines("lang" + language + ".txt");
        for (int i = 0; i < lines.length; ++i) {
            if (!ArabicShaper.isArabic(lines[i])) {
                continue;
            }

            // The -1 limit keeps empty parts, so "a^^" splits into three parts and rejoins with
            // both breaks instead of losing them.
            String[] parts = lines[i].split("\\^", -1);
            for (int p = 0; p < parts.length; ++p) {
                parts[p] = ArabicShaper.shapeArabic(parts[p]);
            }

            lines[i] = String.join("^", parts);
        }

        languageIndex = language;
        texts = lines;
        // Latin tables use encoding mode 1; Arabic and Bengali use mode 0.
        BitmapFont.setEncodingMode(language < 3 ? 1 : 0);
    }

    private static String[] readLines(String name) {
        ArrayList<String> lines = new ArrayList<String>();
        // The try block closes the stream. An IOException is printed, and the lines read before it
        // are kept, which may be none.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(GameRenderer.resourceLoader.readData(name), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Skips the keyword in words[0]. Short.parseShort throws NumberFormatException on a word that
     * is not a number or is outside -32768 to 32767.
     */
    private static short[] numbers(String[] words) {
        short[] values = new short[words.length - 1];
        for (int i = 1; i < words.length; ++i) {
            values[i - 1] = Short.parseShort(words[i]);
        }

        return values;
    }

    /**
     * Each value keeps its sign, so -5 stays -5.
     */
    private static int[] widen(short[] values) {
        int[] wide = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            wide[i] = values[i];
        }

        return wide;
    }

    /**
     * Reads a track: each line a keyword and numbers (see the files). Block and object records
     * must come sorted on the axis that the layout searches, y for layout 0.
     */
    public static void loadTrackFile(String name) {
        String[] lines = readLines(name);
        // Each list has room for five numbers per line of the file, so a record line must carry at
        // most five numbers.
        short[][] records = new short[TRACK_RECORDS.length][lines.length * 5];
        int[] counts = new int[TRACK_RECORDS.length];
        for (int i = 0; i < lines.length; ++i) {
            String[] words = lines[i].trim().split("\\s+");
            // Blank lines and # lines give no numbers: a blank line trimmed and split gives a
            // single empty word.
            short[] values = words[0].length() == 0 || words[0].startsWith("#") ? new short[0] : numbers(words);
            if (words[0].equals("weather")) {
                weather = values[0];
            } else if (words[0].equals("terrain")) {
                terrain = values[0];
            } else if (words[0].equals("layout")) {
                GameRenderer.layoutMode = values[0];
            } else if (words[0].equals("grip")) {
                // Grip is stored under selectedTrack, so the track must be chosen before its file
                // is read.
                turnMotionWeight[selectedTrack] = values[0];
                turnFacingWeight[selectedTrack] = values[1];
            } else if (words[0].equals("pace")) {
                // Replaces the array with as many entries as the line holds; rankRace and
                // updateRacePosition read nine.
                rivalPace = widen(values);
            }

            // A keyword may appear on many lines, and its numbers are appended in file order.
            for (int t = 0; t < TRACK_RECORDS.length; ++t) {
                if (words[0].equals(TRACK_RECORDS[t])) {
                    System.arraycopy(values, 0, records[t], counts[t], values.length);
                    counts[t] += values.length;
                }
            }
        }

        // Trims each list to the numbers actually read.
        GameRenderer.objectData = Arrays.copyOf(records[0], counts[0]);
        GameRenderer.objectPositions = Arrays.copyOf(records[1], counts[1]);
        GameRenderer.checkpointLines = Arrays.copyOf(records[2], counts[2]);
        GameRenderer.trackBarriers = Arrays.copyOf(records[3], counts[3]);
    }

    /**
     * Reads the block types of blocks.txt: their size in tiles, tiles row by row and the three
     * polylines, then builds the renderer's tables, with sizes in pixels.
     */
    public static void loadTrackData() {
        String[] lines = readLines("blocks.txt");
        int types = 0;
        // A first pass counts the block lines to size the tables.
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith("block")) {
                ++types;
            }
        }

        rawTileMap = new short[types][];
        rawTileWidths = new short[types];
        rawTileHeights = new short[types];
        bumpShapes = new int[types][];
        wallShapes = new int[types][];
        groundShapes = new int[types][];
        int type = -1;
        int tile = 0;
        for (int i = 0; i < lines.length; ++i) {
            String[] words = lines[i].trim().split("\\s+");
            // A block line starts a new type, and its numbers are the width and height in tiles.
            // Tiles, bump, wall and ground lines belong to the nearest block line above them, so
            // none may come before the first block line.
            if (words[0].equals("block")) {
                short[] size = numbers(words);
                ++type;
                rawTileWidths[type] = size[0];
                rawTileHeights[type] = size[1];
                rawTileMap[type] = new short[size[0] * size[1]];
                // Shapes default to empty for a type with no such line.
                bumpShapes[type] = new int[0];
                wallShapes[type] = new int[0];
                groundShapes[type] = new int[0];
                tile = 0;
            } else if (words[0].equals("tiles")) {
                short[] row = numbers(words);
                // Tiles lines fill the map in order, each appended after the one before. The rows
                // of a type must add up to no more than width times height tiles.
                System.arraycopy(row, 0, rawTileMap[type], tile, row.length);
                tile += row.length;
            } else if (words[0].equals("bump")) {
                bumpShapes[type] = widen(numbers(words));
            } else if (words[0].equals("wall")) {
                wallShapes[type] = widen(numbers(words));
            } else if (words[0].equals("ground")) {
                groundShapes[type] = widen(numbers(words));
            }
        }

        GameRenderer.tileMap = rawTileMap;
        GameRenderer.tileRowLengths = rawTileWidths;
        GameRenderer.objectWidths = new short[types];
        GameRenderer.objectHeights = new short[types];
        for (int t = 0; t < types; ++t) {
            // Sizes in pixels: 3 tiles at a 16-pixel tileSize make 48. The cast keeps the sizes as
            // shorts.
            GameRenderer.objectWidths[t] = (short) (rawTileWidths[t] * GameRenderer.tileSize);
            GameRenderer.objectHeights[t] = (short) (rawTileHeights[t] * GameRenderer.tileSize);
        }
    }

    private static void loadRace() {
        // 23 steps: 0 to 2 load the track, blocks and car, 3 to 10 the eight sheets, 11 to 21 the
        // eleven images, and step 22 runs startRace.
        frameStep = 0;
        frameLimit = 4 + RACE_SHEETS.length + RACE_IMAGES.length;
        setState(19);
    }

    /**
     * One step of the race loading a tick: the track file (with the terrain's sheet and tile atlas
     * dropped when the terrain changes), the block data, the car, the other sheets and images,
     * then the race set-up in the order the renderer asks.
     */
    private static void loadRaceStep() {
        // The sheet and image indexes come from the step: step 3 is sheet 0, step 11 is image 0,
        // and step 22 is past both lists.
        int sheet = frameStep - 3;
        int image = sheet - RACE_SHEETS.length;
        if (frameStep == 0) {
            // The terrain is saved before the track file can change it. The two ids dropped on a
            // change are also in RACE_SHEETS and RACE_IMAGES, so later steps of this same load
            // bring them back.
            int oldTerrain = terrain;
            GameRenderer.loadResource((byte) 0, (byte) 4);
            if (oldTerrain != terrain) {
                GameRenderer.unloadResource((byte) 21, (byte) 0);
                GameRenderer.unloadResource((byte) 2, (byte) 1);
            }
        } else if (frameStep == 1) {
            GameRenderer.loadResource((byte) 1, (byte) 4);
        } else if (frameStep == 2) {
            // The previous car's sprite is dropped before the selected car's resource is loaded.
            GameRenderer.unloadResource((byte) PlayerCar.carSprite, (byte) 0);
            GameRenderer.loadResource((byte) selectedVehicle, (byte) 0);
        } else if (sheet < RACE_SHEETS.length) {
            GameRenderer.loadResource(RACE_SHEETS[sheet], (byte) 0);
        } else if (image < RACE_IMAGES.length) {
            GameRenderer.loadResource(RACE_IMAGES[image], (byte) 1);
        } else {
            startRace();
            // The step is not incremented: the state is now 27, so the loader runs no more.
            return;
        }

        ++frameStep;
    }

    private static void startRace() {
        GameRenderer.createPlayerCar();
        GameRenderer.initTileCache();
        GameRenderer.updateVisibleRange();
        GameRenderer.initGraphPoints();
        GameRenderer.initHudPositions();
        GameRenderer.initHudLayout();
        PlayerCar.stage = 1;
        if (touchControls) {
            PlayerCar.applyThrottle();
        }

        // A brake held from before doesn't carry over. With the 4000 ms countdown, the clock
        // starts at (1000 - 4000) / 50 = -60, which is three seconds of ticks before GO.
        braking = false;
        // the clock reaches 0 at GO, the countdown's last card, a second before its end
        raceTicks = (int) (1000L - raceTimeLimit) / 50;
        raceStartTime = frameTime;
        // Position, crash and hit counts start fresh; the position stays first until
        // updateRacePosition runs.
        racePosition = 1;
        crashCount = 0;
        hitCount = 0;
        offerContinue = gameMode;
        setState(27);
    }

    /**
     * The car moves from GO on, when the clock reaches 0. Crossing the last line finishes the
     * race; no fuel or a broken car ends it in state 20.
     */
    private static void raceTick() {
        // frameTime runs through the countdown, while raceTicks only counts up to GO from its
        // negative start.
        frameTime += 50L;
        if (raceTicks >= 0) {
            if (tiltSteering) {
                // Only the sign of the tilt is used: negative steers as -1, positive as 1, and
                // zero stops turning.
                steer(Integer.signum(Device.tilt()));
            }

            // Before GO the car neither moves nor burns fuel.
            vehicle.update();
            PlayerCar.consumeFuel();
        }

        if (weather == 2 || weather == 3) {
            GameRenderer.updateSnow();
        }

        GameRenderer.updateVisibleRange();
        // The finish is checked before the fuel, so crossing the last line on the last of the fuel
        // still counts as a finish.
        if (PlayerCar.raceFinished) {
            finishRace();
        } else if (PlayerCar.fuel == 0 || PlayerCar.carBroken) {
            PlayerCar.stopTurning();
            openMenu(20, 20);
        } else {
            // The clock is not advanced on the finishing tick, so finishRace reads the time of the
            // crossing.
            ++raceTicks;
        }
    }

    private static void raceKey(int key, boolean pressed) {
        // The throttle follows the up key while it is held.
        if (key == KEY_UP) {
            if (pressed) {
                PlayerCar.applyThrottle();
            } else {
                PlayerCar.releaseThrottle();
            }
        } else if ((key == KEY_LEFT || key == KEY_RIGHT) && !tiltSteering) {
            // Releasing either side key stops turning, even while the other side key is still
            // held.
            steer(pressed ? (key == KEY_LEFT ? -1 : 1) : 0);
        } else if (key == SOFT_RIGHT && pressed) {
            pause();
        } else if (key == '0' && pressed) {
            showDebugLines = !showDebugLines;
        }
    }

    /**
     * -1 turns left, 1 right and 0 stops turning. A turn already held goes on.
     */
    private static void steer(int direction) {
        // Switching sides stops the old turn first. A repeat of the side already held does
        // nothing, so repeated drag events don't restart a turn.
        if (direction < 0 && !PlayerCar.turningLeft) {
            PlayerCar.stopTurning();
            PlayerCar.beginTurnLeft();
        } else if (direction > 0 && !PlayerCar.turningRight) {
            PlayerCar.stopTurning();
            PlayerCar.beginTurnRight();
        } else if (direction == 0) {
            PlayerCar.stopTurning();
        }
    }

    private static void pause() {
        PlayerCar.stopTurning();
        // The car coasts while paused, and a held brake is forgotten.
        PlayerCar.coasting = true;
        braking = false;
        openMenu(28, 6);
    }

    private static void finishRace() {
        int track = selectedTrack;
        rankRace(false);
        int place = 1;
        // Finds the player's row: ids [4, 0, ...] give place 2.
        while (rankTable[place - 1][0] != 0) {
            ++place;
        }

        // Lower is better, and 0 means no time yet, so the first finish always sets the record.
        recordBeaten = bestLaps[track] == 0 || raceTicks < bestLaps[track];
        if (recordBeaten) {
            bestLaps[track] = raceTicks;
        }

        // Only places 1 to 3 give a medal, and only a better place than the one held replaces it.
        if (place <= 3 && (trackMedals[track] == 0 || place < trackMedals[track])) {
            trackMedals[track] = place;
        }

        if (gameMode == 1) {
            scoreChampionship();
        }

        PlayerCar.stopTurning();
        setState(13);
    }

    /**
     * Fills rankTable with the ten racers sorted by time: each rival's pace times the lines after
     * the start, and the player's clock. A player out of the race is put last, a tick behind the
     * slowest rival.
     */
    static void rankRace(boolean playerOut) {
        // Each checkpoint line takes four shorts, and the start line doesn't count. So 24 shorts
        // give 5 lines, and a rival with pace 100 finishes in 500 ticks.
        int lines = GameRenderer.checkpointLines.length / 4 - 1;
        int count = 0;
        for (int id = playerOut ? 1 : 0; id < 10; ++id) {
            int time = id == 0 ? raceTicks : rivalPace[id - 1] * lines;
            int row = count++;
            // Insertion by time. The strict > keeps earlier ids ahead on a tie, so the player,
            // inserted first, wins ties. Shifting moves row references, and each inserted row is a
            // new array.
            for (; row > 0 && rankTable[row - 1][1] > time; --row) {
                rankTable[row] = rankTable[row - 1];
            }

            rankTable[row] = new int[]{id, time};
        }

        if (playerOut) {
            // With the player out, rows 0 to 8 hold the rivals and row 9 holds the player, one
            // tick after the slowest rival.
            rankTable[9] = new int[]{0, rankTable[8][1] + 1};
        }
    }

    /**
     * Adds the race's times and points by place to the championship rows, then sorts them by
     * points, fewer total ticks first on a tie, and sets playerPosition.
     */
    static void scoreChampionship() {
        // Places are matched to rows by racer id, because standings are sorted by points, not by
        // id.
        for (int place = 0; place < 10; ++place) {
            for (int row = 0; row < 10; ++row) {
                if (standings[row][0] == rankTable[place][0]) {
                    standings[row][1] += rankTable[place][1];
                    standings[row][2] += rankPoints[place];
                }
            }
        }

        for (int i = 1; i < 10; ++i) {
            int[] score = standings[i];
            int row = i;
            // Insertion sort: a row moves up past rows with fewer points, or with equal points and
            // more ticks. On a full tie the earlier row stays ahead.
            for (; row > 0 && (standings[row - 1][2] < score[2] || standings[row - 1][2] == score[2] && standings[row - 1][1] > score[1]); --row) {
                standings[row] = standings[row - 1];
            }

            standings[row] = score;
        }

        for (int row = 0; row < 10; ++row) {
            // Records the player's row as a 1-based position.
            if (standings[row][0] == 0) {
                playerPosition = row + 1;
            }
        }
    }

    /**
     * The player's position at a checkpoint line is one more than the rivals who passed it
     * earlier. The split is the time behind the fastest rival there, negative when ahead.
     */
    public static void updateRacePosition(int time, int checkpoint) {
        int best = Integer.MAX_VALUE;
        racePosition = 1;
        for (int rival = 0; rival < 9; ++rival) {
            // A rival reaches a line at its pace times the line's number, and a tie doesn't put
            // the rival ahead. With time 310 and a rival at 100 × 3 = 300, that rival is ahead; if
            // 300 is the best time, the split is 10.
            int rivalTime = rivalPace[rival] * checkpoint;
            if (rivalTime < time) {
                ++racePosition;
            }

            best = Math.min(best, rivalTime);
        }

        PlayerCar.splitTime = time - best;
    }

    /**
     * Binary search over records of stride shorts sorted on field: the start index of the first
     * record whose field is at least value, or of the last record when none is.
     */
    public static int findShortIndex(short[] records, int field, int stride, int value) {
        int low = 0;
        // The search counts records, not shorts. An empty array gives high -1 and a result of 0.
        int high = records.length / stride - 1;
        while (low < high) {
            int middle = (low + high) / 2;
            if (records[middle * stride + field] < value) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }

        // For fields 10, 20, 30: value 25 gives record 2, 40 also gives record 2 (the last), and 5
        // gives record 0. The result is the record number times stride.
        return low * stride;
    }

    /**
     * Half-open, like getTileAt: the left and top edges are inside, the right and bottom ones not.
     */
    public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
        // A rectangle at x 10 with width 20 covers x 10 to 29.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Between -(n - 1) and n - 1, so callers that want a size take Math.abs.
     */
    public static int randomBelow(int n) {
        // nextInt() spans all ints, and % keeps the sign of the dividend: -7 % 5 is -2.
        return RandomUtil.random.nextInt() % n;
    }
}
