/*
 * Runs the story screens of a detective game: the courtroom dialogue, scene exploration with a
 * pointer over per-pixel hotspot ids, and a clue-card screen where pairs of held clue flags merge
 * into a new one. Almost all state is static, so the dialog helpers (showMessage, drawBox,
 * drawWrappedText) work without an instance, while handleInput and paint are the per-frame entry
 * points. setInputCode stores a small action code that handleInput and the paint routines act on
 * and then reset to 0. updateText types messages out two lines per page. When a message closes, it
 * uses storyStep, phase and dialogStep to pick the next message or screen. screenState decides
 * which view paint draws and which keys handleInput accepts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen  {
    /**
     * Pending action from setInputCode: 1 to 4 are left, right, up and down, 5 is fire, 11 and 12
     * are the left and right soft keys, and 13 is pound. 0 means nothing is pending. Each handler
     * that acts on a code resets it to 0, so one press acts once.
     */
    public static byte inputCode;
    /**
     * Graphics of the frame being painted. paint stores it here so the static drawing helpers can
     * reach it, so those helpers work only once paint has run.
     */
    public static Graphics graphics;
    /**
     * Left and right edge pieces of the bottom dialog panel, drawn by drawBottomBar at the panel's
     * corners.
     */
    public static Image leftBorder, rightBorder;
    /**
     * Per-scene images. loadScene and unloadScene null them out and reload them, so only the
     * current scene's pictures are held.
     */
    public Image background, characterImage, handCursor, headImage, endingImage;
    /**
     * portraits is indexed by speakerIndex for the dialog panel. overImages holds the six ending
     * frames that showGameOver loads for the good ending.
     */
    public Image[] portraits, overImages;
    /**
     * Scroll and browse arrows, loaded once by loadImages. A non-null leftArrow also marks the
     * shared images as already loaded.
     */
    public Image leftArrow, rightArrow, upArrow, downArrow;

    /**
     * screenState picks the view: 1 exploration, 2 clue cards, 3 card help, 4 courtroom or
     * caption, 5 continue prompt. menuSelection is 0 for the normal soft keys, 1 while a leave is
     * being confirmed, and 2 once it has been confirmed.
     */
    public static byte screenState, menuSelection;
    public GameCanvas gameCanvas;
    // Clue hotspot id for each screen pixel
    public static byte[][] walkMap;
    /**
     * storyStep is the main story counter: negative values lead to the failed ending, and 30 or
     * more means the trial. phase and dialogStep index the trial script in playDialogue. askCount
     * counts evidence tries. firstPick and secondPick hold the chosen card ids, -1 when empty.
     * selectedClue is the card on show. evidenceQuestion selects the expected answer in
     * isCorrectEvidence.
     */
    public static byte storyStep, phase, dialogStep, askCount, branchFlag, firstPick, secondPick, selectedClue, evidenceQuestion;
    /**
     * sceneType 1 is the bedroom and 2 the old house. messageTimer and highlightTimer count paint
     * frames down to 0. charsPerLine is the dialog panel's line length in characters.
     */
    public static byte sceneType, clueCount, messageTimer, highlightTimer, charsPerLine;
    /**
     * pageIndex is the index of the first line of the current dialog page and steps by 2.
     * totalPages is the message's total line count. linesShown counts the lines filled on this
     * page. speakerIndex selects the portrait, with -1 meaning none.
     */
    public static byte pageIndex, totalPages, linesShown, charWidth, speakerIndex, lineHeight;

    /**
     * Number of characters of mainText typed out so far, counted from the start of the message
     * across all pages.
     */
    public static short typedChars;
    public static boolean trueEnding, markerShown, textVisible, askingFollowup, menuOverDialog, textTyping, showingEvidence;
    /**
     * clueFound is indexed by clue id 0 to 40, the same ids getClueText describes. followupAnswers
     * records the two yes/no follow-up choices in the first trial session.
     */
    public static boolean[] clueFound, followupAnswers, mapFlags;
    /**
     * scrollOffset is the number of text lines scrolled past in the current description box.
     * scrollMax is the largest offset allowed, and is 0 or less when the text fits.
     */
    public static int scrollOffset, scrollMax;
    /**
     * mainText holds the dialog text and the card screen's short messages. evidenceText holds the
     * card or description on show. pickText1 and pickText2 hold the two chosen cards' texts, and
     * the closing lines after the good ending.
     */
    public static StringBuffer mainText, evidenceText, pickText1, pickText2;
    /**
     * Pointer position in screen pixels, used directly as the index into walkMap.
     */
    public int cursorX, cursorY;

    /**
     * Fixes the text metrics from the width of one CJK glyph, clears all clue and dialog state,
     * allocates the hotspot map and text buffers, and then lets begin open the story. Screen.font
     * and Screen.height must already be set, because the metrics and the map size are taken from
     * them here.
     */
    public GameScreen(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        inputCode = 0;
        speakerIndex = -1;
        storyStep = 0;
        evidenceQuestion = 0;
        askCount = 0;
        branchFlag = 0;
        showingEvidence = false;
        textVisible = false;
        textTyping = false;
        askingFollowup = false;
        menuOverDialog = false;
        markerShown = false;
        // 88 is half of the 176-pixel screen width, so the pointer starts centred.
        cursorX = 88;
        cursorY = Screen.height >> 1;
        selectedClue = 0;
        highlightTimer = 0;
        messageTimer = 0;
        phase = 0;
        dialogStep = 0;
        secondPick = -1;
        firstPick = -1;
        menuSelection = 0;
        scrollMax = 0;
        // The dialog panel's text starts at x 45 and gets 126 pixels. For example, with 12-pixel
        // glyphs 126 / 12 = 10, and one less gives 9 characters per line, which ends well inside
        // the 176-pixel screen.
        charsPerLine = (byte) (126 / Screen.font.stringWidth("爱") - 1);
        charWidth = (byte) Screen.font.stringWidth("爱");
        lineHeight = (byte) Screen.font.getHeight();

        // One flag per clue id 0 to 40, matching the cases in getClueText.
        clueFound = new boolean[41];
        for (int i = 0; i < clueFound.length; i++) {
            clueFound[i] = false;
        }

        mapFlags = new boolean[2];
        mapFlags[1] = mapFlags[0] = true;
        followupAnswers = new boolean[2];
        followupAnswers[1] = followupAnswers[0] = false;
        // One byte per pixel of the 176-pixel-wide screen. The setup methods fill rectangles of
        // hotspot ids into it, and examine reads the cell under the pointer.
        walkMap = new byte[176][Screen.height];

        mainText = new StringBuffer();
        evidenceText = new StringBuffer();
        pickText1 = new StringBuffer();
        pickText2 = new StringBuffer();
        begin();
    }

    /**
     * Puts the story at step 1 in screen state 4, loads the shared panel images once, and lets
     * loadScene load the courtroom background, since the state is not 1.
     */
    private void begin() {
        storyStep = 1;
        screenState = 4;
        loadImages();
        loadScene();
    }

    /**
     * Returns the story to step 1 for a new game without reloading the shared images. loadScene
     * runs while screenState is 4, so it loads the courtroom background. The hotspot map is not
     * cleared here, but every map setup clears all of it first.
     */
    public final void reset() {
        GameWorld.clueCardTimer = 0;
        storyStep = 1;
        screenState = 4;
        loadScene();
        speakerIndex = -1;
        evidenceQuestion = 0;
        askCount = 0;
        branchFlag = 0;
        menuSelection = 0;
        showingEvidence = false;
        textVisible = false;
        textTyping = false;
        askingFollowup = false;
        cursorX = 88;
        cursorY = Screen.height >> 1;
        selectedClue = 0;
        highlightTimer = 0;
        messageTimer = 0;
        phase = 0;
        dialogStep = 0;
        secondPick = -1;
        firstPick = -1;
        menuSelection = 0;
        scrollMax = 0;

        for (int i = 0; i < clueFound.length; i++) {
            clueFound[i] = false;
        }

        mapFlags[1] = mapFlags[0] = true;
        followupAnswers[1] = followupAnswers[0] = false;
    }

    /**
     * Builds the bedroom hotspots. It zeroes every cell, then fills rectangles with ids 2, 5, 1
     * and -1, which examine turns into clues 10, 13 and 9 and into the head close-up toggle. None
     * of these rectangles overlap, and the lowest reaches row 134.
     */
    private static void setupBedroomMap() {
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < Screen.height; y++) {
                walkMap[x][y] = 0;
            }
        }

        // First-visit flag for the bedroom, cleared on the first setup.
        if (mapFlags[1]) {
            mapFlags[1] = false;
        }

        for (int x = 139; x < 149; x++) {
            for (int y = 119; y < 125; y++) {
                walkMap[x][y] = 2;
            }
        }

        for (int x = 147; x < 174; x++) {
            for (int y = 96; y < 113; y++) {
                walkMap[x][y] = 5;
            }
        }

        for (int x = 149; x < 160; x++) {
            for (int y = 129; y < 135; y++) {
                walkMap[x][y] = 1;
            }
        }

        for (int x = 125; x < 147; x++) {
            for (int y = 106; y < 119; y++) {
                walkMap[x][y] = -1;
            }
        }
    }

    /**
     * Opens the close-up of the victim's head. The 90 by 90 square from (37,37), where
     * paintExplore draws the head image, becomes -2, which examines to the no-clue text. Ids 3, 4
     * and 6 are then placed inside it for clues 11, 12 and 14. Id 6 gets two separate rectangles,
     * so both spots give the same clue.
     */
    private static void markSearchArea() {
        for (int x = 37; x < 127; x++) {
            for (int y = 37; y < 127; y++) {
                walkMap[x][y] = -2;
            }
        }
        for (int x = 54; x < 66; x++) {
            for (int y = 94; y < 114; y++) {
                walkMap[x][y] = 3;
            }
        }
        for (int x = 40; x < 56; x++) {
            for (int y = 75; y < 85; y++) {
                walkMap[x][y] = 4;
            }
        }
        for (int x = 77; x < 85; x++) {
            for (int y = 82; y < 97; y++) {
                walkMap[x][y] = 6;
            }
        }
        for (int x = 77; x < 85; x++) {
            for (int y = 105; y < 120; y++) {
                walkMap[x][y] = 6;
            }
        }
    }

    /**
     * Closes the close-up by zeroing the same square. That also removes every hotspot inside it
     * until the map is built again.
     */
    private static void clearSearchArea() {
        for (int x = 37; x < 127; x++) {
            for (int y = 37; y < 127; y++) {
                walkMap[x][y] = 0;
            }
        }
    }

    /**
     * Builds the old-house hotspots with ids 1 to 9, which examine turns into base clues 0 to 8.
     * The rectangles for ids 4 and 6 reach rows 195 and 200, so walkMap, and with it
     * Screen.height, must have more than 200 rows.
     */
    private static void setupOldHouseMap() {
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < Screen.height; y++) {
                walkMap[x][y] = 0;
            }
        }

        // First-visit flag for the old house, cleared on the first setup.
        if (mapFlags[0]) {
            mapFlags[0] = false;
        }

        for (int x = 32; x < 46; x++) {
            for (int y = 40; y < 50; y++) {
                walkMap[x][y] = 1;
            }
        }

        for (int x = 15; x < 160; x++) {
            for (int y = 52; y < 58; y++) {
                walkMap[x][y] = 2;
            }
        }

        for (int x = 75; x < 81; x++) {
            for (int y = 11; y < 17; y++) {
                walkMap[x][y] = 3;
            }
        }

        for (int x = 30; x < 37; x++) {
            for (int y = 180; y < 196; y++) {
                walkMap[x][y] = 4;
            }
        }

        for (int x = 0; x < 29; x++) {
            for (int y = 81; y < 123; y++) {
                walkMap[x][y] = 5;
            }
        }

        for (int x = 56; x < 119; x++) {
            for (int y = 189; y < 201; y++) {
                walkMap[x][y] = 6;
            }
        }

        for (int x = 84; x < 92; x++) {
            for (int y = 89; y < 96; y++) {
                walkMap[x][y] = 7;
            }
        }

        for (int x = 82; x < 93; x++) {
            for (int y = 98; y < 122; y++) {
                walkMap[x][y] = 8;
            }
        }

        for (int x = 84; x < 91; x++) {
            for (int y = 125; y < 132; y++) {
                walkMap[x][y] = 9;
            }
        }
        // Story step 6 is the first arrival after the opening scenes. Speaker 1 greets the player
        // and the story moves to step 7, so later rebuilds of this map show nothing.
        if (storyStep == 6) {
            showMessage(1, "大人您来啦！");
            storyStep = 7;
        }
    }

    /**
     * True only while every house base clue 0 to 8 is held. Combining clears its inputs, so once
     * any of these has been combined this returns false.
     */
    private static boolean hasAllHouseClues() {
        for (int i = 0; i < 9; i++) {
            if (!clueFound[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test for the bedroom base clues 9 to 14.
     */
    private static boolean hasAllBodyClues() {
        for (int i = 9; i < 15; i++) {
            if (!clueFound[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when clues 33, 36 and 37 are all held. updateText uses it at story step 21 to end the
     * town search.
     */
    private static boolean hasPeculiarClues() {
        if (clueFound[33] && clueFound[36] && clueFound[37]) {
            return true;
        }
        return false;
    }

    /**
     * True when the eight final cards are held together. Card 21 comes from chaining the house
     * clues other than 7 (0+4→15, 15+5→16, 2+3→17, 17+8→18, 16+18→19, 1+6→20, 19+20→21). Cards 22,
     * 34 and 39 come from the other chains in combineClues, and 30 is granted at story step 5.
     */
    public static boolean isCaseComplete() {
        if (clueFound[7] && clueFound[21] && clueFound[22] && clueFound[30] && clueFound[31] && clueFound[34] && clueFound[36] && clueFound[39]) {
            return true;
        }
        return false;
    }

    /**
     * Merges the two picked cards into their product. On a listed pair, both inputs are cleared,
     * the product is set, selected and loaded into evidenceText, and a success message shows for
     * 50 frames with sound 2. Otherwise a failure message shows. A first id with no case at all
     * (7, 21, 22, 30, 31, 34, 36, 39 or 40) changes nothing and shows no message. For example,
     * picking 10 then 11 clears both, sets 23, and shows card 23.
     */
    private void combineClues(byte idx1, byte idx2) {
        // Pairs are unordered, so each pair appears once per order: 0+4→15, 1+6→20, 2+3→17,
        // 5+15→16, 8+17→18, 9+25→22, 10+11→23, 12+13→26, 14+29→28, 16+18→19, 19+20→21, 23+27→24,
        // 24+35→25, 26+28→27, 32+33→34, 37+38→39.
        switch (idx1) {
            case 0:
                if (idx2 == 4) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    // Moving selectedClue to the product makes the browse arrows continue from the
                    // new card, whose text is loaded next.
                    clueFound[selectedClue = 15] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    // messageTimer counts paint frames. While it is above 0, paintCards draws
                    // mainText in place of the exit hint.
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 1:
                if (idx2 == 6) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 20] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                }
                else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 2:
                if (idx2 == 3) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 17] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 3:
                if (idx2 == 2) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 17] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                }
                else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 4:
                if (idx2 == 0) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 15] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 5:
                if (idx2 == 15) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 16] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 6:
                if (idx2 == 1) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 20] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 8:
                if (idx2 == 17) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 18] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 9:
                if (idx2 == 25) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 22] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 10:
                if (idx2 == 11) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 23] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 11:
                if (idx2 == 10) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 23] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 12:
                if (idx2 == 13) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 26] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 13:
                if (idx2 == 12) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 26] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 14:
                if (idx2 == 29) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 28] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 15:
                if (idx2 == 5) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 16] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 16:
                if (idx2 == 18) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 19] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 17:
                if (idx2 == 8) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 18] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 18:
                if (idx2 == 16) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 19] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 19:
                if (idx2 == 20) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 21] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 20:
                if (idx2 == 19) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 21] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 23:
                if (idx2 == 27) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 24] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 24:
                if (idx2 == 35) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 25] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 25:
                if (idx2 == 9) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 22] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 26:
                if (idx2 == 28) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 27] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 27:
                if (idx2 == 23) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 24] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 28:
                if (idx2 == 26) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 27] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 29:
                if (idx2 == 14) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 28] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 32:
                if (idx2 == 33) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 34] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 33:
                if (idx2 == 32) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 34] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 35:
                if (idx2 == 24) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 25] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 37:
                if (idx2 == 38) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 39] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
                return;
            case 38:
                if (idx2 == 37) {
                    clueFound[idx1] = clueFound[idx2] = false;
                    clueFound[selectedClue = 39] = true;
                    getClueText(selectedClue, evidenceText);
                    mainText.delete(0, mainText.length());
                    mainText.append("得到新的线索卡片");
                    messageTimer = 50;
                    GameWorld.playSound(2);
                } else {
                    mainText.delete(0, mainText.length());
                    mainText.append("没有得到新的线索卡片");
                    messageTimer = 50;
                }
        }
    }

    /**
     * Fills buffer with the text for clue id texts and returns that same buffer. It also plays
     * sound 1 and resets scrollOffset, so every caller sees the new text from its first line. Ids
     * outside 0 to 40, such as the -1 that prevClue or nextClue return when no card is held, get
     * the fallback line at the end.
     */
    public static StringBuffer getClueText(int texts, StringBuffer buffer) {
        GameWorld.playSound(1);
        buffer.delete(0, buffer.length());
        scrollOffset = 0;
        switch (texts) {
            case 0:
                buffer.append("蜘蛛网，看来很久没人来了");
                return buffer;
            case 1:
                buffer.append("木梁有裂纹");
                return buffer;
            case 2:
                buffer.append("天窗的木质结构有个缺口");
                return buffer;
            case 3:
                buffer.append("地上有一小块木片");
                return buffer;
            case 4:
                buffer.append("窗户很久前就封上了落了层灰");
                return buffer;
            case 5:
                buffer.append("地面上散落树叶，有以前的脚印，但似乎不是老太太的");
                return buffer;
            case 6:
                buffer.append("尸体颈部有深深的勒痕，似乎力度很大造成的，全身没有伤痕，只有雨水打湿的痕迹");
                return buffer;
            case 7:
                buffer.append("老夫人穿着整齐，似乎要见什么人");
                return buffer;
            case 8:
                buffer.append("鞋底没有泥土的痕迹，很干净，鞋被刮破了一点");
                return buffer;
            case 9:
                buffer.append("死者的手曾经拿起砒霜");
                return buffer;
            case 10:
                buffer.append("汤碗里有异味");
                return buffer;
            case 11:
                buffer.append("死者口唇发紫");
                return buffer;
            case 12:
                buffer.append("头部后脑有轻微撞击痕迹");
                return buffer;
            case 13:
                buffer.append("柜子上的东西有明显的移位，有重新搬过的迹象");
                return buffer;
            case 14:
                buffer.append("死者眼部有微微肿胀似乎死前大哭了一场");
                return buffer;
            case 15:
                buffer.append("空屋关置的时间很长密封性很好");
                return buffer;
            case 16:
                buffer.append("过去有人进来过但不是老夫人");
                return buffer;
            case 17:
                buffer.append("这块木片应该是从上面掉下来的，被什么刮到了");
                return buffer;
            case 18:
                buffer.append("老夫人的鞋可能是被屋顶的木片刮破了，并把木片带到了地上");
                return buffer;
            case 19:
                buffer.append("老夫人不是从门而是从窗口进来的");
                return buffer;
            case 20:
                buffer.append("老夫人吊死时下坠的力度可能很大致使木梁裂纹，颈部也勒的很紧");
                return buffer;
            case 21:
                buffer.append("老夫人是被人从窗口吊在房梁并抛下");
                return buffer;
            case 22:
                buffer.append("死者拿过毒药并放在汤中，是自杀");
                return buffer;
            case 23:
                buffer.append("死者是喝了汤药中毒的");
                return buffer;
            case 24:
                buffer.append("有可能是何天仇在汤药中下毒");
                return buffer;
            case 25:
                buffer.append("何天仇并不在场，没有机会给汤中下毒");
                return buffer;
            case 26:
                buffer.append("颈部撞到过柜子");
                return buffer;
            case 27:
                buffer.append("李夫人被何天仇推过并且头部撞到柜子");
                return buffer;
            case 28:
                buffer.append("夫妻二人吵过架并由于气急败坏可能动手");
                return buffer;
            case 29:
                buffer.append("李诗柔和何天仇在李夫人死的前天夜里吵了一架，声音很大");
                return buffer;
            case 30:
                buffer.append("老夫人死的夜里下了大雨");
                return buffer;
            case 31:
                buffer.append("李诗柔曾经到药店买了点砒霜，说要灭鼠");
                return buffer;
            case 32:
                buffer.append("在李家庄灵堂里找到的两个何姓夫妇的牌位");
                return buffer;
            case 33:
                buffer.append("李家大老爷在二十年前曾害死外乡何家村一对夫妇，留下一个孤儿，但因李家用钱逃脱了惩罚，每年某日老夫人都会要酒馆送两小坛好酒过去");
                return buffer;
            case 34:
                buffer.append("老夫人对何家很愧疚");
                return buffer;
            case 35:
                buffer.append("何天仇吵架后去了客栈喝酒并住到天亮回家");
                return buffer;
            case 36:
                buffer.append("有人在老夫人死的当天早晨看到了何天仇在李家庄附近走动");
                return buffer;
            case 37:
                buffer.append("何家那个孤儿，听说去外地经商了");
                return buffer;
            case 38:
                buffer.append("何天仇是在李老爷死后来到李家庄的");
                return buffer;
            case 39:
                buffer.append("何天仇有可能就是当年被害的何家留下的孤儿");
                return buffer;
            case 40:
                buffer.append("何天仇似乎很疲倦的样子");
                return buffer;
        }
        buffer.append("没有内容！");
        return buffer;
    }

    /**
     * Returns the description for the hotspot under the pointer in the current scene, and may set
     * the matching base clue. A base clue is set only while none of the cards made from it is
     * held, so a clue already merged is not handed out again. For example, clue 10 in the bedroom
     * is skipped once 22, 23, 24 or 25 is held. Clue 7 has no guard, since no pair in combineClues
     * uses it.
     */
    private StringBuffer examine() {
        evidenceText.delete(0, evidenceText.length());
        scrollOffset = 0;
        switch (sceneType) {
            case 1:
                switch (walkMap[cursorX][cursorY]) {
                    case 1:
                        GameWorld.playSound(0);
                        evidenceText.append("死者的手曾经拿起过砒霜");
                        if (!clueFound[22]) {
                            clueFound[9] = true;
                        }
                        return evidenceText;
                    case 2:
                        GameWorld.playSound(0);
                        evidenceText.append("汤碗里有异味");
                        // Clue 10 feeds 23, which leads to 24, 25 and then 22, so any of those
                        // blocks it. Clue 11 below follows the same chain.
                        if (!clueFound[22] && !clueFound[23] && !clueFound[24] && !clueFound[25]) {
                            clueFound[10] = true;
                        }
                        return evidenceText;
                    case 3:
                        GameWorld.playSound(0);
                        evidenceText.append("死者口唇发紫");
                        if (!clueFound[22] && !clueFound[23] && !clueFound[24] && !clueFound[25]) {
                            clueFound[11] = true;
                        }
                        return evidenceText;
                    case 4:
                        GameWorld.playSound(0);
                        evidenceText.append("头部后脑有轻微撞击痕迹");
                        // Clue 12 feeds 26, then 27, 24, 25 and 22, so each of these blocks it.
                        // Clue 13 has the same guard.
                        if (!clueFound[22] && !clueFound[26] && !clueFound[24] && !clueFound[25] && !clueFound[27]) {
                            clueFound[12] = true;
                        }
                        return evidenceText;
                    case 5:
                        GameWorld.playSound(0);
                        evidenceText.append("柜子上的东西有明显的移位，有重新搬过的迹象");
                        if (!clueFound[22] && !clueFound[26] && !clueFound[24] && !clueFound[25] && !clueFound[27]) {
                            clueFound[13] = true;
                        }
                        return evidenceText;
                    case 6:
                        GameWorld.playSound(0);
                        evidenceText.append("死者眼部有微肿胀似乎死前大哭了一场");
                        if (!clueFound[22] && !clueFound[28] && !clueFound[24] && !clueFound[25] && !clueFound[27]) {
                            clueFound[14] = true;
                        }
                        return evidenceText;
                    // Id -1 toggles the close-up. Opening it writes the -2 square and its clue
                    // spots over the map. Examining -1 again closes it and reports no clue.
                    case -1:
                        // Toggles the close-up view of the victim's head
                        if (!markerShown) {
                            GameWorld.playSound(0);
                            evidenceText.append("对死者头部进行近距离观察");
                            markSearchArea();
                            markerShown = true;
                        } else {
                            markerShown = false;
                            evidenceText.append("没有可疑的线索！");
                            clearSearchArea();
                        }
                        return evidenceText;
                    case -2:
                        evidenceText.append("没有可疑的线索！");
                        return evidenceText;
                }
                break;
            case 2:
                switch (walkMap[cursorX][cursorY]) {
                    case 1:
                        GameWorld.playSound(0);
                        evidenceText.append("蜘蛛网，看来很久没人来了");
                        // House clues are guarded by their own product chains ending in 21. For
                        // example, clue 0 feeds 15, then 16, 19 and 21.
                        if (!clueFound[15] && !clueFound[16] && !clueFound[19] && !clueFound[21]) {
                            clueFound[0] = true;
                        }
                        return evidenceText;
                    case 2:
                        GameWorld.playSound(0);
                        evidenceText.append("木梁有裂纹");
                        if (!clueFound[20] && !clueFound[21]) {
                            clueFound[1] = true;
                        }
                        return evidenceText;
                    case 3:
                        GameWorld.playSound(0);
                        evidenceText.append("天窗的木质结构有个缺口");
                        if (!clueFound[17] && !clueFound[18] && !clueFound[19] && !clueFound[21]) {
                            clueFound[2] = true;
                        }
                        return evidenceText;
                    case 4:
                        GameWorld.playSound(0);
                        evidenceText.append("地面上有一小块木片");
                        if (!clueFound[17] && !clueFound[18] && !clueFound[19] && !clueFound[21]) {
                            clueFound[3] = true;
                        }
                        return evidenceText;
                    case 5:
                        GameWorld.playSound(0);
                        evidenceText.append("窗户都是很久前就封上的都落了一层灰");
                        if (!clueFound[15] && !clueFound[16] && !clueFound[19] && !clueFound[21]) {
                            clueFound[4] = true;
                        }
                        return evidenceText;
                    case 6:
                        GameWorld.playSound(0);
                        evidenceText.append("地面上散落树叶，有以前的脚印，但似乎不是老太太的");
                        if (!clueFound[16] && !clueFound[19] && !clueFound[21]) {
                            clueFound[5] = true;
                        }
                        return evidenceText;
                    case 7:
                        GameWorld.playSound(0);
                        evidenceText.append("尸体颈部有深深的勒痕，似乎力度很大造成的，全身没有伤痕，只有雨水打湿的痕迹");
                        if (!clueFound[20] && !clueFound[21]) {
                            clueFound[6] = true;
                        }
                        return evidenceText;
                    case 8:
                        GameWorld.playSound(0);
                        evidenceText.append("老夫人穿着整齐，似乎要见什么人");
                        clueFound[7] = true;
                        return evidenceText;
                    case 9:
                        GameWorld.playSound(0);
                        evidenceText.append("鞋底没有泥土的痕迹，很干净，鞋被刮破了一点");
                        if (!clueFound[18] && !clueFound[19] && !clueFound[21]) {
                            clueFound[8] = true;
                        }
                        return evidenceText;

                }
        }
        // Reached for id 0 or an id with no case. In the bedroom it also closes the head close-up,
        // so examining anywhere else returns to the normal view.
        evidenceText.append("没有可疑的线索！");
        if (sceneType == 1) {
            markerShown = false;
            clearSearchArea();
        }
        return evidenceText;
    }

    /**
     * Draws the clue-card screen. The selected card sits in a box at a quarter of the height with
     * bobbing side arrows. The first and second picks go in boxes at the top and at half height,
     * and the bottom bar carries the soft-key labels. The second pick's box appears only when it
     * differs from the first.
     */
    private void paintCards() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, Screen.height);
        graphics.fillRect(0, 0, 176, Screen.height);
        drawBox(Screen.height >> 2);
        graphics.drawImage(leftArrow, GameCanvas.frame % 6, (Screen.height >> 2) + lineHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(rightArrow, 175 - GameCanvas.frame % 6, (Screen.height >> 2) + lineHeight, Graphics.TOP | Graphics.RIGHT);
        // Rows hold 176 / charWidth - 1 characters. Each scroll step moves the text up one row of
        // lineHeight + 2 pixels, and drawBox's clip leaves only two rows visible.
        drawWrappedText(evidenceText.toString(), (Screen.height >> 2) + 1 - (2 + lineHeight) * scrollOffset, 176 / charWidth - 1);
        if (firstPick >= 0) {
            drawBox(0);
            drawWrappedText(pickText1.toString(), 1, 176 / charWidth - 1);
        }
        if (secondPick >= 0 && firstPick != secondPick) {
            drawBox(Screen.height >> 1);
            drawWrappedText(pickText2.toString(), (Screen.height >> 1) + 1, 176 / charWidth - 1);
        }

        drawBottomBar();
        graphics.setColor(0xffffff);

        // With both picks made, the bar asks whether to combine, and the soft keys confirm (left)
        // or cancel (right). Otherwise only the help label and the held-card total show.
        if (firstPick != -1 && secondPick != -1) {
            graphics.drawString("是否合成", 176 - 4 * charWidth >> 1, Screen.height - 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("是", 5, Screen.height - lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("否", 170, Screen.height - lineHeight, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawString("帮助", 170, Screen.height - lineHeight, Graphics.TOP | Graphics.RIGHT);
            // drawBottomBar left the clip on the bottom strip. Without this reset the clue count at
            // mid-screen would not show.
            graphics.setClip(0, 0, 176, Screen.height);
            graphics.drawString("线索卡片总数:" + clueCount, 176 - 7 * charWidth >> 1, (Screen.height >> 1) + 10, Graphics.TOP | Graphics.LEFT);
        }
        // A pending card message replaces the exit hint until messageTimer runs out, one count per
        // painted frame.
        if (messageTimer > 0) {
            messageTimer--;
            drawWrappedText(mainText.toString(), Screen.height - 39, 176 / charWidth - 1);
        } else {
            if (firstPick == -1 || secondPick == -1) {
                graphics.drawString("#键退出", 176 - 4 * charWidth >> 1, Screen.height - 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // UP raises scrollOffset. At offset 0 only the up arrow shows and the method returns.
        // Between 0 and scrollMax both arrows show, with the up arrow moved left, and at scrollMax
        // only the down arrow shows. frame % 6 makes them bob, and each arrow sets its own clip.
        if (scrollMax > 0) {
            if (scrollOffset == 0) {
                graphics.setClip(83, (Screen.height >> 2) + (2 + lineHeight << 1) - GameCanvas.frame % 6, upArrow.getWidth(), upArrow.getHeight());
                graphics.drawImage(upArrow, 83, (Screen.height >> 2) + (2 + lineHeight << 1) - GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
                return;
            } else if (scrollOffset < scrollMax) {
                graphics.setClip(83 - upArrow.getWidth(), (Screen.height >> 2) + (2 + lineHeight << 1) - GameCanvas.frame % 6, upArrow.getWidth(), upArrow.getHeight());
                graphics.drawImage(upArrow, 83 - upArrow.getWidth(), (Screen.height >> 2) + (2 + lineHeight << 1) - GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(83, (Screen.height >> 2) + (2 + lineHeight << 1) - 3 + GameCanvas.frame % 6, downArrow.getWidth(), downArrow.getHeight());
            graphics.drawImage(downArrow, 83, (Screen.height >> 2) + (2 + lineHeight << 1) - 3 + GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets clueCount to how many of the scene's base clues are not held: ids 9 to 14 in the
     * bedroom, 0 to 8 in the old house, and 0 for any other sceneType. Base clues cleared by
     * combining count as not held again.
     */
    public static void countUnfound() {
        clueCount = 0;
        switch (sceneType) {
            case 1:
                for (int i = 9; i < 15; i++) {
                    if (!clueFound[i]) {
                        clueCount++;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 9; i++) {
                    if (!clueFound[i]) {
                        clueCount++;
                    }
                }
                break;
        }
    }

    /**
     * Counts every held card among all 41 ids. paintCards shows this total, and it is refreshed
     * after each combine.
     */
    public static void countFound() {
        clueCount = 0;
        for (int i = 0; i < clueFound.length; i++) {
            if (clueFound[i]) {
                clueCount++;
            }
        }
    }

    /**
     * Plays the next trial line. phase selects the session and dialogStep the line. Each case
     * shows one line and sets the following step, so each call moves one line on. The cases that
     * leave dialogStep alone (phase 0 step 26, phase 1 steps 24, 27, 30 and 34) are wrong-evidence
     * replies, shown again after each wrong pick. A step with no case shows nothing.
     */
    private static void playDialogue() {
        switch (phase) {
            case 0:
                switch (dialogStep) {
                    case 0:
                        dialogStep = 1;
                        showMessage(2, "堂下何人，报上名来。");
                        break;
                    case 1:
                        dialogStep = 2;
                        showMessage(3, "草民何天仇，是李家的入赘女婿。");
                        break;
                    case 2:
                        dialogStep = 3;
                        showMessage(2, "何天仇，李家老夫人被杀当晚你在何处？");
                        break;
                    case 3:
                        dialogStep = 4;
                        showMessage(3, "草民正在外地准备货品。");
                        break;
                    case 4:
                        dialogStep = 5;
                        showMessage(2, "可有人为你作证？");
                        break;
                    case 5:
                        dialogStep = 6;
                        showMessage(3, "有，草民随从李福可作证。");
                        break;
                    case 6:
                        dialogStep = 7;
                        showMessage(2, "传……李福！");
                        break;
                    case 7:
                        dialogStep = 8;
                        showMessage(4, "草民李福叩见大人。");
                        break;
                    case 8:
                        dialogStep = 9;
                        showMessage(2, "起来说话。");
                        break;
                    case 9:
                        dialogStep = 10;
                        showMessage(4, "谢大人。");
                        break;
                    case 10:
                        dialogStep = 11;
                        showMessage(2, "李福，老夫人死去的那天你在何处？");
                        break;
                    case 11:
                        dialogStep = 12;
                        showMessage(4, "草民和何相公在外地准备货品。");
                        break;
                    case 12:
                        dialogStep = 13;
                        showMessage(2, "你二人一直在一起？");
                        break;
                    case 13:
                        dialogStep = 14;
                        showMessage(4, "是的大人，小的和何相公住在一间客栈的两间上房里。");
                        break;
                    case 14:
                        dialogStep = 15;
                        showMessage(2, "两间上房？");
                        break;
                    case 15:
                        dialogStep = 16;
                        showMessage(4, "正是，何相公平日对小的很照顾，出去做商都让小人一起住上房。");
                        break;
                    case 16:
                        dialogStep = 17;
                        showMessage(2, "可曾发生什么怪事？");
                        break;
                    case 17:
                        dialogStep = 18;
                        showMessage(4, "没发生什么事情，因为那天我和何相公都忙得挺累，早早就睡了，一直睡到第二天大概午时……");
                        break;
                    case 18:
                        dialogStep = 19;
                        showMessage(2, "第二天午时？为什么你记得如此清楚？");
                        break;
                    case 19:
                        dialogStep = 20;
                        showMessage(4, "因为当时庄里派人到客栈找到小的，让我叫何相公立即回去。我到另一间房叫起何相公，他似乎还没有睡好很疲倦的样子，告之老夫人去世的消息后便立即赶回了李家庄。");
                        break;
                    case 20:
                        dialogStep = 21;
                        // textActive makes updateText start clueCardTimer when this line closes,
                        // and clue 40 becomes held so it can be offered as evidence later.
                        GameWorld.textActive = true;
                        showMessage(2, "（得到新的线索卡片）。“何天仇似乎很疲倦的样子”");
                        clueFound[40] = true;
                        break;
                    case 21:
                        dialogStep = 22;
                        showMessage(2, "好了，你可以下去了。何天仇，他说的可有误？");
                        break;
                    case 22:
                        dialogStep = 23;
                        showMessage(3, "句句属实。");
                        break;
                    case 23:
                        dialogStep = 24;
                        showMessage(2, "那本县问你，前天夜里到第二日午时你一直在房中？");
                        break;
                    case 24:
                        dialogStep = 25;
                        showMessage(3, "是的大人，草民一直在休息。");
                        break;
                    case 25:
                        dialogStep = 26;
                        showMessage(2, "在线索卡片中查找何天仇没有一直在休息的线索，一共有三次机会！");
                        break;
                    // This step does not advance. When the reply closes, updateText reopens the
                    // evidence picker, because dialogStep is still 26.
                    case 26:
                        showMessage(1, "大人……这条线索好像不能证明何天仇没有一直在休息啊！再找找看！不过我们只有三次机会啊！");
                        break;
                    case 27:
                        dialogStep = 28;
                        showMessage(2, "可老夫人被杀第二天有人见到你在李家庄附近出现过，你做何解释！");
                        break;
                    case 28:
                        dialogStep = 29;
                        showMessage(3, "这……这……大人……草民当时真的没有回到李家庄啊。");
                        break;
                    // When this line closes at step 30, updateText moves to phase 1 at step 0, and
                    // paintDialog then shows the next-session banner.
                    case 29:
                        dialogStep = 30;
                        showMessage(2, "何天仇……你不要以为本县没有凭证，今日暂审到此，你好好想想…来呀，将何天仇暂时收押…退堂！");
                        break;
                }
                break;
            // Second session. The evidence questions sit at steps 24, 27, 30 and 34, and a correct
            // card moves one step past each.
            case 1:
                switch (dialogStep) {
                    case 0:
                        dialogStep = 1;
                        showMessage(2, "升堂，带何天仇……");
                        break;
                    case 1:
                        dialogStep = 2;
                        showMessage(3, "大人……可能当晚那个人和草民长的很像……被人误认。");
                        break;
                    case 2:
                        dialogStep = 3;
                        showMessage(2, "我来问你，你与李家关系如何？");
                        break;
                    case 3:
                        dialogStep = 4;
                        showMessage(3, "草民父母去世的早，一直靠经商为主，李家庄将草民收为女婿，草民自当感激。");
                        break;
                    case 4:
                        dialogStep = 5;
                        showMessage(2, "你与李诗柔关系如何？");
                        break;
                    case 5:
                        dialogStep = 6;
                        showMessage(3, "平日多在外经商走的比较远，不常在家，故很珍惜我家夫人！");
                        break;
                    case 6:
                        dialogStep = 7;
                        showMessage(2, "那你与她可曾有吵架的时候？");
                        break;
                    case 7:
                        dialogStep = 8;
                        showMessage(3, "与夫人日思夜想，就算再不顺心也不会和我家夫人吵架，从未发生争执！");
                        break;
                    case 8:
                        dialogStep = 9;
                        showMessage(2, "你从不与夫人争吵？");
                        break;
                    case 9:
                        dialogStep = 10;
                        showMessage(3, "是的，再着急的事情也从未与夫人着急，因为夫人身体不太好不能动怒。");
                        break;
                    case 10:
                        dialogStep = 11;
                        showMessage(2, "何天仇！根据本县现场推断你与夫人在其死前曾发生剧烈争吵，悲伤欲绝，并被人推怂致使脑后撞击到柜子。");
                        break;
                    case 11:
                        dialogStep = 12;
                        showMessage(3, "大人，草民确实和夫人超过吵过……因为老夫人刚刚去世我和夫人心情都很差，因此发生点摩擦。草民只是一时着急心态失衡却没有将其杀害啊。");
                        break;
                    case 12:
                        dialogStep = 13;
                        showMessage(2, "你后来可曾让丫鬟为夫人煎了一幅安神药？");
                        break;
                    case 13:
                        dialogStep = 14;
                        showMessage(3, "草民看到夫人事后头有些痛让丫鬟做的，但里面的毒却是夫人自己放的……");
                        break;
                    case 14:
                        dialogStep = 15;
                        showMessage(2, "如果真是她自己放的那她一定是遭受什么重大打击才会寻死，那你们究竟为了什么才吵架？");
                        break;
                    case 15:
                        dialogStep = 16;
                        showMessage(3, "因为草民这么重要的事不在府中……而且回来的也比她预计的慢……");
                        break;
                    case 16:
                        dialogStep = 17;
                        showMessage(2, "恐怕不是这么简单，她是怀疑你杀了老夫人吧！");
                        break;
                    case 17:
                        dialogStep = 18;
                        showMessage(3, "是……是的……你是如何知道的！");
                        break;
                    case 18:
                        dialogStep = 19;
                        showMessage(2, "因为本县在调查老夫人被杀现场时对她说过此话。");
                        break;
                    case 19:
                        dialogStep = 20;
                        showMessage(3, "老夫人是自杀啊，和我没有关系！");
                        break;
                    case 20:
                        dialogStep = 21;
                        showMessage(2, "老夫人不是自杀，是谋杀！是被自己熟悉的人杀死后从废屋的窗口处塞进去的吊在横梁上，可是凶手并没有注意细节，所以漏下了很多线索给本县。而杀老夫人的人正是你--何天仇！");
                        break;
                    case 21:
                        dialogStep = 22;
                        showMessage(3, "啊？大人，你不能无凭无据就说是我杀的啊");
                        break;
                    case 22:
                        dialogStep = 23;
                        showMessage(2, "好，本府就让你心服口服！");
                        break;
                    case 23:
                        dialogStep = 24;
                        showMessage(2, "在线索卡片中查找老夫人是被谋杀的卡片线索，一共有三次机会！");
                        break;
                    // Replayed after each wrong pick for question 1. The picker reopens when it
                    // closes, because dialogStep is still 24.
                    case 24:
                        showMessage(1, "大人……这条线索好像不能证明老夫人是被谋杀的啊！再找找看！不过我们只有三次机会啊！");
                        break;
                    case 25:
                        dialogStep = 26;
                        showMessage(2, "老夫人是被人杀害后从天窗塞入，用绳索将老夫人的尸体挂在了屋顶梁上，这从地面上的屋顶掉落的碎木片和老夫人鞋上所带木屑上就可证明，而因为前夜下雨老夫人如果是自杀鞋底必有大量泥土，可老夫人的鞋底却什么都没有！因此可以证明老夫人不是从地面走过去自杀的。");
                        break;
                    case 26:
                        dialogStep = 27;
                        showMessage(2, "在线索卡片中查找老夫人是在没有防备的情况下开门被谋杀的卡片线索，一共有三次机会！");
                        break;
                    // Replayed after each wrong pick for question 2, and the picker reopens at
                    // step 27.
                    case 27:
                        showMessage(1, "大人……这条线索好像不能证明老夫人是在没有防备的情况下开门被被谋杀的啊！再找找看！不过我们只有三次机会啊！");
                        break;
                    case 28:
                        dialogStep = 29;
                        showMessage(2, "老夫人死时衣服穿得很平整，定是为熟悉之人开门！");
                        break;
                    case 29:
                        dialogStep = 30;
                        showMessage(2, "在线索卡片中查找老夫人是在没有防备的情况下被熟悉之人谋杀的卡片线索，一共有三次机会！");
                        break;
                    // Replayed after each wrong pick for question 3, and the picker reopens at
                    // step 30.
                    case 30:
                        showMessage(1, "大人……这条线索好像不能证明老夫人是在没有防备的情况下开门被熟悉之人谋杀的啊！再找找看！不过我们只有三次机会啊！");
                        break;
                    case 31:
                        dialogStep = 32;
                        showMessage(2, "正是你，你从客栈连夜赶回李家庄老夫人门前，老夫人听闻是你，便穿好衣服给你开门，你用捆货的绳子勒死了老夫人，将其挂在了废屋之中又在中午前赶回到客栈，致使你疲劳异常！");
                        break;
                    case 32:
                        dialogStep = 33;
                        showMessage(3, "大人推敲是合情合理，可是草民和老夫人无冤无仇，又为何要杀她！");
                        break;
                    case 33:
                        dialogStep = 34;
                        showMessage(2, "在线索卡片中查找老夫人为何被谋杀的卡片线索，一共有三次机会！");
                        break;
                    // Replayed after each wrong pick for question 4, and the picker reopens at
                    // step 34.
                    case 34:
                        showMessage(1, "大人……这条线索好像不能证明老夫人为何被谋杀的啊！再找找看！不过我们只有三次机会啊！");
                        break;
                    case 35:
                        dialogStep = 36;
                        showMessage(2, "你便是当年何家村被李家庄庄主害死的夫妇留下的孤儿！你是回来找李家庄庄主报仇的！");
                        break;
                    case 36:
                        dialogStep = 37;
                        showMessage(3, "啊？！大人……你怎么知道的？没错，草民父母正是死在李家庄庄主的阴谋之下……老夫人正是我杀的……过程和大人讲的一点不差。可夫人确实不是我所杀，我从客栈回到家后夫人说我是杀害老夫人的凶手便动手打我，我不小心把她推开，后来又把她扶起来，让丫鬟熬了安神汤让她休息。");
                        break;
                    // When this line closes at step 38, updateText switches to the continue
                    // prompt. Phase 2 begins only from that prompt in handleInput.
                    case 37:
                        dialogStep = 38;
                        showMessage(2, "好，今日暂审到此，你在牢中仔细想想……退堂！");
                        break;
                }
                break;
            // Final session. When its last line at step 11 closes, updateText sets the good
            // ending.
            case 2:
                switch (dialogStep) {
                    case 0:
                        dialogStep = 1;
                        showMessage(2, "升堂！带人犯何天仇！");
                        break;
                    case 1:
                        dialogStep = 2;
                        showMessage(3, "罪民何天仇叩见大人。");
                        break;
                    case 2:
                        dialogStep = 3;
                        showMessage(2, "何天仇，杀害李家老夫人之案你可认罪！");
                        break;
                    case 3:
                        dialogStep = 4;
                        showMessage(3, "草民知罪……但是，李家确实罪有应得！");
                        break;
                    case 4:
                        dialogStep = 5;
                        showMessage(2, "（拿出李家庄发现的何氏夫妇的灵牌）， 你看这是何物。");
                        break;
                    case 5:
                        dialogStep = 6;
                        showMessage(3, " 啊？这是谁为我父母立的牌位？");
                        break;
                    case 6:
                        dialogStep = 7;
                        showMessage(2, "这是李家老夫人为你父母所立的牌位，老夫人早知你父母之事，便整日吃斋念佛为你父母诵经……老夫人知道你是何氏儿子对你甚好，更将自己女儿嫁给你，也告诉女儿事情经过，让女儿好生待你，在得知你杀死其母之后她便也服毒自尽了……");
                        break;
                    case 7:
                        dialogStep = 8;
                        showMessage(3, "啊……夫人啊……我何天仇愧对你……愧对老夫人啊……");
                        break;
                    case 8:
                        dialogStep = 9;
                        showMessage(2, "其实李家老夫人对你家之事早已深感愧疚，否则也不会对你如此……而你满怀仇恨不查真相便将老夫人杀死，又间接害死你夫人……你良心何安……");
                        break;
                    case 9:
                        dialogStep = 10;
                        showMessage(3, "大人，小人知罪……");
                        break;
                    case 10:
                        dialogStep = 11;
                        showMessage(2, "堂下听判！何天仇，谋杀李家庄老夫人，按大宋律例当斩。");
                        break;
                }
        }
    }

    /**
     * Draws a black box two text rows tall, (lineHeight + 2) * 2 pixels high because the shift
     * binds after the addition, with a green frame. The clip is left on the box so the text drawn
     * next stays inside it. While highlightTimer runs, the box at a quarter of the height flashes
     * red 4 frames in 8. Each call decrements the timer, so a frame that draws three boxes uses up
     * three counts.
     */
    private static void drawBox(int y) {
        graphics.setClip(1, y, 173, lineHeight + 2 << 1);
        graphics.setColor(0);
        graphics.fillRect(1, y, 173, lineHeight + 2 << 1);
        graphics.setColor(0x00ff00);
        if (highlightTimer > 0) {
            highlightTimer--;
            if (highlightTimer % 8 < 4 && y == Screen.height >> 2) {
                graphics.setColor(0xff0000);
            }
        }
        graphics.drawLine(1, y, 174, y);
        graphics.drawLine(173, y + 1, 173, y + (lineHeight + 2 << 1) - 1);
        graphics.drawLine(173, y + (lineHeight + 2 << 1) - 1, 1, y + (lineHeight + 2 << 1) - 1);
        graphics.drawLine(1, y + 1, 1, y + (lineHeight + 2 << 1) - 1);
    }

    /**
     * Draws the description box 20 pixels above mid-screen and its scroll arrows, using the same
     * arrow rules as paintCards.
     */
    private void drawEvidenceBox() {
        drawBox((Screen.height >> 1) - 20);
        if (scrollMax > 0) {
            if (scrollOffset == 0) {
                graphics.setClip(83, (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - GameCanvas.frame % 6, upArrow.getWidth(), upArrow.getHeight());
                graphics.drawImage(upArrow, 83, (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
                return;
            } else if (scrollOffset < scrollMax) {
                graphics.setClip(83 - upArrow.getWidth(), (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - GameCanvas.frame % 6, upArrow.getWidth(), upArrow.getHeight());
                graphics.drawImage(upArrow, 83 - upArrow.getWidth(), (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(83, (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - 3 + GameCanvas.frame % 6, downArrow.getWidth(), downArrow.getHeight());
            graphics.drawImage(downArrow, 83, (Screen.height >> 1) - 20 + (2 + lineHeight << 1) - 3 + GameCanvas.frame % 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text in rows of width characters, centred as a block at x = (176 - width * charWidth)
     * / 2. The row count is the length divided by width, rounded up, and the last row takes the
     * remainder. For example, 25 characters at width 12 give rows of 12, 12 and 1, at y, y +
     * lineHeight + 2 and y + 2 * (lineHeight + 2). It sets no clip, so the caller's clip limits
     * what shows.
     */
    public static final void drawWrappedText(String text, int y, int width) {
        graphics.setColor(0xffffff);
        for (byte i = 0; i < (text.length() % width == 0 ? text.length() / width : text.length() / width + 1); i++) {
            graphics.drawSubstring(text, i * width, i < text.length() / width ? width : text.length() % width, 176 - width * charWidth >> 1, y + (lineHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the 41-pixel bottom panel in its fill colour, edge images and gold lines, and leaves
     * the clip on that strip.
     */
    private static void drawBottomBar() {
        graphics.setClip(0, Screen.height - 41, 176, 41);
        graphics.setColor(0x30236d);
        graphics.fillRect(9, Screen.height - 40, 156, 40);
        graphics.drawImage(leftBorder, 0, Screen.height - 41, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(rightBorder, 176, Screen.height - 41, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0x847338);
        graphics.drawLine(0, Screen.height - 41, 175, Screen.height - 41);
        graphics.drawLine(10, Screen.height - 1, 171, Screen.height - 1);
    }

    /**
     * Starts a new message in the dialog panel. totalPages becomes the number of
     * charsPerLine-character lines, rounded up, and typing restarts from the first character.
     * Clearing both input codes first stops a key pressed before the call from skipping the new
     * text. For example, 30 characters at 9 per line give 4 lines, shown as two pages of two.
     */
    public static void showMessage(int speaker, String message) {
        inputCode = 0;
        GameWorld.inputAction = 0;
        mainText.delete(0, mainText.length());
        mainText.append(message);
        speakerIndex = (byte) speaker;
        totalPages = (byte) (message.length() / charsPerLine);
        if (message.length() % charsPerLine != 0) {
            totalPages++;
        }
        linesShown = 0;
        typedChars = 0;
        pageIndex = 0;
        textTyping = true;
        textVisible = true;
        // On the map, the current GameWorld gameState is saved and switched to 2 for the dialog.
        // Elsewhere a sound plays instead.
        if (GameCanvas.state == 2) {
            GameWorld.oldGameState = GameWorld.gameState;
            GameWorld.gameState = 2;
        } else {
            GameWorld.playSound(2);
        }
    }

    /**
     * Draws the dialog panel and advances it once per paint. It types one more character per call
     * until two rows of the page are full or the text ends. A confirm after typing finishes turns
     * to the next two lines, or after the last line closes the text and decides what follows. For
     * example, with 9 characters per line and 30 characters, typing stops at 18, a confirm sets
     * pageIndex to 2, typing runs to 30, and the next confirm reaches totalPages 4 and closes the
     * text.
     */
    public final void updateText() {
        // Dialog panel background
        drawBottomBar();

        // Speaker portrait
        if (speakerIndex != -1) {
            // speakerIndex must be a valid index into the nine portraits. The calls in this class
            // use 0 to 4.
            graphics.drawImage(portraits[speakerIndex], 7, Screen.height - 36, Graphics.TOP | Graphics.LEFT);
        }

        // Draw first row text
        graphics.setColor(0xffffff);
        // pageIndex counts lines, so the page starts at character charsPerLine * pageIndex. The
        // first row ends at the end of that line or at typedChars, whichever comes first.
        graphics.drawString(mainText.toString()
                        .substring(charsPerLine * pageIndex,
                                (typedChars - charsPerLine * pageIndex > charsPerLine) ?
                                        charsPerLine + charsPerLine * pageIndex : typedChars),
                45, Screen.height - 39,
                Graphics.TOP | Graphics.LEFT
        );

        // Draw second row text if available
        if (linesShown > 0) {
            // The second row runs from the start of the page's second line up to typedChars. It is
            // drawn only once the first row is full.
            graphics.drawString(mainText.toString()
                            .substring(charsPerLine * pageIndex + charsPerLine, typedChars),
                    45, Screen.height - 22,
                    Graphics.TOP | Graphics.LEFT
            );
        }

        // Text typing animation
        if (typedChars < mainText.length() && linesShown < 2) {
            textTyping = true;
            typedChars++;
            if (typedChars % charsPerLine == 0 && linesShown < 2) {
                linesShown++;
            }
        } else {
            textTyping = false;
        }

        // Handle input for continuing
        if (inputCode == 5 || GameWorld.inputAction == 5) {
            // In this combination of states the confirm is left pending and nothing advances.
            if (menuOverDialog && GameCanvas.state == 2 && GameWorld.gameState == 1) {
                return;
            }

            // A confirm pressed while typing stays set, because nothing else reads it while text
            // is showing, so it takes effect as soon as typing stops.
            if (!textTyping) {
                inputCode = 0;
                GameWorld.inputAction = 0;
                pageIndex += 2;
                linesShown = 0;

                // End of dialogue
                if (pageIndex >= totalPages) {
                    textVisible = false;
                    pageIndex = 0;
                    typedChars = 0;
                    linesShown = 0;
                    mainText.delete(0, mainText.length());

                    // Text raised under GameFlags.resumeRequested hands control back through
                    // startGameplay and skips all story-step logic below.
                    if (GameFlags.resumeRequested) {
                        if (menuOverDialog) {
                            GameCanvas.pendingStory = false;
                            gameCanvas.repaint();
                            GameCanvas.state = 2;
                            gameCanvas.world.startGameplay();
                            GameCanvas.state = 3;
                            menuOverDialog = false;
                            GameFlags.resumeRequested = false;
                            if (storyStep >= 30) {
                                playDialogue();
                            }
                        } else {
                            GameCanvas.state = 2;
                            gameCanvas.world.startGameplay();
                        }
                        return;
                    }

                    // A third wrong evidence pick ends the game as soon as its closing message is
                    // dismissed.
                    if (askCount == 3) {
                        trueEnding = false;
                        askCount = 0;
                        showGameOver();
                        return;
                    }

                    // A message that granted a clue card starts a 25-count clueCardTimer as it
                    // closes.
                    if (GameWorld.textActive) {
                        GameWorld.clueCardTimer = 25;
                    }

                    // Before the trial (story steps below 30), the closing message decides the
                    // next story beat.
                    if (storyStep < 30) {
                        // On the map the world moves to gameState 5. The branchFlag chain (4, then
                        // -1, then -2) inserts two story messages, each adding one to storyStep,
                        // and the second grants clue 32. At step 21, holding clues 33, 36 and 37
                        // ends the town search at step 22.
                        if (GameCanvas.state == 2) {
                            GameWorld.gameState = 5;
                            if (branchFlag == 4) {
                                showMessage(2, "线索暂时调查的差不多了，该分析各个线索之间的关系了！只有把有联系的线索合成为一个线索后，才能进一步断案！不知道师爷在李府有没有新的发现呢！");
                                branchFlag = -1;
                                storyStep++;
                                return;
                            } else if (branchFlag == -1) {
                                clueFound[32] = true;
                                GameWorld.textActive = true;
                                showMessage(1, "大人……大人……我又有了新的发现，在李家灵堂找到的两个何姓夫妇的牌位，我觉得这个和本案有关系啊！大人咱们现在应该整理这些看似零散的线索了！");
                                branchFlag = -2;
                                storyStep++;
                                return;
                            } else if (hasPeculiarClues() && storyStep == 21) {
                                showMessage(2, "线索暂时调查的差不多了，先回府吧！");
                                storyStep = 22;
                                return;
                            }

                        }
                        // Step -2 is reached only through the failure line in playInterrogation,
                        // so closing that line shows the bad ending.
                        if (storyStep == -2) {
                            trueEnding = false;
                            showGameOver();
                            return;
                        }
                        // Step 5 ends the opening: gameplay starts on the map in canvas state 2,
                        // and the instruction message grants clue 30.
                        if (storyStep == 5) {
                            storyStep = 6;
                            gameCanvas.world.startGameplay();
                            GameCanvas.previousState = GameCanvas.state;
                            GameCanvas.state = 2;
                            GameWorld.textActive = true;
                            showMessage(2, "昨夜下了场雨，这是条线索，可能对破案有帮助。当前非对话模式下按‘#’键进入与退出卡片合成系统，可以对已经得到的线索卡片进行合成来得到新的线索卡片，只有把所有的线索卡片集齐，并且把能够合成的卡片全部合成，才能进入最终庭审。现在赶去李府察看现场找线索！");
                            clueFound[30] = true;
                            return;
                        }
                        // Steps 20, 25 and 29 hand over to the continue prompt (screenState 5),
                        // where handleInput takes the story on.
                        if (storyStep == 20) {
                            screenState = 5;
                            return;
                        }

                        // Step 22 stops the music and shows the next-morning caption in the
                        // courtroom view. Closing it at step 23 then loads map0 and moves to step
                        // 24.
                        if (storyStep == 22) {
                            gameCanvas.world.stopMusic();
                            storyStep = 23;
                            GameCanvas.previousState = GameCanvas.state;
                            GameCanvas.state = 3;
                            screenState = 4;
                            loadScene();
                            showMessage(1, "大人……大人……刚才李诗柔的丫鬟跑来报案，说李诗柔自杀了，咱们赶紧去现场吧！");
                            return;
                        }
                        if (storyStep == 23) {
                            storyStep = 24;
                            GameCanvas.previousState = GameCanvas.state;
                            gameCanvas.world.loadMap("map0");
                            GameCanvas.state = 2;
                            GameWorld.gameState = 5;
                            return;
                        }
                        if (storyStep == 25) {
                            screenState = 5;
                            return;
                        }
                        if (storyStep == 29) {
                            screenState = 5;
                        }
                        // Every other step plays its next line through playInterrogation. Step 29
                        // has no case there, so only the prompt follows.
                        playInterrogation();
                        return;
                    }

                    // Dialogue phase logic
                    if (phase == 0) {
                        // The lines at steps 14 and 18 are followed by the yes/no follow-up box in
                        // paintDialog instead of the next line.
                        if (dialogStep == 14 || dialogStep == 18) {
                            askingFollowup = true;
                            return;
                        }
                        // Before the first evidence question, the held cards are replaced by the
                        // nine trial cards. The picker here and the later questions in phase 1
                        // therefore offer exactly these. The picker opens on card 7.
                        if (dialogStep == 26) {
                            evidenceQuestion = 0;
                            showingEvidence = true;
                            for (int i = 0; i < clueFound.length; i++) {
                                clueFound[i] = false;
                            }
                            clueFound[40] = clueFound[39] = clueFound[36] = clueFound[34] = clueFound[31] = clueFound[30] = clueFound[22] = clueFound[21] = clueFound[7] = true;
                            selectedClue = 7;
                            getClueText(7, evidenceText);
                            return;
                        }
                        // End of the first session: phase 1 restarts at step 0, which paintDialog
                        // picks up.
                        if (dialogStep == 30) {
                            dialogStep = 0;
                            phase = 1;
                            return;
                        }
                    } else if (phase == 1) {
                        // Each phase 1 question opens the picker on card 7 with its own
                        // evidenceQuestion, which isCorrectEvidence checks.
                        if (dialogStep == 24) {
                            evidenceQuestion = 1;
                            showingEvidence = true;
                            selectedClue = 7;
                            getClueText(7, evidenceText);
                            return;
                        }
                        if (dialogStep == 27) {
                            evidenceQuestion = 2;
                            showingEvidence = true;
                            selectedClue = 7;
                            getClueText(7, evidenceText);
                            return;
                        }
                        if (dialogStep == 30) {
                            evidenceQuestion = 3;
                            showingEvidence = true;
                            selectedClue = 7;
                            getClueText(7, evidenceText);
                            return;
                        }
                        if (dialogStep == 34) {
                            evidenceQuestion = 4;
                            showingEvidence = true;
                            selectedClue = 7;
                            getClueText(7, evidenceText);
                            return;
                        }
                        // End of the second session goes to the continue prompt.
                        if (dialogStep == 38) {
                            screenState = 5;
                            return;
                        }
                    } else if (phase == 2 && dialogStep == 11) {
                        trueEnding = true;
                        showGameOver();
                    }
                    playDialogue();
                    return;
                }
            }
        }
    }

    /**
     * Frees the scene and world images, then loads either the six ending frames, with the closing
     * lines in mainText, pickText1 and pickText2, or the game-over image. It then sets
     * GameCanvas.state to 4, which takes control away from this screen.
     */
    private void showGameOver() {
        unloadScene();
        gameCanvas.world.releaseImages();
        if (trueEnding) {
            gameCanvas.world.playMusic(3);
            overImages = new Image[6];
            for (int i = 0; i < overImages.length; i++) {
                overImages[i] = ImageLoader.load("over_" + i + ".png");
            }
            endingImage = ImageLoader.load("tang.png");
            mainText.delete(0, mainText.length());
            mainText.append("曾经有一个美好的家庭摆在我面前，但是我没有珍惜……等到我被杀了……");
            pickText1.delete(0, pickText1.length());
            pickText1.append("-_-……停！什么年代了还搞这个！拖出去斩了！");
            pickText2.delete(0, pickText2.length());
            pickText2.append("本故事纯属虚构，如有雷同，纯属巧合！");
        } else {
            endingImage = ImageLoader.load("gameover.png");
        }
        GameCanvas.state = 4;
    }

    /**
     * Stores g for the static helpers, clears the 176-pixel-wide screen, and draws the view for
     * screenState. The dialog panel is drawn last whenever text is showing, so messages overlay
     * every view.
     */
    public final void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, 176, Screen.height);

        switch (screenState) {
            case 1:
                paintExplore();
                break;
            case 2:
                paintCards();
                break;
            case 3:
                paintHelp();
                break;
            case 4:
                paintDialog();
                break;
            case 5:
                // The continue prompt uses fixed coordinates for a 176 by 220 screen rather than
                // Screen.height.
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(0xffffff);
                g.drawString("继续只需使用青石破解", 88, 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("是否继续？", 88, 60, Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 2, 208, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", 174, 208, Graphics.BOTTOM | Graphics.RIGHT);

        }
        g.setColor(0xffffff);
        if (textVisible) {
            updateText();
        }

    }

    /**
     * Shows the card help text in rows of charsPerLine + 3 characters from y 25. The right soft
     * key, labelled here, returns to the cards through handleInput.
     */
    private static void paintHelp() {
        graphics.setColor(0xffffff);
        graphics.drawString("卡片系统帮助", 176 - 6 * charWidth >> 1, 1, Graphics.TOP | Graphics.LEFT);
        drawWrappedText("导航中键或数字5键依次选中两个不同的线索，选择合成按钮，将会显示得到的信息，如果有新线索生成，原来两条旧线索会消失。", 25, charsPerLine + 3);
        graphics.drawString("返回", 172, Screen.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the courtroom view and handles the two choices made there: the follow-up question and
     * the evidence pick. Before story step 3 only a blinking continue hint is drawn, 4 frames on
     * and 4 off. At step 23 only the next-morning caption is drawn, with no background.
     */
    private void paintDialog() {

        if (storyStep < 3) {
            if (GameCanvas.frame % 8 < 4) {
                drawWrappedText("数字5键继续对话", Screen.height >> 2, 4);
            }
            return;
        } else if (storyStep == 23) {
            graphics.setColor(0xffffff);
            graphics.drawString("次日清晨", 176 - 4 * charWidth >> 1, Screen.height >> 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // At the start of a trial session, with dialogStep 0, the first line is started if no text
        // is up, and the session banner is drawn behind it.
        if (!askingFollowup && !showingEvidence && dialogStep == 0 && storyStep >= 30) {
            if (!textVisible) {
                playDialogue();
            }
            drawBox(Screen.height >> 2);
            graphics.setColor(0xffffff);
            drawWrappedText("次日升堂……5键继续……", (Screen.height >> 2) + 1, 6);
        }
        // The yes/no box sits at half height and is raised by updateText after the lines at steps
        // 14 and 18.
        if (askingFollowup) {
            drawBox(Screen.height >> 1);
            graphics.setColor(0xffffff);
            graphics.drawString("是否追问", 176 - 4 * charWidth >> 1, (Screen.height >> 1) + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("是", 3, (Screen.height >> 1) + lineHeight + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("否", 172, (Screen.height >> 1) + lineHeight + 2, Graphics.TOP | Graphics.RIGHT);
            // The left soft key takes the follow-up and plays the extra lines (15 and 16, or 19
            // and 20). The right soft key skips to 17 or 22. followupAnswers records the choice.
            if (inputCode == 11) {
                inputCode = 0;
                askingFollowup = false;
                if (phase == 0) {
                    if (dialogStep == 14) {
                        followupAnswers[0] = true;
                        dialogStep = 15;
                        showMessage(2, "两间上房？");
                        return;
                    } else if (dialogStep == 18) {
                        followupAnswers[1] = true;
                        dialogStep = 19;
                        showMessage(2, " 第二天午时？为什么你记得如此清楚？");
                        return;
                    }
                }
            } else if (inputCode == 12) {
                inputCode = 0;
                askingFollowup = false;
                if (phase == 0) {
                    if (dialogStep == 14) {
                        followupAnswers[0] = false;
                        dialogStep = 17;
                        showMessage(2, "可曾发生什么怪事？");
                        return;
                    } else if (dialogStep == 18) {
                        followupAnswers[1] = false;
                        dialogStep = 22;
                        showMessage(2, " 好了，你可以下去了。何天仇，他说的可有误？");
                        return;
                    }
                }
            }
        }
        // The picker shows the selected card between bobbing arrows, and fire takes it as the
        // answer. A correct card resets askCount and advances one step past the wrong-reply case,
        // for example from phase 0 step 26 to 27. A wrong card replays the wrong-evidence line,
        // and the third wrong card shows a closing line instead, whose end triggers the bad ending
        // in updateText.
        if (showingEvidence) {
            drawEvidenceBox();
            graphics.setClip(0, (Screen.height >> 1) - 20, 176, lineHeight + 2 << 1);
            drawWrappedText(evidenceText.toString(), (Screen.height >> 1) - 18 - (2 + lineHeight) * scrollOffset, 176 / charWidth - 1);
            graphics.drawImage(leftArrow, GameCanvas.frame % 6, Screen.height >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(rightArrow, 175 - GameCanvas.frame % 6, Screen.height >> 1, Graphics.TOP | Graphics.RIGHT);
            if (inputCode == 5) {
                showingEvidence = false;
                inputCode = 0;
                // askCount stops at 3, which is the value updateText checks when the closing line
                // ends.
                if (askCount < 3) {
                    askCount++;
                }
                if (isCorrectEvidence(selectedClue, evidenceQuestion)) {
                    GameWorld.playSound(3);
                    askCount = 0;
                    dialogStep++;
                    playDialogue();
                    return;
                }
                if (askCount == 3) {
                    showMessage(2, "三次机会都不能找到合适的证据，退堂吧！");
                } else {
                    playDialogue();
                    return;
                }
            }
        }
    }

    /**
     * Draws an exploration scene: the background, the remaining-clue count, soft-key labels by
     * menuSelection, the person image at a fixed spot per scene, the head close-up, the pointer
     * when no text or leave confirmation is up, and the description box when it is open.
     */
    private void paintExplore() {
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xff);
        graphics.drawString("剩余:" + clueCount, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        if (menuSelection == 0) {
            graphics.drawString("菜单", 0, Screen.height - 1, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("离开", 175, Screen.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (menuSelection == 1) {
            graphics.drawString("否", 175, Screen.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString("是", 0, Screen.height - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (characterImage != null && sceneType == 2) {
            graphics.drawImage(characterImage, 81, 87, Graphics.TOP | Graphics.LEFT);
        }
        if (characterImage != null && sceneType == 1) {
            graphics.drawImage(characterImage, 97, 107, Graphics.TOP | Graphics.LEFT);
        }
        // The head image is drawn at (37,37), the corner of the square that markSearchArea marks,
        // so the close-up hotspots line up with it.
        if (markerShown && headImage != null) {
            graphics.drawImage(headImage, 37, 37, Graphics.TOP | Graphics.LEFT);

        }
        if (walkMap[cursorX][cursorY] == 0) {
            if (menuSelection == 0 && !textVisible) {
                graphics.drawImage(handCursor, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (menuSelection == 0 && !textVisible) {
                graphics.drawImage(handCursor, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            }

        }
        if (showingEvidence) {
            drawEvidenceBox();
            graphics.setClip(0, (Screen.height >> 1) - 20, 176, lineHeight + 2 << 1);
            drawWrappedText(evidenceText.toString(), (Screen.height >> 1) - 18 - (2 + lineHeight) * scrollOffset, 176 / charWidth - 1);
        }
    }

    /**
     * Expected clue for each evidence question: 0 → 36, 1 → 21, 2 → 7, 3 → 40, 4 → 39. Any other
     * question is always wrong.
     */
    private static boolean isCorrectEvidence(int clue, int question) {
        switch (question) {
            case 0:
                if (clue == 36) {
                    return true;
                }
                break;
            case 1:
                if (clue == 21) {
                    return true;
                }
                break;
            case 2:
                if (clue == 7) {
                    return true;
                }
                break;
            case 3:
                if (clue == 40) {
                    return true;
                }
                break;
            case 4:
                if (clue == 39) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Applies the pending inputCode to the current screenState, then handles the pound key and the
     * courtroom menu key. Screen keys are ignored while text is showing, since updateText handles
     * confirms then. In exploration the arrow keys that move the pointer do not reset inputCode,
     * so the pointer keeps moving each call until setInputCode or clearInput changes the code.
     */
    public final void handleInput() {
        if (!textVisible) {
            switch (screenState) {
                case 1:
                    switch (inputCode) {
                        case 1:
                            // Steps of 2 from x 88 keep x even and between 0 and 174, inside the
                            // 176 map columns.
                            if (!showingEvidence && cursorX > 0) {
                                cursorX -= 2;
                            }
                            break;
                        case 2:
                            if (!showingEvidence && cursorX < 174) {
                                cursorX += 2;
                            }
                            break;
                        // With a description open, up and down scroll its text instead of moving
                        // the pointer. UP moves forward through the rows.
                        case 3:
                            if (!showingEvidence) {
                                if (cursorY > 0) {
                                    cursorY -= 2;
                                }
                            } else {
                                inputCode = 0;
                                if (scrollOffset < scrollMax) {
                                    scrollOffset++;
                                }
                            }
                            break;
                        case 4: {
                            if (!showingEvidence) {
                                if (cursorY < Screen.height - 2) {
                                    cursorY += 2;
                                }
                            } else {
                                inputCode = 0;
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                }
                            }
                            break;
                        }
                        // Fire opens or closes the description, and only opening it examines.
                        // scrollMax is the row count minus the two visible rows. For example, with
                        // 13 characters per row, 40 characters give 4 rows (40 / 13 = 3 remainder
                        // 1, and 3 - 1 = 2), so scrollMax is 2. One-row text gives a negative
                        // value and no arrows.
                        case 5:
                            inputCode = 0;
                            showingEvidence = !showingEvidence;
                            if (showingEvidence) {
                                examine();
                                scrollOffset = 0;
                            }
                            countUnfound();
                            if (evidenceText.length() % (176 / charWidth - 1) == 0) {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 2;
                            } else {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 1;
                            }
                            break;
                        // The left soft key confirms a pending leave (menuSelection 1), or
                        // otherwise opens the world menu over the scene.
                        case 11:
                        { inputCode = 0;
                            if (menuSelection == 1) {
                                menuSelection=2;
                                // Leaving the old house at step 15 continues the story only with
                                // all nine base clues held. Otherwise step -1 starts the failed
                                // ending.
                                if (hasAllHouseClues() && storyStep == 15) {
                                    storyStep = 16;
                                    showMessage(2, "李夫人，经本府勘察，本案疑点众多，待回府推敲后将详情告知夫人，老夫人的尸骨尽快埋葬了吧，如需本府的帮助，李夫人尽管开口！");
                                } else if (storyStep == 15) {
                                    storyStep = -1;
                                    showMessage(2, "李夫人，经本府勘察，老夫人的确为自杀，没有找到足够的证据证明是他杀，贵府还是择日为老夫人送葬吧！");
                                } else if (hasAllBodyClues() && storyStep == 24) {
                                    storyStep = 25;
                                    showMessage(2, "经过勘察看来疑点众多，再去县城打听打听吧！");
                                } else if (storyStep == 24) {
                                    storyStep = -1;
                                    showMessage(2, "看来这个案子很难进行下去了，就这样吧，我这父母官当的真失败！");
                                }
                            } else if (menuSelection == 0) {
                                GameWorld.openMenu();
                                menuOverDialog = true;
                            }
                            break;
                        }
                        // The right soft key asks to leave. The helper warns first if the scene's
                        // base clues are not all held, and a second press cancels.
                        case 12:
                        { inputCode = 0;
                            if (menuSelection == 0) {
                                showingEvidence = false;
                                menuSelection = 1;
                                if (!hasAllHouseClues() && storyStep == 15) {
                                    showMessage(1, "大人，我感觉咱们的线索还没有找完全呢，如果那样的话我们就无法继续这个案子了，您确认要退出吗？");
                                } else if (!hasAllBodyClues() && storyStep == 24) {
                                    showMessage(1, "大人，我感觉咱们的线索还没有找完全呢，如果那样的话我们就无法继续这个案子了，您确认要退出吗？");
                                }
                            } else if (menuSelection == 1) {
                                menuSelection=0;
                            }
                            break;
                        }
                    }
                    break;
                case 2:
                    switch (inputCode) {
                        // Left and right browse the held cards in a circle and recompute scrollMax
                        // for the new text.
                        case 1: {
                            inputCode = 0;
                            getClueText(prevClue(), evidenceText);
                            if (evidenceText.length() % (176 / charWidth - 1) == 0) {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 2;
                            } else {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 1;
                            }
                            break;
                        }
                        case 2: {
                            inputCode = 0;
                            getClueText(nextClue(), evidenceText);
                            if (evidenceText.length() % (176 / charWidth - 1) == 0) {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 2;
                            } else {
                                scrollMax = evidenceText.length() / (176 / charWidth - 1) - 1;
                            }
                            break;
                        }
                        case 3:
                            inputCode = 0;
                            if (scrollOffset < scrollMax) {
                                scrollOffset++;
                            }
                            break;
                        case 4:
                            inputCode = 0;
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            break;
                        // Fire or the left soft key fills the first pick, then the second, and a
                        // third press combines them. Picking the same card twice shows a message
                        // and leaves the second pick empty.
                        case 5:
                        case 11:
                            inputCode = 0;
                            if (firstPick == -1) {
                                getClueText(selectedClue, pickText1);
                                firstPick = selectedClue;
                                highlightTimer = 32;
                            } else if (secondPick == -1) {
                                highlightTimer = 32;
                                if (firstPick == selectedClue) {
                                    mainText.delete(0, mainText.length());
                                    mainText.append("不能选择同一线索卡片");
                                    messageTimer = 50;
                                } else {
                                    getClueText(selectedClue, pickText2);
                                    secondPick = selectedClue;
                                }
                            } else {
                                // Both picks are cleared after combining, whether or not a product
                                // was made. If the case cards are now complete, the story moves to
                                // step 29, and the prompt follows when that message closes.
                                combineClues(firstPick, secondPick);
                                highlightTimer = 0;
                                secondPick = -1;
                                firstPick = -1;
                                if (isCaseComplete()) {
                                    messageTimer = 0;
                                    showMessage(2, "线索终于合成完毕了，现在这个案子我们已经有了充足的证据，逮捕疑犯何天仇！明日升堂开审……");
                                    storyStep = 29;
                                }
                                countFound();
                            }

                            break;
                        // The right soft key cancels a full pair of picks. Otherwise it opens the
                        // help view.
                        case 12:
                            if (firstPick != -1 && secondPick != -1) {
                                secondPick = -1;
                                firstPick = -1;
                            } else {
                                screenState = 3;
                            }
                            inputCode = 0;
                            break;
                    }
                    break;
                // Help returns to the cards only on the right soft key. Any other code is dropped.
                case 3:
                    if (inputCode == 12) {
                        screenState = 2;
                    }
                    inputCode = 0;
                    break;
                // In the courtroom, the keys act only while the evidence picker is open, browsing
                // cards and scrolling like the card screen.
                case 4:
                    switch (inputCode) {
                        case 1:
                            inputCode = 0;
                            if (showingEvidence) {
                                getClueText(prevClue(), evidenceText);
                                scrollOffset = 0;
                                if (evidenceText.length() % (176 / charWidth - 1) == 0) {
                                    scrollMax = evidenceText.length() / (176 / charWidth - 1) - 2;
                                } else {
                                    scrollMax = evidenceText.length() / (176 / charWidth - 1) - 1;
                                }
                            }
                            break;
                        case 2:
                            inputCode = 0;
                            if (showingEvidence) {
                                getClueText(nextClue(), evidenceText);
                                scrollOffset = 0;
                                if (evidenceText.length() % (176 / charWidth - 1) == 0) {
                                    scrollMax = evidenceText.length() / (176 / charWidth - 1) - 2;
                                } else {
                                    scrollMax = evidenceText.length() / (176 / charWidth - 1) - 1;
                                }
                            }
                            break;
                        case 3:
                            if (showingEvidence) {
                                inputCode = 0;
                                if (scrollOffset < scrollMax) {
                                    scrollOffset++;
                                }
                            }
                            break;
                        case 4:
                            if (showingEvidence) {
                                inputCode = 0;
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                }
                            }
                            break;
                    }
                    break;
                case 5:
                    // Confirm keys advance only when GameCanvas.verify accepts. Steps 20 and 25 go
                    // to the map, step 29 opens the courtroom, and phase 1 moves to phase 2. The
                    // second verify branch mirrors the first.
                    if (inputCode == 11 || inputCode == 5) {
                        if (GameCanvas.verify("SMS_CODE_PLACEHOLDER", "10600000001")) {
                            if (storyStep == 20) {
                                storyStep = 21;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 2;
                                GameWorld.gameState = 5;
                                gameCanvas.world.stopMusic();
                                if (GameWorld.currentMapId == 1) {
                                    gameCanvas.world.playMusic(2);
                                } else {
                                    gameCanvas.world.playMusic(1);
                                }
                            } else if (storyStep == 25) {
                                storyStep = 26;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 2;
                                GameWorld.gameState = 5;
                                gameCanvas.world.stopMusic();
                                if (GameWorld.currentMapId == 1) {
                                    gameCanvas.world.playMusic(2);
                                } else {
                                    gameCanvas.world.playMusic(1);
                                }
                            } else if (storyStep == 29) {
                                storyStep = 30;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 3;
                                screenState = 4;
                                loadScene();
                            } else if (phase == 1 && dialogStep == 38) {
                                phase = 2;
                                dialogStep = 0;
                                selectedClue = 7;
                                screenState = 4;
                            }
                        } else if (GameCanvas.verify("SMS_CODE_PLACEHOLDER", "10600000002")) {
                            if (storyStep == 20) {
                                storyStep = 21;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 2;
                                GameWorld.gameState = 5;
                                gameCanvas.world.stopMusic();
                                if (GameWorld.currentMapId == 1) {
                                    gameCanvas.world.playMusic(2);
                                } else {
                                    gameCanvas.world.playMusic(1);
                                }

                            } else if (storyStep == 25) {
                                storyStep = 26;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 2;
                                GameWorld.gameState = 5;
                                gameCanvas.world.stopMusic();
                                if (GameWorld.currentMapId == 1) {
                                    gameCanvas.world.playMusic(2);
                                } else {
                                    gameCanvas.world.playMusic(1);
                                }
                            } else if (storyStep == 29) {
                                storyStep = 30;
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 3;
                                screenState = 4;
                                loadScene();
                            } else if (phase == 1) {
                                phase = 2;
                                dialogStep = 0;
                                selectedClue = 7;
                                screenState = 4;
                            }
                        }
                        inputCode = 0;
                        break;
                    }
                    if (inputCode == 12) {
                        // The right soft key on the prompt goes back to the title instead.
                        gameCanvas.world.returnToMenu();
                        inputCode = 0;
                    }
                    break;

            }
        }
        // Pound leaves the card screen for the map and restarts the map's music. Map 1 uses track
        // 2 and any other map uses track 1. The picks are cleared.
        if (inputCode == 13 && !textVisible) {
            if (GameCanvas.state == 3 && screenState == 2) {
                GameCanvas.state = 2;
                secondPick = -1;
                firstPick = -1;
                gameCanvas.world.stopMusic();
                if (GameWorld.currentMapId == 1) {
                    gameCanvas.world.playMusic(2);
                } else {
                    gameCanvas.world.playMusic(1);
                }

            }
            inputCode = 0;
        }
        // In the courtroom, once the case cards are complete, the left soft key opens the menu
        // over the dialog. menuOverDialog tells updateText to take its resume path when text comes
        // back from that menu.
        if (screenState == 4 && storyStep >= 30 && isCaseComplete() && !askingFollowup && inputCode == 11) {
            GameWorld.openMenu();
            menuOverDialog = true;
            inputCode = 0;
        }
    }

    /**
     * Moves selectedClue backward, wrapping from 0 to 40, to the nearest held card and returns it.
     * The 41 checks cover every slot, ending on the starting card. For example, from 7 with only 7
     * and 21 held, it passes 6 down to 0 and 40 down to 22, and stops on 21. It returns -1 only
     * when no card is held.
     */
    private static byte prevClue() {
        GameWorld.playSound(1);
        for (int i = 0; i < 41; i++) {
            if (--selectedClue < 0) {
                selectedClue = 40;
            }
            if (clueFound[selectedClue]) {
                return selectedClue;
            }
        }
        return -1;
    }

    /**
     * Same search forward, wrapping from 40 to 0. For example, from 7 with 7 and 21 held, it skips
     * 8 to 20 and returns 21.
     */
    private static byte nextClue() {
        GameWorld.playSound(1);
        for (int i = 0; i < 41; i++) {
            if (++selectedClue > 40) {
                selectedClue = 0;
            }
            if (clueFound[selectedClue]) {
                return selectedClue;
            }
        }
        return -1;
    }

    /**
     * Plays the next line of the story outside the trial, keyed by storyStep. Each case shows one
     * line with speaker 0, 1 or 2 and sets the following step, so each closed message moves one
     * beat on. Steps with no case show nothing. Step -1 is the failure line and leads to -2, which
     * updateText turns into the bad ending.
     */
    private static void playInterrogation() {
        switch (storyStep) {
            case -1:
                storyStep = -2;
                showMessage(1, "唉，又多了一个没有结果的案子。");
                break;
            case 1:
                showMessage(1, "大人，有人报案，人现在在大堂……");
                storyStep = 2;
                break;
            case 2:
                showMessage(2, "升堂……堂下何人？");
                storyStep = 3;
                break;
            case 3:
                showMessage(0, "民女李氏，今早家中母亲上吊死了，大人，民女的母亲素来无忧，怎么会无故自尽呢！请大人查明我母亲死亡真相，严惩凶手！");
                storyStep = 4;
                break;
            case 4:
                showMessage(2, "李夫人请放心，如有隐情，本府定为你主持公道，来人啊，打道前去李府！");
                storyStep = 5;
                break;
            case 7:
                showMessage(2, "可有何发现？");
                storyStep = 8;
                break;
            case 8:
                showMessage(1, "没有发现什么可疑的，据现场看来老夫人将自己锁在这间空屋中上吊自尽了。");
                storyStep = 9;
                break;
            case 9:
                showMessage(2, "嗯，待我问过她家人再做定夺。李夫人，本府问你老夫人近日可曾与何人发生口角？或有生活不如意之处？");
                storyStep = 10;
                break;
            case 10:
                showMessage(0, "民女的母亲平日里吃斋念佛从不与人争执，而且家中只有此一位老人，家中自当细心照顾。");
                storyStep = 11;
                break;
            case 11:
                showMessage(2, "如此说来老夫人平日生活相当平淡。");
                storyStep = 12;
                break;
            case 12:
                showMessage(0, "张大人，家母决不是那种轻生之人，此事定有蹊跷啊。求大人为家母主持公道。");
                storyStep = 13;
                break;
            case 13:
                showMessage(2, "夫人请放心，待本府勘察完现场会给你一个交代。");
                storyStep = 14;
                break;
            case 14:
                showMessage(0, "谢大人。我家相公在外经商不常在府中，遇上此事民女真不知如何是好……");
                storyStep = 15;
                break;
            case 16:
                showMessage(0, "那民女就等张大人给我母亲主持公道，送葬之事就不劳烦大人了，我已派人告知我家相公让他回来为家母送葬，今日便可回来了。");
                storyStep = 17;
                break;
            case 17:
                showMessage(2, "那本府就先行告辞了，还望李夫人节哀……");
                storyStep = 18;
                break;
            case 18:
                showMessage(0, "谢大人……");
                storyStep = 19;
                break;
            case 19:
                showMessage(2, "还是去县城打听打听吧，也许会有所收获！");
                storyStep = 20;
        }
    }


    /**
     * Turns a key value into an inputCode. -6 and -7 are checked first as the left and right soft
     * keys. The rest are compared with the Canvas game-action constants and KEY_POUND, so callers
     * must pass values in those terms. Any other value leaves inputCode unchanged.
     */
    public static void setInputCode(int key) {
        if (key == -6) {
            inputCode = 11;
            return;
        } else if (key == -7) {
            inputCode = 12;
            return;
        }
        switch (key) {
            case Canvas.LEFT:
                inputCode = 1;
                return;
            case Canvas.RIGHT:
                inputCode = 2;
                return;
            case Canvas.DOWN:
                inputCode = 4;
                return;
            case Canvas.UP:
                inputCode = 3;
                return;
            case Canvas.FIRE:
                inputCode = 5;
                break;
            case Canvas.KEY_POUND:
                inputCode = 13;
        }
    }

    public static void clearInput() {
        inputCode = 0;
    }

    /**
     * Loads the nine portraits, the panel edges and the four arrows. The leftArrow check makes
     * later calls do nothing, so these images are loaded only once.
     */
    private void loadImages() {
        if (leftArrow == null) {
            portraits = new Image[9];
            for (int i = 0; i < 9; i++) {
                portraits[i] = ImageLoader.load("head/" + i + ".png");
            }
            leftBorder = ImageLoader.load("l.png");
            rightBorder = ImageLoader.load("r.png");
            leftArrow = ImageLoader.load("left.png");
            rightArrow = ImageLoader.load("right.png");
            upArrow = ImageLoader.load("up.png");
            downArrow = ImageLoader.load("down.png");
        }
    }

    /**
     * Replaces the scene images for the current screenState, nulling the old ones and requesting
     * garbage collection before loading new ones. Exploration resets the soft keys, loads the
     * pointer and the scene for sceneType, sets clueCount to that scene's number of base clues (6
     * or 9), and rebuilds the hotspot map. Any other state loads the courtroom background.
     */
    public final void loadScene() {
        background = null;
        handCursor = null;
        characterImage = null;
        headImage = null;
        System.gc();
        if (screenState == 1) {
            menuSelection = 0;
            handCursor = ImageLoader.load("hand.png");
            switch (sceneType) {
                case 1:
                    clueCount = 6;
                    background = ImageLoader.load("bedroom.png");
                    characterImage = ImageLoader.load("younglady.png");
                    headImage = ImageLoader.load("ladyhead.png");
                    setupBedroomMap();
                    break;
                case 2:
                    clueCount = 9;
                    background = ImageLoader.load("oldhouse.png");
                    characterImage = ImageLoader.load("oldlady.png");
                    setupOldHouseMap();
                    break;
            }
        } else {
            background = ImageLoader.load("tang.png");

        }
    }

    /**
     * Drops the scene images except headImage and requests garbage collection. showGameOver calls
     * it before loading the ending images.
     */
    public final void unloadScene() {
        background = null;
        characterImage = null;
        handCursor = null;
        System.gc();
    }
}
