/*
 * Walks the main menu and its branches: the mode choice, options for sound, language and tilt,
 * Arabic shaping and right-to-left wrapping, language names in every text table, paged help,
 * About, the exit prompt and touch taps. State numbers and text indices are compared directly.
 */
package com.renrolia.offroad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.renrolia.arabic.ArabicShaper;
import com.renrolia.arabic.BitmapFont;

import port.platform.Canvas;
import port.platform.Device;

class MenusTest {
    @Test
    void playLeadsToTheCarSelectOfEachModeAndBackReturns() {
        Play.toMainMenu(false, false);
        Play.select(0);
        assertEquals(33, OffroadGame.screenState);
        assertSame(OffroadGame.texts[4], GameRenderer.titleText);
        // Row 1 of the mode menu gives gameMode 0 in state 16, and row 0 gives gameMode 1 in state
        // 43; two backs climb from there to the main menu.
        Play.select(1);
        assertEquals(16, OffroadGame.screenState);
        assertEquals(0, OffroadGame.gameMode);
        Play.key(Canvas.SOFT_RIGHT);
        Play.select(0);
        assertEquals(43, OffroadGame.screenState);
        assertEquals(1, OffroadGame.gameMode);
        Play.key(Canvas.SOFT_RIGHT);
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(5, OffroadGame.screenState);
    }

    @Test
    void optionsSetTheSoundTheLanguageAndTiltSteering() {
        Play.toMainMenu(false, false);
        Play.select(1);
        // Without a tilt sensor the options list has two rows; with one, a third row for tilt
        // steering appears.
        assertEquals(2, GameRenderer.menuItems.length);
        Play.toMainMenu(false, true);
        Play.select(1);
        assertEquals(3, OffroadGame.screenState);
        assertEquals(3, GameRenderer.menuItems.length);

        Play.select(0);
        assertEquals(31, OffroadGame.screenState);
        Play.select(0);
        assertTrue(OffroadGame.soundEnabled);
        assertEquals(3, OffroadGame.screenState);
        Play.select(2);
        assertTrue(OffroadGame.tiltSteering);

        Play.select(1);
        assertEquals(49, OffroadGame.screenState);
        // Moving to another language and backing out with the right soft key keeps English. Only
        // fire applies the choice, and the menu is then rebuilt from the reloaded texts.
        Play.key(Canvas.KEY_RIGHT);
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(0, OffroadGame.languageIndex);
        Play.select(1);
        Play.key(Canvas.KEY_RIGHT);
        Play.key(Canvas.KEY_FIRE);
        assertEquals(1, OffroadGame.languageIndex);
        assertEquals(3, OffroadGame.screenState);
        assertSame(OffroadGame.texts[7], GameRenderer.menuItems[0]);
        assertNotEquals("Sound", OffroadGame.texts[7]);
    }

    @Test
    void arabicTextIsShapedWhenLoadedDrawnByTheSystemFontAndWrappedFromItsStart() {
        // Runs only where BitmapFont.arabicAlefDiffers holds; otherwise JUnit reports the test as
        // skipped.
        assumeTrue(BitmapFont.arabicAlefDiffers);
        Play.toMainMenu(false, false);
        int[] english = Play.game.screen().getRGB(0, 120, 240, 130, null, 0, 240);
        Play.select(1);
        Play.select(1);
        // Left wraps from the first language to the last, so languageCount − 3 presses reach index
        // 3; with five languages that is two presses, 0 to 4 to 3.
        for (int i = 3; i < OffroadGame.languageCount; ++i) {
            Play.key(Canvas.KEY_LEFT);
        }
        Play.key(Canvas.KEY_FIRE);
        assertEquals(3, OffroadGame.languageIndex);
        // The language count includes one more entry only when BitmapFont.bengaliRaDiffers holds.
        assertEquals(3 + (BitmapFont.bengaliRaDiffers ? 1 : 0), OffroadGame.languageCount - 1);
        assertEquals(OffroadGame.texts.length, 83);
        // presentation forms, and in visual order: the word's first letter stands last
        String play = OffroadGame.texts[4];
        assertTrue(play.chars().allMatch(c -> c == ' ' || c >= 0xFE70 && c <= 0xFEFF), play);
        // the closing mark ends up at the word's visual left end; a mark inside the word splits
        // none of its letters' runs
        String marks = ArabicShaper.shapeArabic("مرحبا!يا.");
        assertTrue(marks.startsWith(".") && marks.contains(ArabicShaper.shapeArabic("يا")), marks);
        Play.key(Canvas.SOFT_RIGHT);
        int[] arabic = Play.game.screen().getRGB(0, 120, 240, 130, null, 0, 240);
        assertFalse(Arrays.equals(english, arabic));
        // Help's first paragraph is wrapped from its right end, where it begins, so its lines
        // joined right to left give it back
        Play.select(2);
        String paragraph = OffroadGame.texts[16].split("\\^")[0];
        // Each wrapped line is put in front of the lines gathered so far, until the joined text is
        // as long as the paragraph; needing more than one line shows the paragraph was wrapped.
        StringBuilder joined = new StringBuilder();
        int line = 0;
        for (; joined.length() < paragraph.length(); ++line) {
            joined.insert(0, OffroadGame.wrappedText[line]);
        }
        assertTrue(line > 1);
        assertEquals(paragraph, joined.toString());
        Play.key(Canvas.SOFT_RIGHT);
        Play.select(1);
        Play.select(1);
        for (int i = 3; i < OffroadGame.languageCount; ++i) {
            Play.key(Canvas.KEY_RIGHT);
        }
        Play.key(Canvas.KEY_FIRE);
        assertEquals(0, OffroadGame.languageIndex);
    }

    @Test
    void everyTableNamesArabicAndBengaliAsTheirOwnTablesShowThem() {
        Play.toMainMenu(false, false);
        // Texts 79 and 80 are taken from the Arabic and Bengali tables themselves, and each of the
        // five tables must then carry the same two strings.
        OffroadGame.loadTexts(3);
        String arabic = OffroadGame.texts[79];
        OffroadGame.loadTexts(4);
        String bengali = OffroadGame.texts[80];
        for (int language = 0; language < 5; ++language) {
            OffroadGame.loadTexts(language);
            assertEquals(arabic, OffroadGame.texts[79]);
            assertEquals(bengali, OffroadGame.texts[80]);
        }
    }

    @Test
    void helpPagesTurnAndAboutShowsItsPageAndBackSelectsEach() {
        Play.toMainMenu(false, false);
        int lines = OffroadGame.linesPerPage;
        // Three lines per page forces Help over several pages, and the page count rounds up: seven
        // lines make (7 + 2) / 3 = 3 pages.
        OffroadGame.linesPerPage = 3;
        Play.select(2);
        assertEquals(18, OffroadGame.screenState);
        assertEquals((OffroadGame.textLines + 2) / 3, OffroadGame.pageCount);
        assertTrue(OffroadGame.pageCount > 1);
        // Up on the first page and the extra downs past the last page both stop at the ends
        // instead of wrapping.
        Play.key(Canvas.KEY_UP);
        assertEquals(0, OffroadGame.pageIndex);
        for (int i = 0; i < OffroadGame.pageCount + 2; ++i) {
            Play.key(Canvas.KEY_DOWN);
        }
        assertEquals(OffroadGame.pageCount - 1, OffroadGame.pageIndex);
        // Backing out leaves the Help row, 2, selected, and the normal page size is put back
        // before About is opened.
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(2, GameRenderer.selectedItem);
        OffroadGame.linesPerPage = lines;
        Play.select(3);
        assertEquals(48, OffroadGame.screenState);
        assertSame(OffroadGame.texts[9], GameRenderer.currentTitle);
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(5, OffroadGame.screenState);
        assertEquals(3, GameRenderer.selectedItem);
    }

    @Test
    void exitAsksAndOnlyYesEndsTheGame() {
        Play.toMainMenu(false, false);
        Device.exited = false;
        Play.select(4);
        assertEquals(10, OffroadGame.screenState);
        // The right soft key declines and leaves the game running; the left one accepts and sets
        // Device.exited.
        Play.key(Canvas.SOFT_RIGHT);
        assertEquals(5, OffroadGame.screenState);
        assertFalse(Device.exited);
        Play.select(4);
        Play.key(Canvas.SOFT_LEFT);
        assertTrue(Device.exited);
    }

    @Test
    void tapsChooseRowsOptionArrowsAndCorners() {
        Play.toMainMenu(true, false);
        // Ten pixels into the second row selects row 1, Options; the same tap in Options then
        // opens the language screen.
        Play.tap(120, GameRenderer.listStartY + GameRenderer.lineHeight + 10);
        assertEquals(3, OffroadGame.screenState);
        Play.tap(120, GameRenderer.listStartY + GameRenderer.lineHeight + 10);
        assertEquals(49, OffroadGame.screenState);
        int rowY = (OffroadGame.rowTop + OffroadGame.rowBottom) / 2;
        // Taps just right or left of the option row step the option forward and back.
        Play.tap(OffroadGame.rowRight + 5, rowY);
        assertEquals(1, GameRenderer.optionIndex);
        Play.tap(OffroadGame.rowLeft - 5, rowY);
        assertEquals(0, GameRenderer.optionIndex);
        // The bottom-right corner acts as back, first from language to options and then from
        // options to the main menu.
        Play.tap(230, 310);
        assertEquals(3, OffroadGame.screenState);
        Play.tap(230, 310);
        assertEquals(5, OffroadGame.screenState);
    }
}
