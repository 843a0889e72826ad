/*
 * Runs the fight screen: a stepwise loader builds images, tables and four actors, then each frame
 * dispatches on the static subMode to the fight, round-end, countdown, score-tally, intro, menu,
 * scripted-scene or SMS-purchase handler. After the handler it resolves contacts, advances the
 * actors and scrolls the camera. Actors 0 and 1 are the two fighters, and 2 and 3 are the extra
 * actors each fighter reaches through its leader field; contacts between those extra actors are
 * checked before the fighters' own. The status bar is cached in images[6] and redrawn piece by
 * piece through updateStatusBar, which renderScene composites every frame. initState must be
 * called repeatedly until it returns -1, and shutdown releases what loading created.
 */
package unnamed;

import WelbeTec.MIDP_Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole match state; most transitions happen by writing subMode, and the next update or
 * renderScene call picks the matching handler.
 */
public final class FightScreen extends BaseEngine {

    /**
     * Sub-state read by update, renderScene, onKey and resetInput: 0 fight, 1 wait for round end,
     * 2 pre-round wait, 3-7 result banners, 8 score tally, 15 intro, 20-23 menus, 24-25 scripted
     * scenes, 26 resume, 120-121 SMS purchase.
     */
    public static int subMode;
    /**
     * Loaded from stored slot 6 at start, raised by player hits in mode 1 and by the post-round
     * tally, and written back by saveScore and playRound.
     */
    public static int score;
    /**
     * Elapsed clock used in mode 3, advanced in stepFight and turned into total seconds by
     * saveScore.
     */
    public static int minutes;
    public static int seconds;
    /**
     * Stage number read from storage; the loading overlay shows it plus one, and mode 2 shows it
     * in the clock area.
     */
    public static int roundNumber;
    /**
     * Chooses the rules: 0 runs the intro path with an empty status bar, 1 adds score for player
     * hits, 2 carries health into the next round, 3 keeps a minutes:seconds clock.
     */
    public int mode;
    /**
     * Health the player starts each round with; in mode 2 checkRoundEnd replaces it with leftover
     * health plus timer, capped at 60.
     */
    public int startPoints;
    public int roundsToWin;
    /**
     * Milliseconds per frame during play, 1000 / (stored value + 6); a stored 4 gives 100 ms.
     */
    public int frameDelay;
    /**
     * Left shift applied to every reward and tally point, so a shift of 1 doubles each amount.
     */
    public int scoreShift;
    public Menu menu;
    /**
     * Last key, either remapped to an action code (subModes 0 and 15) or left raw for the menu and
     * SMS handlers.
     */
    public int keyCode;
    /**
     * Cleared by onKey after it has pushed a key itself, so stepFight and updateIntro skip
     * re-pushing it on that frame and re-push the held code on later frames.
     */
    public boolean keyPending;
    public GameActor[] fighters;
    /**
     * Indexes of the fighters that are currently further left and further right, recomputed each
     * update from worldX.
     */
    public int leftIndex;
    public int rightIndex;
    /**
     * Loading step for initState; renderOverlay also uses it as the progress bar length, and
     * startRound resets it to 0.
     */
    public int phase;
    public int roundCount;
    /**
     * Round seconds, starting at 30 and dropping once every 16 ticks in stepFight.
     */
    public int timer;
    public int leftWins;
    public int rightWins;
    public int leftChar;
    public int rightChar;
    /**
     * Scratch buffers made in startRound: hitBoxA and hitBoxB hold box offsets read by hitTest,
     * and hitTmp carries the 3 bytes passed from queryAction to handleEvent.
     */
    public byte[] hitBoxA;
    public byte[] hitBoxB;
    public byte[] hitTmp;
    /**
     * Contact rule table indexed by (stateKind of one actor << 3) + stateKind of the other, so
     * each row is 8 entries wide.
     */
    public byte[] moveTable;
    /**
     * Starting camera position that centres the 176-pixel stage: a 128-wide screen gives (176 -
     * 128) >> 1 = 24.
     */
    public int originX2;
    /**
     * Starting distance between the fighters, set by resetFighters; moveCamera only re-centres
     * when the fighters stand further apart than this.
     */
    public int gap;
    public int leftLimit;
    public int rightLimit;
    /**
     * Action the intro opponent is given next by updateIntro, changed through menu actions 4, 5
     * and 6.
     */
    public int nextState;
    /**
     * Frames left before updateIntro tries to give the opponent its next action.
     */
    public int countdown;
    /**
     * Player facing seen on the previous intro frame; a change clears the input history.
     */
    public int lastKind;
    /**
     * Per-scene pairs of (start offset, length) into frameData, filled by loadScene.
     */
    public byte[] frameIndex;
    /**
     * Scene scripts as (frame count, input code) pairs that advanceFrame feeds to the player
     * actor.
     */
    public byte[] frameData;
    public int sceneIndex;
    /**
     * Read position inside frameData; it advances by 2 before each entry is read, and sceneEnd
     * marks where the current scene stops.
     */
    public int scenePos;
    public int sceneEnd;
    /**
     * Frames still to push the current frameCode; frameCode minus one is the icon drawScene
     * highlights.
     */
    public int frameLeft;
    public int frameCode;
    /**
     * 3 columns by 4 rows of icon numbers for drawScene, -1 marking an empty cell.
     */
    public byte[] iconTable;

    /**
     * Releases the arrays of all four actors, the shared tables, the hit buffers and the menu if
     * one is open; the references are nulled so the memory can be reclaimed.
     */
    public final void shutdown() {
        super.shutdown();
        this.fighters[0].releaseArrays();
        this.fighters[1].releaseArrays();
        this.fighters[2].releaseArrays();
        this.fighters[3].releaseArrays();
        this.fighters[0] = null;
        this.fighters[1] = null;
        this.fighters[2] = null;
        this.fighters[3] = null;
        BaseEngine.stopMusic();
        GameActor.releaseSharedTables();
        this.hitBoxA = null;
        this.hitBoxB = null;
        this.hitTmp = null;
        this.moveTable = null;
        if (this.menu != null) {
            this.menu.close();
            this.menu = null;
        }
    }

    /**
     * The camera origin is computed here so createFighters can place the actors before any round
     * starts.
     */
    public FightScreen() {
        this.phase = 0;
        this.originX2 = 176 - BaseEngine.screenWidth >> 1;
    }

    /**
     * Does one loading step per call so the work is spread over frames; returns -2 while loading
     * and -1 once the round has started.
     */
    public final int initState() {
        boolean stepDone = true;
        switch (this.phase) {
            case 0:
                // preload assets/data prior to fight
                BaseEngine.loadImage(7, 76);
                BaseEngine.setFrameDelay(100);
                this.createFighters();
                // The two characters and the mode come from stored settings written before this
                // screen starts.
                this.leftChar = BaseEngine.readBits(3, 1);
                this.rightChar = BaseEngine.readBits(4, 1);
                this.mode = BaseEngine.readBits(2, 1);
                this.leftWins = 0;
                this.rightWins = 0;
                this.roundCount = 0;
                this.fighters[0].setCharacter(this.leftChar);
                // Only the player's actor gets the debug flag.
                this.fighters[0].debug = true;
                this.fighters[1].setCharacter(this.rightChar);
                // The extra actors use the character id plus 9, so each fighter's linked actor
                // loads its own set of tables.
                this.fighters[2].setCharacter(this.leftChar + 9);
                this.fighters[3].setCharacter(this.rightChar + 9);
                score = BaseEngine.readBits(6, 4);
                minutes = BaseEngine.readBits(10, 1);
                seconds = BaseEngine.readBits(11, 1);
                this.startPoints = BaseEngine.readBits(13, 1);
                this.roundsToWin = BaseEngine.readBits(5, 1);
                this.scoreShift = BaseEngine.readBits(60, 1);
                roundNumber = BaseEngine.readBits(19, 1);
                // Read after the fixed 100 ms delay set above, which stays in force until
                // startRound applies this value.
                this.frameDelay = 1000 / (BaseEngine.readBits(61, 1) + 6);
                break;
            case 1:
                this.loadStrings(80);
                break;
            case 2:
                this.buildBackground();
                break;
            case 3:
                this.buildStatusBar();
                break;
            case 4:
                // Frees memory before the player portrait is loaded into images[2].
                System.gc();
                BaseEngine.loadImage(2, 68 + this.leftChar);
                break;
            case 5:
                BaseEngine.loadImage(3, 68 + this.rightChar);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // Phases 6 to 9 load the tables of actors 0 to 3; a false result keeps the phase
                // so the same actor is retried on the next call.
                stepDone = this.fighters[0 + (this.phase - 6)].loadTables();
                break;
            case 10:
                this.moveTable = BaseEngine.decodeAll(52);
                break;
            case 11:
                stepDone = GameActor.loadSharedTables();
                break;
            case 12:
                // Returns without advancing, so the phase counter stays at the 0 that startRound
                // writes.
                this.startRound();
                return -1;
        }
        // GameActor.stateIndex is cleared every time a phase completes, before the next step
        // starts.
        if (stepDone) {
            ++this.phase;
            GameActor.stateIndex = 0;
        }
        return -2;
    }

    /**
     * Builds the 176 x 115 stage image from the right character's 104-wide picture, drawing it
     * once at x 0 and once at x 104 with flag 8192; the second copy is cut off at the image edge.
     */
    private void buildBackground() {
        Image temp;
        // The old stage image is released and collected first so the old and new images are never
        // held at once.
        BaseEngine.images[4] = null;
        System.gc();
        temp = ImageCache.loadImage(72 + this.rightChar);
        BaseEngine.images[4] = Image.createImage(176, 115);
        Graphics g = BaseEngine.images[4].getGraphics();
        BaseEngine.drawImageClipped(g, temp, 0, 0, 0, 0, 104, 115, 0);
        BaseEngine.drawImageClipped(g, temp, 104, 0, 0, 0,
                104, 115, 8192);
        System.gc();
    }

    /**
     * Builds the status bar: in modes 1-3 win pips on both sides, name plates, both names and the
     * clock; in mode 0 only an empty panel.
     */
    private void buildStatusBar() {
        BaseEngine.images[6] = null;
        System.gc();
        BaseEngine.images[6] = Image.createImage(BaseEngine.screenWidth, 24);
        Graphics g = BaseEngine.images[6].getGraphics();
        if (this.mode > 0) {
            int i;
            int rightX = 4;
            int leftX = BaseEngine.screenWidth - 8;
            // One 4 x 4 pip per win needed on each side; the left-side pips step 3 pixels further
            // left and the right-side pips 3 pixels further right.
            for (i = 0; i < this.roundsToWin; ++i) {
                BaseEngine.drawImageClipped(g, BaseEngine.images[0], rightX, 2, 60, 23, 4, 4, 0);
                BaseEngine.drawImageClipped(g, BaseEngine.images[0], leftX, 2, 60, 23, 4, 4, 0);
                rightX -= 3;
                leftX += 3;
            }
            BaseEngine.drawImageClipped(g, BaseEngine.images[0], 7, 2, 63, 23, 33, 4, 0);
            BaseEngine.drawImageClipped(g, BaseEngine.images[0],
                    BaseEngine.screenWidth - (4 + 4 + 32), 2, 63, 23, 4 + 4 + 32 - 7, 4, 8192);
            BaseEngine.drawText(g, 5, 7, BaseEngine.screenWidth, BaseEngine.battleTexts[this.leftChar], 3, 0);
            // The right name is right-aligned by subtracting its width in the shared font, leaving
            // a 5-pixel margin.
            BaseEngine.drawText(g,
                    BaseEngine.screenWidth
                            - BaseEngine.font.stringWidth(BaseEngine.battleTexts[this.rightChar])
                            - 5, 7, BaseEngine.screenWidth, BaseEngine.battleTexts[this.rightChar], 3, 0);
            this.buildClock(g);
            return;
        }
        BaseEngine.drawPanel(g, BaseEngine.originX, 0, 96, 12);
    }

    /**
     * Redraws one part of the cached bar: 0 timer, 1-2 clock, 3-4 health, 5-6 left or right win
     * marker, 7 health frames, 8 input history.
     */
    private void updateStatusBar(int stage) {
        Graphics g = BaseEngine.images[6].getGraphics();
        switch (stage) {
            case 0: {
                this.drawCountdown(g);
                break;
            }
            case 1:
            case 2: {
                this.buildClock(g);
                break;
            }
            case 3:
            case 4: {
                this.drawHealthBars(g);
                break;
            }
            case 5:
            case 6: {
                this.drawMarker(g, stage - 5);
                break;
            }
            case 7: {
                this.drawHealthFrames(g);
                break;
            }
            case 8: {
                this.drawIdle(g);
            }
        }
    }

    private void createFighters() {
        int leftX = this.originX2;
        int rightX = this.originX2;
        this.fighters = new GameActor[4];
        this.fighters[0] = new GameActor(0, leftX, 121);
        this.fighters[1] = new GameActor(1, rightX, 121);
        this.fighters[2] = new GameActor(2, leftX, 121);
        this.fighters[3] = new GameActor(3, rightX, 121);
        this.fighters[0].leader = this.fighters[2];
        this.fighters[1].leader = this.fighters[3];
        this.fighters[0].opponent = this.fighters[1];
        this.fighters[1].opponent = this.fighters[0];
    }

    /**
     * Switches to the play frame rate and makes the hit buffers, then mode 0 enters the intro and
     * other modes apply stage adjustments to the computer fighter and start round one.
     */
    private void startRound() {
        this.phase = 0;
        BaseEngine.setFrameDelay(this.frameDelay);
        this.hitBoxA = new byte[4];
        this.hitBoxB = new byte[4];
        this.hitTmp = new byte[3];
        if (this.mode == 0) {
            this.startMatch();
        } else {
            this.fighters[1].applyStageDeltas(this.scoreShift, roundNumber);
            this.beginRound();
            this.playMusic(91);
        }
    }

    /**
     * Draws the stage image in horizontal strips shifted by -cameraX, then the visible actors,
     * then the cached status bar, then the overlay for the current subMode.
     */
    public final void renderScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        System.out.println("cameraPosX:" + BaseEngine.cameraX);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 22, 0, 0, 176, 30, 0);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 52, 0, 0, 176, 30, 0);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 82, 0, 0, 176, 30, 0);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 82+20, 0, 0, 176, 30-10, 0);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 82, 0, 0, 176, 30, 0);
        BaseEngine.drawImageClipped(g, BaseEngine.images[4], -BaseEngine.cameraX, 82+12, 0, 0, 176, 115, 0);
        // An actor whose actionId is -1 is hidden and skipped.
        for (int i = 0; i <= 3; ++i) {
            if (this.fighters[i].actionId == -1) {
                continue;
            }
            this.fighters[i].draw(g);
        }
        BaseEngine.drawImageClipped(g, BaseEngine.images[6], 0, 0, 0, 0, BaseEngine.screenWidth, 24, 0);
        switch (subMode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.drawStatusText(g);
                break;
            }
            case 8: {
                this.drawCounters(g);
                break;
            }
            case 15: {
                // In the intro the input history panel is drawn into the status bar image before
                // the next frame composites it.
                this.updateStatusBar(8);
                break;
            }
            case 21:
            case 23: {
                this.menu.render(g, false);
                break;
            }
            case 24:
            case 25: {
                this.drawScene(g);
                break;
            }
            case 120: {
                FightScreen.drawPurchaseMenu(g);
                break;
            }
            case 121: {
                FightScreen.drawSmsStatus(g);
                break;
            }
        }
    }

    /**
     * Loading screen: a black fill, then, once the first two phases have run, the two portraits
     * and names, the stage number outside mode 0, and a progress bar.
     */
    public final void renderOverlay(Graphics g) {
        BaseEngine.fillRectColor(g, 0, 0, BaseEngine.screenWidth, BaseEngine.screenHeight, -16777216);
        if (this.phase > 1) {
            BaseEngine.drawPanel(g, BaseEngine.originX, BaseEngine.originY, 96, 12);
            // Mode 0 has no stage line, so the lower panel is 12 pixels shorter.
            BaseEngine.drawPanel(g, BaseEngine.originX, BaseEngine.originY + 13, 96, 64 - (this.mode == 0 ? 12 : 0));
            BaseEngine.drawSelectable(g, BaseEngine.originX + 10, BaseEngine.originY + 20, this.leftChar, 1);
            BaseEngine.drawText(g, BaseEngine.originX + 7, BaseEngine.originY + 46 - 1 - 1,
                    -1, BaseEngine.battleTexts[this.leftChar], 3, 0);
            BaseEngine.drawSelectable(g, BaseEngine.originX + 66, BaseEngine.originY + 20, this.rightChar, 8192 + 1);
            BaseEngine.drawText(g, BaseEngine.originX + 52 - 4,
                    BaseEngine.originY + 46 - 1 - 1, BaseEngine.originX + 52 + 20, BaseEngine.battleTexts[this.rightChar], 3, 2);
            BaseEngine.drawImageClipped(g, BaseEngine.images[7], BaseEngine.originX + 38,
                    BaseEngine.originY + 21, 133, 0, 19, 20, 0);
            if (this.mode != 0) {
                BaseEngine.drawText(g, 0, BaseEngine.originY + 59, -1, BaseEngine.battleTexts[16] + " " + (roundNumber + 1), 3, 1);
            }
            // The bar is 7 pixels per completed phase, for example 84 pixels at phase 12.
            BaseEngine.fillRectColor(g, BaseEngine.originX + 6,
                    BaseEngine.originY + 4,
                    this.phase * 7, 5, -7039827);
        }
    }

    /**
     * Fills the pip for the latest win: one left win gives i = 7 - 3 = 4, the pip at x 4, filled
     * at x 5; a second win gives i = 1, the next pip out.
     */
    private void drawMarker(Graphics g, int side) {
        int i;
        if (side == 0) {
            i = 7 - this.leftWins * 3;
        } else {
            // The right side mirrors it: the first right win gives screenWidth - 8, the first
            // right pip.
            i = BaseEngine.screenWidth - 8 + (this.rightWins - 1) * 3;
        }
        BaseEngine.fillRectColor(g, i + 1, 3, 2, 2, -8704);
    }

    /**
     * Draws the lost-health part of each bar as a white line over the frame: (60 - health) >> 1
     * pixels, so full health (60) draws nothing and 0 health draws all 30 pixels.
     */
    private void drawHealthBars(Graphics g) {
        BaseEngine.fillRectColor(g, 9,
                4, 60 - this.fighters[0].health >> 1, 1, -1);
        // The right bar is anchored 9 pixels from the right edge and grows toward the centre.
        int i = 60 - this.fighters[1].health >> 1;
        BaseEngine.fillRectColor(g,
                BaseEngine.screenWidth - 9 - i, 4, i, 1, -1);
    }

    /**
     * The 30-pixel frames are drawn first in the current colour so drawHealthBars can draw over
     * them.
     */
    private void drawHealthFrames(Graphics g) {
        g.fillRect(9, 4, 20 + 10, 1);
        g.fillRect(BaseEngine.screenWidth - (20 + 10 + 9),
                4, 20 + 10, 1);
        this.drawHealthBars(g);
    }

    /**
     * Clears a white box as wide as the two-digit timer text and draws the timer in red over it,
     * in the default system font.
     */
    private void drawCountdown(Graphics g) {
        Font font = Font.getFont(0, 0, 0);
        g.setFont(font);
        BaseEngine.fillRectColor(g, BaseEngine.screenWidth - 10 >> 1,
                0,
                font.stringWidth(BaseEngine.formatNumber(this.timer, 2)),
                font.getHeight(),
                -1);
        g.setColor(255, 0, 0);
        g.drawString(BaseEngine.formatNumber(this.timer, 2),
                BaseEngine.screenWidth - 10 >> 1, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mode 1 shows the score and mode 2 the stage number, both as 6 digits; mode 3 shows mm:ss
     * followed by ';', and mode 0 draws an empty string.
     */
    private void buildClock(Graphics g) {
        StringBuffer buffer = new StringBuffer(6);
        switch (this.mode) {
            case 1: {
                buffer.append(BaseEngine.formatNumber(score, 6));
                break;
            }
            case 2: {
                buffer.append(BaseEngine.formatNumber(roundNumber, 6));
                break;
            }
            case 3: {
                buffer.append(BaseEngine.formatNumber(minutes, 2));
                buffer.append(':');
                buffer.append(BaseEngine.formatNumber(seconds, 2));
                buffer.append(';');
                break;
            }
        }
        BaseEngine.drawText(g, 0, 17, -1, buffer.toString(), 1, 1);
    }

    /**
     * In fight and intro subModes the raw key is remapped to an action code and pushed to the
     * player at once; in other subModes it is only stored for the menu and SMS handlers.
     */
    public final void onKey(int key) {
        System.out.println("onKeyPress:" + key);
        this.keyPending = false;
        this.keyCode = key;
        switch (subMode) {
            case 0:
            case 15: {
                // 49 to 57 are the digit keys '1' to '9' and 35 and 42 are '#' and '*'; each digit
                // pairs with one of the small codes 1, 2, 5, 6, 8 onto an action code from 1 to
                // 10.
                switch (this.keyCode) {
                    case 1:
                    case 50: {
                        this.keyCode = 3;
                        break;
                    }
                    case 2:
                    case 52: {
                        this.keyCode = 5;
                        break;
                    }
                    case 4: {
                        // Key 4 also requests the in-game menu; keyCode stays 4, so it is still
                        // pushed below.
                        subMode = 20;
                        break;
                    }
                    case 5:
                    case 54: {
                        this.keyCode = 1;
                        break;
                    }
                    case 6:
                    case 56: {
                        this.keyCode = 7;
                        break;
                    }
                    case 8:
                    case 53: {
                        this.keyCode = 9;
                        break;
                    }
                    case 35:
                    case 42: {
                        this.keyCode = 10;
                        break;
                    }
                    case 49: {
                        this.keyCode = 4;
                        break;
                    }
                    case 51: {
                        this.keyCode = 2;
                        break;
                    }
                    case 55: {
                        this.keyCode = 6;
                        break;
                    }
                    case 57: {
                        this.keyCode = 8;
                        break;
                    }
                    case 3: {
                        System.out.println("print Here!..............................................");
                        this.unloadStrings();
                        // also clears the key code
                    }
                    default: {
                        this.keyCode = 0;
                    }
                }
                // Code 0 (an unmapped key) is not pushed.
                if (this.keyCode != 0) {
                    this.fighters[0].pushInput(this.keyCode);
                }
            }
        }
    }

    /**
     * Clears the held key for the player, except while a menu is open, where the key must stay for
     * the menu handler.
     */
    public final void resetInput() {
        switch (subMode) {
            case 21:
            case 23: {
                return;
            }
        }
        this.keyCode = 0;
        this.fighters[0].pushInput(this.keyCode);
    }

    /**
     * Runs one frame: handles the stored menu request, dispatches the subMode handler, then the
     * shared physics, which menu and resume subModes skip by returning early.
     */
    public final void update() {
        System.out.println("gameSubMode:" + subMode);
        // a stored flag opens the in-game menu once
        if (subMode != 121
                && (BaseEngine.readBits(298, 1)) == 1) {
            // The menu is only opened while both fighters are alive, but the flag is cleared in
            // either case.
            if (this.fighters[0].health > 0
                    && this.fighters[1].health > 0) {
                subMode = 20;
            }
            BaseEngine.writeBits(298, 1, 0);
        }

        switch (subMode) {
            case 0: {
                this.stepFight();
                break;
            }
            case 1: {
                this.checkRoundEnd();
                break;
            }
            case 2: {
                this.waitForStart();
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.checkCountdown();
                break;
            }
            case 8: {
                this.playRound();
                break;
            }
            case 15: {
                this.updateIntro();
                break;
            }
            case 20:
            case 22: {
                System.out.println("manageLoadMenu() IN");
                this.openMenu();
                return;
            }
            case 21: {
                this.updateMenu();
                return;
            }
            case 23: {
                this.updateMenuPurchase();
                return;
            }
            case 24:
            case 25: {
                this.updateScene();
                break;
            }
            case 26: {
                this.returnToMenu();
                return;
            }
            case 120: {
                handleSmsRequest();
                break;
            }

            case 121: {
                checkSmsResult();
                break;
            }

        }
        // Left and right are decided before contacts and camera, which both depend on them.
        if (this.fighters[0].worldX > this.fighters[1].worldX) {
            this.rightIndex = 0;
            this.leftIndex = 1;
        } else {
            this.rightIndex = 1;
            this.leftIndex = 0;
        }
        // Contacts are checked on the current frames before any actor advances, so hits use the
        // boxes that were drawn.
        this.resolveContacts();
        this.fighters[0].advance();
        this.fighters[1].advance();
        this.updateBodies();
        // When either fighter's edge is off screen the fighters are held inside it after the
        // camera moves.
        if (this.moveCamera()) {
            this.fighters[0].clampToScreen();
            this.fighters[1].clampToScreen();
        }
        // If box 12 of the two fighters overlap, the one further left is pushed out.
        if (this.hitTest(0, 12, 1, 12)) {
            this.fighters[this.leftIndex].resolveOverlap();
        }
    }

    /**
     * Looks up the contact rule for actor a against actor b; rule 2 becomes 5 when b is in group
     * 3, and rule 6 becomes 9 when a is in group 3.
     */
    private int contactKind(int a, int b) {
        byte kind
                = this.moveTable[(this.fighters[a].stateKind << 3) + this.fighters[b].stateKind];
        switch (kind) {
            case 2: {
                if (this.fighters[b].group != 3) {
                    break;
                }
                kind = 5;
                break;
            }
            case 6: {
                if (this.fighters[a].group != 3) {
                    break;
                }
                kind = 9;
                break;
            }
        }
        return kind;
    }

    /**
     * Returns false when either actor has no box of the given kind (a negative offset); otherwise
     * tests inclusive overlap of the two boxes.
     */
    private boolean hitTest(int a, int pointA, int b, int pointB) {
        int indexA = this.fighters[a].boxOffset(pointA);
        if (indexA < 0) {
            return false;
        }
        int indexB = this.fighters[b].boxOffset(pointB);
        if (indexB < 0) {
            return false;
        }
        int ax = this.fighters[a].worldX;
        int ay = this.fighters[a].worldY;
        int bx = this.fighters[b].worldX;
        int by = this.fighters[b].worldY;
        // Each box is four offsets (left, top, right, bottom) added to the actor's world position;
        // for example ax 50 with right 10 reaches x 60, so it touches a box whose left edge is at
        // x 60.
        this.fighters[a].readBox(indexA, this.hitBoxA);
        this.fighters[b].readBox(indexB, this.hitBoxB);
        return ax + this.hitBoxA[2] >= bx + this.hitBoxB[0]
                && ax + this.hitBoxA[0]
                <= bx + this.hitBoxB[2]
                && ay + this.hitBoxA[3] >= by + this.hitBoxB[1]
                && ay + this.hitBoxA[1]
                <= by + this.hitBoxB[3];
    }

    /**
     * Rules 6-9 mean the same as 2-5 with the two actors swapped, so they become 2-5 after the
     * swap: rule 7 checks as rule 3 with y first.
     */
    private boolean checkHits(int x, int y) {
        int kind = this.contactKind(x, y);
        int target = x;
        int source = y;
        if (kind >= 6) {
            target = y;
            source = x;
            kind -= 4;
        }
        // In these calls box 8 is tested against box 0 (applyHit kind 3), box 4 (kind 1, the other
        // actor counts as attacker) or box 8 (kind 2), in that order of priority.
        switch (kind) {
            // Rule 1 checks both directions, and both actors can be hit on the same frame.
            case 1: {
                boolean hit = false;
                if (this.hitTest(x, 8, y, 0)) {
                    this.applyHit(x, 3, y);
                    hit = true;
                }
                if (this.hitTest(y, 8, x, 0)) {
                    this.applyHit(y, 3, x);
                    hit = true;
                }
                return hit;
            }
            case 2: {
                if (!this.hitTest(target, 8,
                        source, 0)) {
                    break;
                }
                this.applyHit(target, 3, source);
                return true;
            }
            case 3:
            case 4: {
                if (this.hitTest(target, 8,
                        source, 4)) {
                    this.applyHit(source, 1, target);
                    return true;
                }
                if (!this.hitTest(target, 8,
                        source, 0)) {
                    break;
                }
                this.applyHit(target, 3, source);
                return true;
            }
            case 5: {
                if (this.hitTest(target, 8,
                        source, 8)) {
                    this.applyHit(target, 2, source);
                    return true;
                }
                if (this.hitTest(target, 8,
                        source, 4)) {
                    this.applyHit(source, 1, target);
                    return true;
                }
                if (!this.hitTest(target, 8,
                        source, 0)) {
                    break;
                }
                this.applyHit(target, 3, source);
                return true;
            }
        }
        return false;
    }

    /**
     * The attacker's queryAction fills hitTmp and returns a reward, shifted by scoreShift: a
     * reward of 5 with shift 1 scores 10.
     */
    private void applyHit(int attacker, int queryType, int target) {
        int reward = this.fighters[attacker].queryAction(queryType, this.hitTmp) << this.scoreShift;
        // Outside normal fight hitTmp[2] is zeroed before the target handles it.
        if (subMode != 0) {
            this.hitTmp[2] = 0;
        }
        int result = this.fighters[target].handleEvent(this.hitTmp);
        // Only hits by even-indexed actors (the player and its extra actor) add to the score, and
        // only in mode 1.
        if (this.mode == 1 && (attacker & 1) == 0) {
            score += reward;
            this.updateStatusBar(1);
        }
        // A positive result redraws the health bars; a result of 2 sends the screen to round-end
        // checking.
        if (result > 0) {
            this.updateStatusBar(3);
            if (result == 2) {
                subMode = 1;
            }
        }
    }

    /**
     * Gives the extra actors priority: actor 2 against actor 3, then each extra actor against its
     * opponent's role; the two fighters are only checked when none of those connected.
     */
    private void resolveContacts() {
        boolean block2 = true;
        boolean block1 = true;
        if (this.fighters[2].actionId != -1) {
            boolean pairFree = true;
            if (this.fighters[3].actionId != -1) {
                if (this.checkHits(2, 3)) {
                    // A hit between the two extra actors also skips actor 3's check against its
                    // opponent.
                    pairFree = block1 = false;
                }
            }
            if (pairFree) {
                if (this.checkHits(2, this.fighters[2].opponent.role)) {
                    block2 = false;
                }
            }
        }
        if (block1 && this.fighters[3].actionId != -1 && this.checkHits(3, this.fighters[3].opponent.role)) {
            block2 = false;
        }
        if (block2) {
            this.checkHits(0, 1);
        }
    }

    /**
     * Only the visible extra actors advance.
     */
    private void updateBodies() {
        if (this.fighters[2].actionId != -1) {
            this.fighters[2].advance();
        }
        if (this.fighters[3].actionId != -1) {
            this.fighters[3].advance();
        }
    }

    /**
     * One fight frame: the timer ticks every 16 frames, the player's held key is re-pushed, and
     * the computer fighter runs its sequence.
     */
    private void stepFight() {
        // A 30-second timer therefore lasts about 480 frames.
        if ((BaseEngine.tick & 0xF) == 0) {
            --this.timer;
            this.updateStatusBar(0);
            if (this.mode == 3) {
                ++seconds;
                if (seconds >= 60) {
                    ++minutes;
                    seconds = 0;
                }
                this.updateStatusBar(2);
            }
            // Running out of time goes to round-end checking at once, skipping input for this
            // frame.
            if (this.timer <= 0) {
                subMode = 1;
                return;
            }
        }
        if (this.keyPending) {
            this.fighters[0].pushInput(this.keyCode);
        }
        this.keyPending = true;
        this.fighters[0].checkInputBuffer();
        this.fighters[1].stepSequence();
    }

    /**
     * Keeps both fighters in view and returns whether either outer edge is off screen.
     */
    private boolean moveCamera() {
        int x2 = this.fighters[this.leftIndex].worldX - BaseEngine.cameraX;
        int x3 = this.fighters[this.rightIndex].worldX - BaseEngine.cameraX;
        int x4 = x2 + this.fighters[this.leftIndex].frameBox[0];
        int x5 = x3 + this.fighters[this.rightIndex].frameBox[2];
        boolean offLeft = x4 <= 0;
        boolean offRight = x5 > BaseEngine.screenWidth - 1;
        // The camera only moves when the fighters are not off screen on both sides at once.
        boolean blocked = !offLeft || !offRight;
        if (blocked) {
            // Wider than the starting gap: pan half the distance to centre them, e.g. screen x 20
            // and 120 on a 128-wide screen give centre 70, so the camera moves (70 - 64) >> 1 = 3.
            if (x3 - x2 > this.gap) {
                int center = x2 + x3 >> 1;
                int screenCenter = BaseEngine.screenWidth >> 1;
                if (center != screenCenter) {
                    BaseEngine.cameraX += center - screenCenter >> 1;
                }
            } else {
                // Otherwise the camera follows only when a fighter goes past its starting screen
                // position.
                int dist = x3 - this.rightLimit;
                if (dist > 0) {
                    BaseEngine.cameraX += dist;
                } else {
                    int leftDist = x2 - this.leftLimit;
                    if (leftDist < 0) {
                        BaseEngine.cameraX += leftDist;
                    }
                }
            }
            // The camera stays between 0 and 176 - screenWidth so the stage image always fills the
            // screen.
            if (BaseEngine.cameraX < 0) {
                BaseEngine.cameraX = 0;
            } else {
                int limit = 176 - BaseEngine.screenWidth;
                if (BaseEngine.cameraX > limit) {
                    BaseEngine.cameraX = limit;
                }
            }
        }
        return offLeft || offRight;
    }

    /**
     * Puts both fighters back at their start positions facing each other, hides the extra actors
     * below the screen, restores health, clears the input history and restarts the computer's step
     * sequence.
     */
    private void resetFighters() {
        BaseEngine.cameraX = this.originX2;
        for (int i = 0; i < 2; ++i) {
            this.fighters[i].worldX = this.fighters[i].screenX;
            this.fighters[i].worldY = this.fighters[i].bottomY;
            this.fighters[i].facing = i;
            this.fighters[i].frameOffset = -1;
            this.fighters[i].nextAction = -1;
            this.fighters[i].leader.worldY = BaseEngine.screenHeight;
            this.fighters[i].leader.actionId = -1;
            this.fighters[i].leader.nextAction = -1;
        }
        // The computer always starts at 60 while the player starts at startPoints.
        this.fighters[1].health = 60;
        this.fighters[0].health = this.startPoints;
        GameActor.inputHistory[0] = 0;
        GameActor.historyHead = 0;
        this.fighters[0].setAction(20);
        this.fighters[1].stepDelay = 0;
        this.fighters[1].stepPos = -2;
        this.fighters[1].stepEnd = 0;
        this.fighters[1].phaseBase = 0;
        this.fighters[1].setAction(20);
        // The spacing and the screen limits moveCamera uses come from these start positions.
        this.gap = this.fighters[1].screenX - this.fighters[0].screenX;
        this.leftLimit = this.fighters[0].screenX - this.originX2;
        this.rightLimit = this.fighters[1].screenX - this.originX2;
    }

    /**
     * Starts a new round: count, 30-second timer and tick restart, and the countdown and health
     * frames are redrawn before the pre-round wait.
     */
    private void beginRound() {
        ++this.roundCount;
        this.keyCode = 0;
        this.timer = 30;
        BaseEngine.tick = 0;
        this.resetFighters();
        this.updateStatusBar(0);
        this.updateStatusBar(7);
        BaseEngine.setFlags(6);
        subMode = 2;
    }

    /**
     * Fighting starts when the tick reaches 19.
     */
    private void waitForStart() {
        if (BaseEngine.tick == 19) {
            BaseEngine.tick = 0;
            subMode = 0;
            BaseEngine.setFlags(6);
            this.keyCode = 0;
        }
    }

    /**
     * 0 when the player has more health, 1 when the computer has, 2 on a tie; checkCountdown adds
     * 3 to map these onto subModes 3-5.
     */
    private int compareScores() {
        int a = this.fighters[0].health;
        int b;
        if ((b = this.fighters[1].health) == a) {
            return 2;
        }
        if (b > a) {
            return 1;
        }
        return 0;
    }

    /**
     * Slows to 300 ms frames and keeps clearing player input until both fighters are in action 20
     * or 2, then decides the round and restores the play rate.
     */
    private void checkRoundEnd() {
        int action1;
        int action2;
        int leftPose = 3;
        int rightPose = 3;
        boolean leftDown = false;
        action1 = this.fighters[0].actionId;
        boolean rightDown = false;
        action2 = this.fighters[1].actionId;
        BaseEngine.setFrameDelay(300);
        this.fighters[0].pushInput(0);
        if ((action1 != 20 && action1 != 2 || action2 != 20 && action2 != 2)) {
            return;
        }
        if (action1 == 2) {
            leftDown = true;
        }
        if (action2 == 2) {
            rightDown = true;
        }
        BaseEngine.tick = 0;
        // Win and loss credit the winner, redraw its marker and play a result track; the winner
        // gets pose 0 and others pose 3 unless they are in action 2.
        switch (this.compareScores()) {
            case 0: {
                this.playMusic(90);
                subMode = 3;
                ++this.leftWins;
                this.updateStatusBar(5);
                leftPose = 0;
                // In mode 2 the leftover health plus timer becomes the next starting health: 40
                // health and 25 seconds give 65, capped to 60.
                if (this.mode != 2) break;
                this.startPoints = this.fighters[0].health + this.timer;
                if (this.startPoints <= 60) break;
                this.startPoints = 60;
                break;
            }
            case 1: {
                this.playMusic(89);
                subMode = 4;
                ++this.rightWins;
                this.updateStatusBar(6);
                rightPose = 0;
                break;
            }
            case 2: {
                // A tie shows banner 6 when the player is in action 2, otherwise banner 5.
                if (leftDown) {
                    subMode = 6;
                    break;
                }
                subMode = 5;
            }
        }
        if (!leftDown) {
            this.fighters[0].setAction(leftPose);
        }
        if (!rightDown) {
            this.fighters[1].setAction(rightPose);
        }
        BaseEngine.setFrameDelay(this.frameDelay);
        // A time-out shows banner 7 first; checkCountdown then maps it to the result banner.
        if (this.timer == 0) {
            subMode = 7;
        }
    }

    /**
     * Each banner stays for 20 ticks; the player's win goes to the tally, a time-out to its result
     * banner, and the rest start the next round.
     */
    private void checkCountdown() {
        if (BaseEngine.tick < 20) {
            return;
        }
        BaseEngine.tick = 0;
        switch (subMode) {
            case 3: {
                subMode = 8;
                return;
            }
            case 7: {
                subMode = 3 + this.compareScores();
                return;
            }
            case 4: {
                // On the computer's final win the cursor is set to 41 and the score saved;
                // beginRound still runs below, but the round music is skipped.
                if (this.rightWins == this.roundsToWin) {
                    BaseEngine.cursor = 41;
                    FightScreen.saveScore(this.mode);
                    break;
                }
            }
        }
        this.beginRound();
        if (this.rightWins < this.roundsToWin) {
            this.playMusic(91);
        }
    }

    /**
     * Mode 2 stores the stage number (one more when currentState is 40), mode 3 total seconds
     * (2:15 gives 135), other modes the current score, all into slot 14.
     */
    public static void saveScore(int type) {
        switch (type) {
            case 2: {
                if (BaseEngine.currentState == 40) {
                    score = roundNumber + 1;
                    break;
                }
                score = roundNumber;
                break;
            }
            case 3: {
                score = minutes * 60 + seconds;
            }
        }
        BaseEngine.writeBits(14, 4, score);
    }

    /**
     * The message is battleTexts[18 + subMode - 2], so subMode 2 uses entry 18 and subMode 7 entry
     * 23; the pre-round message also shows the round count.
     */
    private void drawStatusText(Graphics g) {
        // round/status text
        BaseEngine.setFlags(4);
        String msg = BaseEngine.battleTexts[18 + subMode - 2];
        if (subMode == 2) {
            msg = msg + " " + this.roundCount + "回合";
        }
        BaseEngine.drawLabel(g, msg, BaseEngine.screenHeight - 5 >> 1);
    }

    /**
     * Tally after the player wins a round: health, then timer seconds, are turned into score one
     * point per frame, each worth 1 << scoreShift; a skip key moves all that is left at once.
     */
    private void playRound() {
        int points;
        int now = this.fighters[0].health;
        // With both counts at zero, the screen waits 8 ticks or a skip key, then either stores the
        // results (match won) or starts the next round.
        if (now <= 0 && this.timer <= 0) {
            if (this.keyCode != 53 && this.keyCode != 8
                    && this.keyCode != 4 && this.keyCode != 4
                    && BaseEngine.tick < 8) {
                return;
            }
            // A match win stores the clock, score, starting health and an incremented counter, and
            // sets the cursor to 40.
            if (this.leftWins == this.roundsToWin) {
                BaseEngine.cursor = 40;
                BaseEngine.writeBits(10, 1, minutes);
                BaseEngine.writeBits(11, 1, seconds);
                BaseEngine.writeBits(6, 4, score);
                BaseEngine.writeBits(14, 4, score);
                BaseEngine.writeBits(12, 1, BaseEngine.readBits(12, 1) + 1);
                BaseEngine.writeBits(13, 1, this.startPoints);
                return;
            }
            this.beginRound();
            this.playMusic(91);
            return;
        } else {
            points = 1 << this.scoreShift;
            // Counting starts 8 ticks after entry; health 3 and timer 2 at shift 1 add 10 in all.
            if (BaseEngine.tick >= 8) {
                if (now > 0) {
                    --now;
                    score += points;
                } else if (this.timer > 0) {
                    --this.timer;
                    score += points;
                    // When the timer reaches 0 the tick restarts, so the 8-tick wait before
                    // leaving begins there.
                    if (this.timer == 0) {
                        BaseEngine.tick = 0;
                    }
                }
            }
            if (this.keyCode == 53 || this.keyCode == 8 || this.keyCode == 4 || this.keyCode == 4) {
                score += now * points;
                now = 0;
                score += this.timer * points;
                this.timer = 0;
                BaseEngine.tick = 0;
            }
            this.fighters[0].health = now;
        }
        // Health, timer and clock are redrawn each tally frame.
        this.updateStatusBar(3);
        this.updateStatusBar(0);
        this.updateStatusBar(1);
    }

    /**
     * A centred panel of three icon rows, 10 pixels apart, showing player health, timer and score.
     */
    private void drawCounters(Graphics g) {
        int w = 48;
        int h = 36;
        int x = BaseEngine.screenWidth - w >> 1;
        int y = BaseEngine.screenHeight - h >> 1;
        BaseEngine.setFlags(6);
        BaseEngine.drawPanel(g, x, y, 48 + 5, h);
        BaseEngine.drawIcon(g, 3, x + 5, y + 4, 0);
        BaseEngine.drawIcon(g, 3, x + 5, y + 10 + 4, 1);
        BaseEngine.drawIcon(g, 3, x + 5, y + 20 + 4, 2);
        BaseEngine.drawText(g, x + 9 + 5, y + 6, -1,
                BaseEngine.formatNumber(this.fighters[0].health, 6), 1, 0);
        BaseEngine.drawText(g, x + 9 + 5, y + 16, -1,
                BaseEngine.formatNumber(this.timer, 6), 1, 0);
        BaseEngine.drawText(g, x + 9 + 5, y + 26, -1,
                BaseEngine.formatNumber(score, 6), 1, 0);
    }

    /**
     * Closing the menu resumes the fight, or the intro in mode 0, with input cleared.
     */
    private void returnToMenu() {
        subMode = 0;
        if (this.mode == 0) {
            subMode = 15;
        }
        this.keyCode = 0;
        this.fighters[0].pushInput(this.keyCode);
        BaseEngine.setFlags(6);
    }

    /**
     * subMode 20 builds the main in-game menu and 22 the smaller one; the ++ below makes them 21
     * and 23, so updateMenu or updateMenuPurchase runs on the next frame.
     */
    private void openMenu() {
        int x = BaseEngine.screenWidth - 60 >> 1;
        int y = 40;
        if (subMode == 20) {
            x = BaseEngine.screenWidth - 78 >> 1;
            y = 46;
            this.menu = new Menu(x, y, 64, 63, 62);
            System.out.println("character[0].ID:" + this.fighters[0].characterId);
            // When the player character's move set is still locked the menu is reset and
            // activated; otherwise the shared item labels are replaced with the full list.
            switch (this.fighters[0].characterId) {
                case 0:
                    // Character 0 is only treated as locked when the stored mode value is
                    // non-zero.
                    if (GameCanvas.action1Unlocked == false && BaseEngine.readBits(2, 1) != 0) {
                        // not bought
                        System.out.println(" no buy ");
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        System.out.println("buyed!!");
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作",
                                    "退出", "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 1:
                    if (GameCanvas.action2Unlocked == false) {
                        System.out.println(" Load  new Menu ");
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 2:
                    if (GameCanvas.action3Unlocked == false) {
                        System.out.println(" Load  new Menu ");
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 3:
                    if (GameCanvas.action4Unlocked == false) {
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 4:
                    if (GameCanvas.action5Unlocked == false) {
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 5:
                    if (GameCanvas.action6Unlocked == false) {
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 6:
                    if (GameCanvas.action7Unlocked == false) {
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
                case 7:
                    if (GameCanvas.action8Unlocked == false) {
                        this.menu.reset();
                        this.menu.activate();
                    } else {
                        BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作", "退出",
                                    "站", "蹲", "跳", "是", "否"};
                    }
                    break;
            }

        } else {
            this.menu = new Menu(x, y, 55, 54, 53);
        }
        ++subMode;
        this.keyCode = 0;
    }

    /**
     * Closes the menu and hands over to the given subMode.
     */
    private void closeMenu(int newSubMode) {
        this.menu.close();
        subMode = newSubMode;
    }

    /**
     * Acts on the menu choice: -1 and -3 change nothing, -2 resumes, 0 opens the smaller menu, 1
     * plays the scene chain, 100 opens the purchase offer, and 4, 5, 6 pick the intro opponent's
     * next action.
     */
    private void updateMenu() {
        int action = this.menu.handleKey(this.keyCode);
        this.keyCode = 0;
        switch (action) {
            case -3:
            case -1: {
                return;
            }
            case -2: {
                this.closeMenu(26);
                return;
            }
            case 6: {
                this.nextState = 23;
                break;
            }
            case 4: {
                this.nextState = 20;
                break;
            }
            case 1: {
                this.closeMenu(24);
                this.startStory(-1);
                return;
            }
            case 5: {
                this.nextState = 26;
                break;
            }
            case 100: {
                this.closeMenu(120);
                break;
            }
            case 0: {
                this.closeMenu(22);
                return;
            }
        }

        // Reached after choices that keep the menu open, putting the selection back on the first
        // item.
        this.menu.setSelection(0, false);
    }

    /**
     * Any result other than -1 closes this menu and goes back to the main menu; in mode 0 a real
     * choice first plays the scene with that index.
     */
    private void updateMenuPurchase() {
        int action = this.menu.handleKey(this.keyCode);
        this.keyCode = 0;
        if (action != -1) {
            this.closeMenu(20);
            if (this.mode == 0 && action != -2) {
                // startStory runs after closeMenu, so its scene subMode replaces the 20 just
                // written.
                this.startStory(action);
            }
        }
    }

    /**
     * Mode 0 start: the opponent will take action 20 every 4 frames, and the intro opens the main
     * menu once the tick reaches 1.
     */
    private void startMatch() {
        this.nextState = 20;
        this.countdown = 4;
        this.lastKind = 0;
        this.resetFighters();
        subMode = 15;
        BaseEngine.tick = 0;
        BaseEngine.setFlags(6);
    }

    /**
     * Intro frame: the player moves as in a fight, and the opponent is given nextState each time
     * countdown runs out and canEnterStep allows it.
     */
    private void updateIntro() {
        if (BaseEngine.tick == 1) {
            subMode = 20;
        }
        int kind = this.fighters[0].facing;
        if (this.lastKind != kind) {
            this.lastKind = kind;
            GameActor.inputHistory[0] = 0;
            GameActor.historyHead = 0;
        }
        if (this.keyPending) {
            this.fighters[0].pushInput(this.keyCode);
        }
        this.keyPending = true;
        this.fighters[0].checkInputBuffer();
        --this.countdown;
        if (this.countdown > 0) {
            return;
        }
        if (!this.fighters[1].canEnterStep(this.nextState)) {
            return;
        }
        this.fighters[1].setAction(this.nextState);
        // The wait before the next attempt depends on the action: 4 frames for 20, 8 for 23, 3 for
        // 26.
        switch (this.nextState) {
            case 20: {
                this.countdown = 4;
                return;
            }
            case 23: {
                this.countdown = 8;
                return;
            }
            case 26: {
                this.countdown = 3;
            }
        }
    }

    /**
     * Draws the input history panel when the tick is 0 or the history is not empty.
     */
    private void drawIdle(Graphics g) {
        if (BaseEngine.tick == 0 || GameActor.inputHistory[0] != 0) {
            BaseEngine.drawPanel(g, BaseEngine.originX, 0, 96, 12);
            this.fighters[0].drawHistory(g);
        }
    }

    /**
     * -1 loads script 66 and plays scenes 0 to 15 in a chain (subMode 24); any other index loads
     * script 67 and repeats that one scene (subMode 25).
     */
    private void startStory(int sceneChoice) {
        int loadCode = 67;
        subMode = 25;
        if (sceneChoice == -1) {
            loadCode = 66;
            subMode = 24;
            sceneChoice = 0;
        }
        this.loadScene(loadCode);
        this.initScene(sceneChoice);
    }

    /**
     * Header value 4 gives the scene count (two index bytes each) and header value 10 the script
     * size; the decoder is released before the icon table is decoded.
     */
    private void loadScene(int sceneCode) {
        BaseEngine.loadDecoder(sceneCode);
        this.frameIndex = new byte[BaseEngine.getHeaderValue(4) << 1];
        this.frameData = new byte[BaseEngine.getHeaderValue(10)];
        BaseEngine.buildOffsets(0, this.frameIndex,
                this.frameData, BaseEngine.getHeaderValue(4));
        BaseEngine.releaseDecoder();
        this.iconTable = BaseEngine.decodeAll(65);
    }

    /**
     * Frees the scene data and goes back to the menu that started it: 24 returns to the main menu
     * and 25 to the smaller one.
     */
    private void endScene() {
        this.frameIndex = null;
        this.frameData = null;
        this.iconTable = null;
        this.keyCode = 0;
        if (subMode == 24) {
            subMode = 20;
        } else {
            subMode = 22;
        }
        this.resetFighters();
    }

    /**
     * The computer fighter is moved 200 pixels above the stage so only the player is seen; the
     * start offset is read unsigned and the length added to it.
     */
    private void initScene(int index) {
        this.resetFighters();
        this.fighters[1].worldY = -200;
        this.sceneIndex = index;
        this.scenePos = this.frameIndex[index << 1] & 255;
        this.sceneEnd = this.scenePos + this.frameIndex[(index << 1) + 1];
        this.frameLeft = 0;
        this.frameCode = 0;
    }

    /**
     * Pushes the current code to the player once per frame for its frame count, reading the next
     * pair when it runs out; returns true when the scene's data is used up.
     */
    private boolean advanceFrame() {
        if (this.frameLeft == 0) {
            // The position moves forward 2 before each read, so a scene with start 10 and length 6
            // reads pairs at 12 and 14 and ends at 16.
            this.scenePos += 2;
            if (this.scenePos >= this.sceneEnd) {
                return true;
            }
            this.frameLeft = this.frameData[this.scenePos];
            this.frameCode = this.frameData[this.scenePos + 1];
        }
        --this.frameLeft;
        this.fighters[0].pushInput(this.frameCode);
        this.fighters[0].checkInputBuffer();
        // The computer fighter is kept 40 pixels to the player's right.
        this.fighters[1].worldX = this.fighters[0].worldX + 5 * 8;
        return false;
    }

    /**
     * At the end of a scene the chain moves to the next index and stops after 16, and a single
     * scene restarts; any key ends playback.
     */
    private void updateScene() {
        if (this.advanceFrame()) {
            if (subMode == 24) {
                this.sceneIndex++;
                if (this.sceneIndex == 16) {
                    this.endScene();
                    return;
                }
            }
            this.initScene(this.sceneIndex);
        }
        if (this.keyCode != 0) {
            this.endScene();
        }
    }

    /**
     * Draws the input history plus a panel of the 3 x 4 icon grid at 10-pixel steps, with the cell
     * for the current script code highlighted.
     */
    private void drawScene(Graphics g) {
        this.drawIdle(g);
        int x = BaseEngine.screenWidth - 38;
        int y = 9 * 8 + 1;
        int w = 38;
        int h = 6 * 8;
        BaseEngine.drawPanel(g, x, y, w, h);
        x += 3 + 2;
        y += 5;
        int index = this.frameCode - 1;
        for (int i = 0; i < 3; ++i) {
            int yy = y;
            for (int j = 0; j < 4; ++j) {
                byte frame = this.iconTable[(i << 2) + j];
                if (frame != -1) {
                    if (frame == index) {
                        BaseEngine.fillRectColor(g, x - 1, yy - 1,
                                8 + 2, 8 + 2,
                                -7039827);
                    }
                    BaseEngine.drawIcon(g, 1, x, yy, frame);
                }
                yy += 8 + 2;
            }
            x += 8 + 2;
        }
    }

    /**
     * Before waitCounter starts counting the sending text is shown, and after that the failure
     * text.
     */
    private static void drawSmsStatus(Graphics g) {
        // waiting screen for the SMS result
        BaseEngine.drawPanel(g, 0, 0, BaseEngine.screenWidth, BaseEngine.screenHeight);
        g.setColor(0, 0, 0);
        if (GameCanvas.waitCounter > 0) {
            if (GameCanvas.smsFailed) {
                BaseEngine.drawText(g, 0,
                        BaseEngine.screenHeight >> 1,
                        -1, "发送失败", 0,
                        1);
                return;
            } else {
                BaseEngine.drawText(g, 0,
                        BaseEngine.screenHeight >> 1,
                        -1, "发送失败", 0,
                        1);
            }
        } else {
            BaseEngine.drawText(g, 0,
                    BaseEngine.screenHeight >> 1,
                    -1, "发送中,请稍候", 0,
                    1);
        }
    }

    /**
     * Polled every frame in subMode 121: a finished send with purpose 2 unlocks the player
     * character's moves, stores that record, reloads the moves and returns to the main menu.
     */
    private void checkSmsResult() {
        System.out.println("buy keymotion  isSMSSendOK  " + GameCanvas.smsDone);

        if (GameCanvas.smsDone == true) {
            GameCanvas.smsDone = false;
            GameCanvas.smsWaiting = false;

            if (GameCanvas.smsPurpose == 1) {
                System.out.println("waitingScreen is Go.");

            } else if (GameCanvas.smsPurpose == 2) {
                // the moves were bought: unlock them for the current character
                System.out.println("user buy a keymotino");
                GameCanvas.smsPurpose = 0;
                if (this.fighters[0].characterId == 0) {
                    GameCanvas.action1Unlocked = true;
                } else if (this.fighters[0].characterId == 1) {
                    GameCanvas.action2Unlocked = true;
                } else if (this.fighters[0].characterId == 2) {
                    GameCanvas.action3Unlocked = true;
                } else if (this.fighters[0].characterId == 3) {
                    GameCanvas.action4Unlocked = true;
                } else if (this.fighters[0].characterId == 4) {
                    GameCanvas.action5Unlocked = true;
                } else if (this.fighters[0].characterId == 5) {
                    GameCanvas.action6Unlocked = true;
                } else if (this.fighters[0].characterId == 6) {
                    GameCanvas.action7Unlocked = true;
                } else if (this.fighters[0].characterId == 7) {
                    GameCanvas.action8Unlocked = true;
                }
                GameCanvas.writeSmsRecord();
                this.keyCode = 0;
                // back to the in-game menu
                subMode = 20;
                BaseEngine.menuItems = new String[]{"返回游戏", "如何操作", "绝招", "电脑动作",
                            "退出", "站",
                            "蹲", "跳", "是", "否"};
                
                // load the bought moves for the player
                System.out.println("Load player keymotion   " + fighters[0].characterId);
                fighters[0].loadRoutes();

            }
            // Progress is saved once after a finished send when the purchase asked for it.
            if (GameCanvas.saveAfterSms == true) {
                GameCanvas.saveAfterSms = false;
                GameCanvas.saveProgress();
            }


        } else if ((GameCanvas.smsWaiting == true)) {
            // While waiting, the counter grows each frame; when the count before the increment is
            // above 50 it gives up, clears the flags and returns to GameCanvas.returnScreen.
            if (GameCanvas.waitCounter++ > 50) {
                GameCanvas.waitCounter = 0;
                GameCanvas.smsWaiting = false;
                GameCanvas.smsDone = false;
                GameCanvas.saveAfterSms = false;
                this.keyCode = 0;
                System.out.println("发端新发生所以称");
                subMode = GameCanvas.returnScreen;
            }
        }



    }

    /**
     * Draws the offer: the header line at y 54, the prompt with ok and cancel icons at y 71, then
     * the description, wrapped to screenWidth - 5, one line every 17 pixels below it.
     */
    private static void drawPurchaseMenu(Graphics g) {
        // purchase offer screen
        BaseEngine.drawPanel(g, 0, 0, BaseEngine.screenWidth, BaseEngine.screenHeight);
        g.setColor(0, 0, 0);
        int y = 0;
        String goodsName = "绝招";

        String tempName = "绝招能够增加您自身的攻击能力，轻而易举打败对手，试一下吧！\n"
                + "购买" + (goodsName) + MIDP_Main.smsPriceText + "元。";
        String[] linesText =
                BaseEngine.wrapText(tempName,
                BaseEngine.font,
                BaseEngine.screenWidth - 5);
        y = y + 52;
        y += 2;

        {
            String str;
            str = "对手非常强大，";
            BaseEngine.drawText(g, 0, y,
                    -1,
                    str, 0,
                    1);
        }

        {
            String str = "购买:";
            y += 17;
            BaseEngine.drawText(g, 28, y,
                    -1,
                    str, 0,
                    0);

            // ok
            BaseEngine.drawIcon(g, 1, 85, y + 5, 5);
            // cancel
            BaseEngine.drawIcon(g, 1, 100, y + 5, 6);
        }

        // description text
        for (int i = 0; i < linesText.length; i++) {
            String text = linesText[i];
            y += 17;
            BaseEngine.drawText(g, 0, y,
                    -1,
                    text, 0, 1);
        }

    }

    /**
     * Key 4 or 8 confirms: the message is built from MIDP_Main fields and sent on its own thread
     * so the frame loop goes on, and subMode 121 waits for the result; key 3 returns to the menu
     * and other keys change nothing.
     */
    private void handleSmsRequest() {
        if (this.keyCode == 4 || this.keyCode == 8) { // ok

            this.keyCode = 0;
            SmsSender sender = new SmsSender(MIDP_Main.smsOpCode
                    + "BY" + MIDP_Main.smsPriceId + " "
                    + MIDP_Main.smsChannel + MIDP_Main.smsGameId + " IF10");

            Thread smsTread = new Thread(sender);
            smsTread.start();
            subMode = 121;
            System.out.println("send SMS gameSubMode:" + subMode);
            this.keyCode = 0;
            // These flags tell checkSmsResult to unlock moves, return to subMode 21 on timeout,
            // and save progress afterwards.
            GameCanvas.smsPurpose = 2;
            GameCanvas.returnScreen = 21;
            GameCanvas.saveAfterSms = true;

            System.out.println("send SMS gameSubMode:" + subMode + "  bakc");
        } else if (this.keyCode == 3) { // cancel
            this.keyCode = 0;
            subMode = 21;
            return;
        }


    }
}
