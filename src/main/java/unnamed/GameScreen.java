/*
 * Drives the game's front-end screens as a state machine keyed by currentState: title, menu,
 * record tables, player selection, score countdown, game over, result, splash images and an SMS
 * purchase flow. initState runs once on entering a state and may redirect at once; update then
 * handles keys for that state, and renderScene draws it. Keys arrive through onKey and resetInput
 * and are consumed in update, with inputState tracking whether the current key was seen. Game
 * progress sits in a shared store reached through readBits and writeBits at fixed offsets: the
 * mode at 2, chosen player at 3, next opponent at 4, score at 14, fight count at 19 and an
 * opponent list at 20-22. startGame, the selection code, resolveBattle and addRecord read and
 * write these in turn, and handlers move on by setting cursor to a state number.
 */
package unnamed;

import WelbeTec.MIDP_Main;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseEngine
{

    public GameScreen()
    {
        // Starts at 1, the value update leaves after handling a key, so nothing counts as pending
        // before the first press.
        inputState = 1;
    }

    /**
     * Runs on entering a state. Returns -1 to stay, or a state number to redirect at once (9-12,
     * 40, 41). Those early returns skip the page reset at the end.
     */
    public final int initState()
    {
        // A failed load only prints the trace and leaves introImage as it was; the menu, selection
        // and record screens draw it.
        try
        {
            introImage = Image.createImage("/introduction.png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        setFrameDelay(100);
        loadImage(2, 78);
        // Clears any key carried over, so the press that caused the change of state is not handled
        // again by the new one.
        keyAction = 0;
        switch(currentState)
        {
        case 0: // '\0'
            playMusic(88);
            setFlags(6);
            break;

        case 1: // '\001'
            openMenu();
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            setFlags(5);
            break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            // States 9 to 12 start a game in modes 0 to 3; state 11, for example, calls
            // startGame(2), which resets the stored game and returns 20, the selection state.
            return startGame(currentState - 9);

        case 13: // '\r'
            initAbout();
            break;

        case 20: // '\024'
            loadImage(7, 76);
            initPlayerOrder();
            break;

        case 40: // '('
            // States 40 and 41 never stay: they pick the next screen from the stored mode and
            // fight count.
            return resolveBattle();

        case 41: // ')'
            return selectNextScreen();

        case 50: // '2'
            loadStrings(81);
            setFlags(6);
            break;

        case 51: // '3'
            playMusic(89);
            setFlags(0);
            break;

        case 52: // '4'
            loadImage(7, 76);
            playMusic(87);
            initTeam();
            break;

        case 64: // '@'
            try
            {
                // An image that fails to load stays null, and paintImage then shows only the
                // screen fill.
                infusioImage = Image.createImage("/Infusio.png");
            }
            catch(IOException e) { }
            break;

        case 65: // 'A'
            try
            {
                infusioImage2 = Image.createImage("/Infusio.png");
            }
            catch(IOException e) { }
            break;
        }
        page = 0;
        return -1;
    }

    public final void shutdown()
    {
        // Runs the base shutdown first, then drops the images, closes the menu and releases
        // playerOrder; initState later rebuilds what its state needs.
        super.shutdown();
        if(infusioImage != null)
            infusioImage = null;
        if(infusioImage2 != null)
            infusioImage2 = null;
        if(menu != null)
        {
            menu.close();
            menu = null;
        }
        playerOrder = null;
        introImage = null;
    }

    public final void onKey(int key)
    {
        // Each key press calls nextRandom, whose result is discarded here.
        nextRandom();
        keyAction = key;
        // 0 marks a fresh key that update has not yet handled; update sets it back to 1, and
        // resetInput sets 2 on release.
        inputState = 0;
    }

    /**
     * On release, a key already handled (state 1) is dropped now. Otherwise state 2 lets update
     * handle it once and then clear it, so a quick tap is not lost.
     */
    public final void resetInput()
    {
        if(inputState == 1)
        {
            keyAction = 0;
            return;
        } else
        {
            inputState = 2;
            return;
        }
    }

    public final void update()
    {
        System.out.println("internalMode:" + currentState);
        switch(currentState)
        {
        case 0: // '\0'
            updateTitle();
            break;

        case 1: // '\001'
            updateMenu();
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            handleBack();
            break;

        case 7: // '\007'
            handleBack();
            break;

        case 13: // '\r'
            updateSettings();
            break;

        case 20: // '\024'
            updateSelection();
            break;

        case 50: // '2'
            updateTimer();
            break;

        case 52: // '4'
            // 4, 8 and 53 are the confirm keys throughout this file, 53 being the character code
            // of '5'. Confirming here records the score with completed 1 and returns to state 0.
            if(keyAction == 4
                    || keyAction == 53
                    || keyAction == 8)
            {
                addRecord(1);
                cursor = 0;
            }
            break;

        case 64: // '@'
        case 65: // 'A'
            updateSplash();
            break;

        case 121: // 'y'
            startSmsContinue();
            break;

        case 600:
            waitForSms();
            break;

        case 1000: // '\u03E8'
            startSmsPurchase();
            break;
        }
        // A key released before this pass (state 2) was handled once above and is cleared now. A
        // key still held stays in keyAction, so handlers that do not clear it see it again on the
        // next pass.
        if(inputState == 2)
            keyAction = 0;
        inputState = 1;
    }

    private static void paintImage(Graphics g, Image img)
    {
        fillRectColor(g, 0, 0, screenWidth, screenHeight, -1);
        // A null image leaves only the full-screen fill.
        if(img == null)
        {
            return;
        } else
        {
            // Shift binds after minus, so x is (screenWidth - width) / 2: 38 for a 100-pixel image
            // on a 176-pixel screen. y centres in the height less 20. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawImage(img, screenWidth - img.getWidth() >> 1, (screenHeight - 20) - img.getHeight() >> 1, 20);
            return;
        }
    }

    public final void renderScene(Graphics g)
    {
        // Fills the top 208 rows with 0xff000000 before each state draws; a state with no case
        // below shows only this fill.
        fillRectColor(g, 0, 0, screenWidth, 208, 0xff000000);
        System.out.println("--->>" + currentState);
        switch(currentState)
        {
        case 0: // '\0'
            paintLogo(g);
            return;

        case 1: // '\001'
            paintMenu(g);
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            paintRecords(g);
            return;

        case 13: // '\r'
            paintCredits(g);
            return;

        case 20: // '\024'
            paintSelection(g);
            return;

        case 50: // '2'
            paintScore(g);
            return;

        case 51: // '3'
            paintGameOver(g);
            return;

        case 52: // '4'
            paintResult(g);
            return;

        case 64: // '@'
            paintImage(g, infusioImage);
            return;

        case 65: // 'A'
            paintImage(g, infusioImage2);
            return;

        case 121: // 'y'
            paintNextBattle(g);
            break;

        case 500:
            drawPanel(g, 0, 0, screenWidth, screenHeight);
            g.setColor(0);
            drawText(g, 0, 10, 0xffffffff, "\u662F\u5426\u53D1\u9001\u6210\u7EE9",0,1);
            drawText(g, 0, 30, 0xffffffff, "\u60A8\u7684\u6210\u7EE9:" + readBits(14, 4),0,1);
            drawText(g, 0, 50, 0xffffffff, "\u8D44\u8D390.5\u5143/\u6B21",0,1);
            drawText(g, 0, 70, 0xffffffff, "\u5DE6\u8F6F\u952E\u53D1\u9001",0,1);
            drawText(g, 0, 90, 0xffffffff, "\u53F3\u8F6F\u952E\u53D6\u6D88",0,1);
            return;

        case 600:
            paintSending(g);
            return;

        case 1000:
            paintHelp(g);
            return;
        }
    }

    private void updateSplash()
    {
        // Keys are dropped during the splash. State 64 moves to 65 once tick passes 5, and 65
        // moves to 0 once tick passes 11, so both images show before the title.
        keyAction = 0;
        if(tick > 11 && currentState == 65)
            cursor = 0;
        if(tick > 5 && currentState == 64)
            cursor = 65;
    }

    private void updateTitle()
    {
        // Confirm keys open the menu (state 1) and clear GameCanvas.active. '*' compares the key
        // sequence gathered below with a fixed value; on a match it sets the flag at 280, which
        // lets entry 0 be chosen in the selection row, restarts tick and plays music 86. Either
        // way the buffer is emptied.
        switch(keyAction)
        {
        case 4: // '\004'
        case 8: // '\b'
        case 53: // '5'
            cursor = 1;
            if(GameCanvas.active)
            {
                cursor = 1;
                GameCanvas.active = false;
            }
            break;

        case 42: // '*'
            if(inputBuffer == 6004)
            {
                writeBits(280, 1, 1);
                tick = 0;
                keyAction = 0;
                playMusic(86);
            }
            inputBuffer = 0;
            break;

        default:
            // Only a fresh press (inputState not 1) adds to the buffer: it shifts left 3 bits and
            // adds the key code, so keys 1 then 2 give 1 * 8 + 2 = 10. Codes above 7, such as 50
            // for '2', spill into the higher bits.
            if(inputState != 1)
            {
                System.out.println(keyAction);
                inputBuffer <<= 3;
                inputBuffer += keyAction;
                inputState = 1;
            }
            break;
        }
        // Because keyAction is cleared here, every key acts once on the title screen, even while
        // held.
        keyAction = 0;
    }

    private void paintLogo(Graphics g)
    {
        // Fills the 87 by 31 box behind the logo, centred across the screen width.
        g.fillRect(screenWidth - 87 >> 1, originY + 1, 87, 31);
        // tick & 1 switches the logo each tick. With bits 0, the 16 source rows land on every
        // other line, row y at originY + 2(y + 1). With bits 1, 32 passes draw each source row y
        // >> 1 twice on consecutive lines from originY + 1. Shift binds after plus and minus, so 1
        // + y << 1 - bits is (1 + y) << (1 - bits).
        int bits = tick & 1;
        for(int y = 0; y < 16 << bits; y++)
            drawImageClipped(g, images[2], screenWidth - 87 >> 1, originY + (1 + y << 1 - bits), 0, 0 + (y >> bits), 87, 1, 0);

        String text = statusTexts[0];
        // The prompt shows on 5 of every 8 ticks, so it blinks.
        if((tick & 7) < 5)
            drawLabel(g, text, originY + 40);
    }

    private void openMenu()
    {
        menu = new Menu(originX, originY + 18, 84, 83, 82);
        // Restores the last menu choice, which updateMenu saves at 299.
        menu.setSelection(readBits(299, 1), true);
    }

    private void updateMenu()
    {
        // Key 12 is left in keyAction after the menu sees it; every other key is consumed.
        menu.handleKey(keyAction);
        if(keyAction != 12)
            keyAction = 0;
        // While cursor is not -1, the menu result is saved at 299 for openMenu to restore.
        if(cursor != -1)
            writeBits(299, 1, menu.result);
    }

    private void paintMenu(Graphics g)
    {
        g.drawImage(introImage, 0, 16, 20);
        drawImageClipped(g, images[2], originX + 5, originY - 4, 0, 0,
                87, 16, 0);
        menu.render(g, true);
    }

    private void initPlayerOrder()
    {
        // Entry 0 is forced to 3, the top slot drawn by paintPlayerRow. The start index is 0 when
        // the flag at 280 is 1 and 1 otherwise, since nextPlayerIndex skips entry 0 while the flag
        // is 0.
        playerOrder = decodeAll(85);
        playerOrder[0] = 3;
        selectedIndex = 1 - readBits(280, 1);
        setFlags(7);
        secondRound = 0;
    }

    private synchronized void updateSelection()
    {
        try
        {
            // Each pass sleeps 200 ms. Direction keys are not cleared below, so a held key moves
            // the cursor once per pass.
            Thread.sleep(200L);
        }
        catch(Exception e) { }
        // Impulses follow the layout of paintPlayerRow, with entry 0 alone above and entries 1 to
        // 3 in a row below, so up and down are -3 and +3 and left and right are -1 and +1.
        int impulse = 0;
        switch(keyAction)
        {
        case 1: // '\001'
        case 50: // '2'
            impulse = -3;
            break;

        case 2: // '\002'
        case 52: // '4'
            impulse = -1;
            break;

        case 3: // '\003'
            cursor = 1;
            break;

        case 4: // '\004'
        case 8: // '\b'
        case 53: // '5'
            keyAction = 0;
            switch(selectedIndex)
            {
            case 2:
                // In any mode but 0, entries 2 and 3 need a purchase unless already unlocked;
                // confirming one jumps straight to the purchase prompt, state 1000.
                if(!GameCanvas.player2Unlocked && readBits(2, 1) != 0)
                {
                	System.out.println("sdfjsldjflsjdf");
                	currentState = 1000;
                    return;
                }
                break;

            case 3: // '\003'
                if(!GameCanvas.player3Unlocked && readBits(2, 1) != 0)
                {
                    currentState = 1000;
                    return;
                }
                break;
            }
            confirmSelection();
            break;

        case 5: // '\005'
        case 54: // '6'
            impulse = 1;
            break;

        case 6: // '\006'
        case 56: // '8'
            impulse = 3;
            break;
        }
        if(impulse != 0) {
        	// From entry 0, down would reach entry 3; it is cut to +1 so it lands on entry 1,
        	// directly below.
        	if(selectedIndex == 0 && impulse == 3)
        		impulse = 1;
            selectedIndex = nextPlayerIndex(impulse);
            System.out.println("impulsionForSelectPlayer  " + impulse);
            System.out.println("selectPlayerCurrentIndex  " + selectedIndex);
        }
    }

    private int nextPlayerIndex(int impulsion)
    {
        int playerIndex = selectedIndex;
        int playerFlag = readBits(280, 1);
        // Steps by impulsion until an entry passes. Below 0 it jumps to the first legal row entry
        // (0 with flag 280 set, else 1), but stays put if that entry holds the player at 3; 4 or
        // more also stays put. Entry 0 fails while the flag is 0, and in the second round so does
        // the first pick. A failed entry keeps stepping: from -1 with +1 and flag 0, entry 0 fails
        // and 1 is returned unless it matches the first pick.
        do
        {
            playerIndex += impulsion;
            boolean pass = true;
            if(playerIndex < 0)
            {
                playerIndex = 1 - playerFlag;
                if(playerOrder[playerIndex] == readBits(3, 1))
                    playerIndex = selectedIndex;
            }
            if(playerIndex >= 4)
                playerIndex = selectedIndex;
            if(playerIndex == 0 && playerFlag == 0)
                pass = false;
            if(secondRound == 1 && playerOrder[playerIndex] == readBits(3, 1))
                pass = false;
            if(!pass)
                continue;
            return playerIndex;
        } while(true);
    }

    private void confirmSelection()
    {
        writeBits(1, 1, 0);
        // Reads the player at 3 before it may be overwritten: the pick goes to 3 in the first
        // round and to 4 in the second.
        int previousPlayer = readBits(3, 1);
        int chosenPlayer = playerOrder[selectedIndex];
        writeBits(3 + secondRound, 1, chosenPlayer);
        // In mode 0 the first pick opens a second round, searching from -1 so nextPlayerIndex
        // finds the first legal entry; the second pick falls through to cursor 30.
        if(readBits(2, 1) == 0)
        {
            if(secondRound == 0)
            {
                secondRound = 1;
                selectedIndex = -1;
                selectedIndex = nextPlayerIndex(1);
                return;
            }
        } else
        {
            // Otherwise, while the flag at 18 set by startGame is on, the opponent list is
            // rebuilt. Without it, the new choice is swapped out of the list for the previous one.
            // Either way this happens before the next opponent is taken.
            if(readBits(18, 1) == 1)
                shuffleSlots();
            else
                replaceOpponent(previousPlayer, chosenPlayer);
            // The next opponent is taken from the list entry given by the current count, using the
            // list just updated.
            assignSlot();
        }
        cursor = 30;
    }

    private void paintSelection(Graphics g)
    {
        g.drawImage(introImage, 0, 16, 20);
        drawPanel(g, originX, originY - 8, 96, 24);
        // The heading switches with the round, text 14 or 15.
        drawText(g, 0, originY + 2 - 7, 0xffffffff, battleTexts[14 + secondRound], 0x3,1);
        drawPanel(g, originX, originY + 13, 96, 70);
        paintPlayerSlot(g, playerOrder[selectedIndex], originX + 10, originY + 13 + 8);
        paintPlayerRow(g, originX + 48, originY + 13 + 10);
    }

    private void paintPlayerSlot(Graphics g, int slot, int x, int y)
    {
        drawSelectable(g, x, y, slot, 1);
        // Shows the name at battleTexts[slot] and a second line at 7 + slot. The mark is drawn for
        // players whose flag at 281 + slot was set by initTeam.
        drawText(g, x - 3, y + 24, 0xffffffff, battleTexts[slot], 0x3,0);
        drawText(g, x - 3, y + 42, 0xffffffff, battleTexts[7 + slot], 0x3,0);
        if(readBits(281 + slot, 1) == 1)
            drawImageClipped(g, images[0], x + 24, y + 13, 100, 0, 11, 10, 0);
    }

    private void paintCursor(Graphics g, int j, int x, int y)
    {
        // The selected entry blinks on 2 of every 4 ticks, as four 5-pixel squares at the corners
        // of the 10-pixel icon cell.
        if(j == selectedIndex && (tick & 3) < 2)
        {
            g.drawRect(x - 3, y - 3, 5, 5);
            g.drawRect(x - 3 + 10, y - 3, 5, 5);
            g.drawRect(x - 3, y - 3 + 10, 5, 5);
            g.drawRect(x - 3 + 10, y - 3 + 10, 5, 5);
        }
    }

    private void paintPlayerRow(Graphics g, int x, int y)
    {
        int j = 0;
        int k = x + 14;
        int l = y;
        int iconIndex;
        // Entry 0 sits alone, 14 pixels right of x. Its value 3, set by initPlayerOrder, is shown
        // as icon 4 while flag 280 is clear and as icon 3 once it is set.
        if((iconIndex = playerOrder[j++]) == 3)
            iconIndex = 4 - readBits(280, 1);
        paintCursor(g, 0, k, l);
        drawIcon(g, 0, k, l, iconIndex);
        g.drawRect(k - 1, l - 1, 11, 11);
        // One row of entries 1 to 3 below, 14 pixels apart. j runs one ahead, so the cursor check
        // uses j - 1.
        for(int i1 = 0; i1 < 1; i1++)
        {
            int j1 = x;
            l += 14;
            for(int k1 = 0; k1 < 3; k1++)
            {
                iconIndex = playerOrder[j++];
                paintCursor(g, j - 1, j1, l);
                drawIcon(g, 0, j1, l, iconIndex);
                g.drawRect(j1 - 1, l - 1, 11, 11);
                j1 += 14;
            }

        }

    }

    private int resolveBattle()
    {
        // Mode 0 always goes back to selection (20). At a count of 2, 5, 8 and so on, the list at
        // 20-22 is spent: modes other than 2 save the score and show the result (52), while mode 2
        // reshuffles and plays on until the count reaches 132, so its first stop is at 134.
        int playerStatus = readBits(2, 1);
        int playCount = readBits(19, 1);
        if(playerStatus == 0)
            return 20;
        if(playCount % 3 == 2)
        {
            if(playerStatus != 2 || playCount >= 132)
            {
                FightScreen.saveScore(playerStatus);
                return 52;
            }
            shuffleSlots();
        }
        // The count rises from the value read above, not from the 0 that shuffleSlots writes:
        // after a reshuffle at 5 it becomes 6, and assignSlot then takes entry 20 + 6 mod 3 = 20.
        writeBits(19, 1, playCount + 1);
        assignSlot();
        if(!GameCanvas.player2Unlocked && !GameCanvas.player3Unlocked && !GameCanvas.hintBought && !GameCanvas.player5Unlocked && !GameCanvas.player6Unlocked && !GameCanvas.player7Unlocked && !GameCanvas.player8Unlocked)
            return 30;
        return 30;
    }

    private static int selectNextScreen()
    {
        // Routes by mode: 0 goes to selection, 2 to the game-over screen 51, and the others to the
        // countdown 50.
        switch(readBits(2, 1))
        {
        case 0: // '\0'
            return 20;

        case 2: // '\002'
            return 51;
        }
        return 50;
    }

    private static void paintScore(Graphics g)
    {
        // Text is drawn twice, one pixel higher the second time, with the graphics color set to a
        // dark value and then to 0xff00ffff. The countdown is 9 - tick / 8: '09' at tick 0, '08'
        // from tick 8 and '00' from tick 72.
        int j = -9737299;
        for(int i = 0; i < 2; i++)
        {
            g.setColor(j);
            drawText(g, 0, originY + 24 - i, 0xffffffff, statusTexts[5], 0x3, 1);
            g.setColor(j);
            drawText(g, 0, (originY + 36 - i) + 4, 0xffffffff, "0" + (9 - (tick >> 3)), 0, 1);
            j = 0xff00ffff;
        }

    }

    private void updateTimer()
    {
        // Clears the fight count at 19 on every pass.
        writeBits(19, 1, 0);
        // Tick 78 comes after '00', shown from tick 72, so the screen then goes to game over (51).
        if(tick >= 78)
        {
            cursor = 51;
            return;
        }
        switch(keyAction)
        {
        case 4: // '\004'
        case 8: // '\b'
        case 53: // '5'
            cursor = 20;
            return;

        default:
            // Any other key jumps to the next multiple of 8, one countdown step, so tick 13
            // becomes 16. This only happens below 72, so '00' is never skipped.
            if(keyAction != 0 && tick < 72)
                tick += 8 - (tick & 7);
            break;
        }
    }

    private void paintGameOver(Graphics g)
    {
        int j = -9737299;
        for(int i = 0; i < 2; i++)
        {
            g.setColor(j);
            drawText(g, 0, originY + 24 - i, 0xffffffff, "\u6e38\u620f\u7ed3\u675f", 0x3, 1);
            j = 0xff00ffff;
        }
        // Records the score with completed 0, so mode 3 is not recorded, then goes to state 0.
        // This step sits in the paint code, so it runs on the repaint drawn when tick is exactly
        // 32.
        if(tick == 32)
        {
            addRecord(0);
            cursor = 0;
        }
    }

    private void initTeam()
    {
        loadStrings(81);
        // Reuses playerOrder as three bytes for the result screen: [1] is the player at 3, [0] is
        // 4 minus the flags set at 281 to 283, and [2] is a text choice. The player's own flag is
        // set first, so it counts: with one flag set, [0] is 3 and [2] stays 0; with all three
        // set, [0] is 1 and [2] is 2.
        playerOrder = new byte[3];
        playerOrder[1] = (byte)readBits(3, 1);
        writeBits(281 + playerOrder[1], 1, 1);
        playerOrder[0] = 4;
        for(int ii = 0; ii < 3; ii++)
            playerOrder[0] -= readBits(281 + ii, 1);

        if(playerOrder[0] == 0)
            playerOrder[2] = 1;
        if(playerOrder[0] == 1)
            playerOrder[2] = 2;
        setFlags(6);
    }

    private void paintResult(Graphics g)
    {
        drawPanel(g, originX - 5, originY - 5, 106, 108);
        drawSelectable(g, screenWidth - 19 >> 1, originY + 3, playerOrder[1], 1);
        drawText(g, 0, originY + 29, 0xffffffff, statusTexts[1], 0x3,1);
        // The line comes from statusTexts[2 + playerOrder[2]]. Only choice 0 adds the count
        // playerOrder[0] - 1 below (2 with one flag set), followed by one further line.
        String pondText = statusTexts[2 + playerOrder[2]];
        drawText(g, 0, originY + 45, 0xffffffff, pondText, 0x3, 1);
        if(playerOrder[2] == 0)
        {
            drawText(g, 0, originY + 45 + font.getHeight(), 0xffffffff, (playerOrder[0] - 1) + "\u540D\u6218\u58EB", 0x3, 1);
            g.setClip(0, 0, 175, 175);
            drawText(g, 0, originY + 45 + 2 * font.getHeight(), 0xffffffff, "\u7EE7\u7EED\u6E38\u620F", 0x3,1);
        }
    }

    private static int startGame(int mode)
    {
        // Clears the 26-wide run from offset 2, then stores the mode, 60 at 13, and 1 + (mode & 1)
        // at 5, which is 2 for modes 1 and 3 and 1 for modes 0 and 2. The flag at 18 makes the
        // first confirmSelection build a fresh opponent list.
        writeBits(2, 26, 0);
        writeBits(2, 1, mode);
        writeBits(13, 1, 60);
        writeBits(5, 1, 1 + (mode & 1));
        writeBits(18, 1, 1);
        return 20;
    }

    private void shuffleSlots()
    {
        // start is 0 to 2. Each step moves it on by one and skips the player at 3, so entries 20
        // and 21 get the two players other than the current one, in a random order. With start 0
        // and player 1, 1 is skipped to 2, then 3 wraps to 0, giving 2 and 0.
        int start = (nextRandom() & 0xff) % 3;
        int finish = readBits(3, 1);
        for(int i = 0; i < 2; i++)
        {
            if(++start % 3 == finish)
                start++;
            start %= 3;
            writeBits(20 + i, 1, start);
        }

        // Entry 22 is always 3, so each list ends with a fight against player 3; the count and the
        // rebuild flag are reset.
        writeBits(22, 1, 3);
        writeBits(19, 1, 0);
        writeBits(18, 1, 0);
    }

    /**
     * Replaces chosen with previous in entries from the current count up to 1. Entries already used
     * stay as they are; a count of 2 or more changes nothing.
     */
    private static void replaceOpponent(int previous, int chosen)
    {
        int j = readBits(19, 1);
        while(j < 2) 
        {
            if(readBits(20 + j, 1) == chosen)
                writeBits(20 + j, 1, previous);
            j++;
        }
    }

    /**
     * The next opponent, stored at 4, is entry 20 + (count mod 3).
     */
    private static void assignSlot()
    {
        // After a fresh list the count is 0 and entry 20 is used; resolveBattle then raises the
        // count to 1 and 2, reaching 21 and 22 before the list is spent.
        int i = readBits(20 + readBits(19, 1) % 3, 1);
        writeBits(4, 1, i);
    }

    /**
     * Inserts the score at 14 and the player at 3 into the mode's table. The table has three rows
     * of 6 starting at 100 + (mode - 1) * 18, with the score at +0 (4 wide) and the player at +4.
     * Table 136 (mode 3) ranks lower scores first; the others rank higher first. A tie puts the
     * new row above the old one. Inserting shifts later rows down and drops the third: [50, 30,
     * 10] with 40 gives [50, 40, 30]. Mode 3 is only recorded when completed is 1.
     */
    private static void addRecord(int completed)
    {
        if(readBits(2, 1) != 3 || completed == 1)
        {
            int gameKey = 100 + (readBits(2, 1) - 1) * 18;//0x64
            int scoreTable[] = new int[3];
            int playerTable[] = new int[3];
            for(int ii = 0; ii < 3; ii++)
            {
                scoreTable[ii] = readBits(gameKey + ii * 6, 4);
                playerTable[ii] = readBits(gameKey + ii * 6 + 4, 1);
            }

            if(gameKey == 136)
            {
            	for(int i = 0; i < 3; i++)
            	{
                    if(readBits(14, 4) <= scoreTable[i])
                    {
                        // With i = 2 the copies move nothing and only the last row is overwritten.
                        // A score below all three rows (above all three in table 136) is not
                        // inserted.
                        System.arraycopy(scoreTable, i, scoreTable, i + 1, 2 - i);
                        scoreTable[i] = readBits(14, 4);
                        System.arraycopy(playerTable, i, playerTable, i + 1, 2 - i);
                        playerTable[i] = readBits(3, 1);
                        break;
                    }
            	}
            }else{
                for(int i= 0; i < 3; i++)
                {
                    if(readBits(14, 4) >= scoreTable[i])
                    {
                        System.arraycopy(scoreTable, i, scoreTable, i + 1, 2 - i);
                        scoreTable[i] = readBits(14, 4);
                        System.arraycopy(playerTable, i, playerTable, i + 1, 2 - i);
                        playerTable[i] = readBits(3, 1);
                        break;
                    }
                }
            }
            // All three rows are written back, even when nothing changed.
            for(int i= 0; i < 3; i++)
            {
                writeBits(gameKey + i * 6, 4, scoreTable[i]);
                writeBits(gameKey + i * 6 + 4, 1, playerTable[i]);
            }
        }
    }

    private void handleBack()
    {
        // Key 3 returns to the menu from the record tables and from state 7.
        if(keyAction==3) cursor=1;
    }

    private void paintRecords(Graphics g)
    {
        g.drawImage(introImage, 0, 16, 20);
        drawPanel(g, originX, originY - 8, 96, 80);
        // States 2 to 4 show the tables of modes 1 to 3, at 100, 118 and 136.
        String capText = menuTexts[currentState - 1];
        drawText(g, 0, originY - 4,0xffffffff, capText,0x3,1);
        g.fillRect(originX + 10, originY + 18, 77, 1);
        StringBuffer buffer = new StringBuffer(6);
        for(int i = 1; i <= 3; i++)
        {
            drawText(g, originX, originY + (i << 4) + 6, 0xffffffff, String.valueOf(i), 0x1,1);
            // One buffer serves every row, and delete clears the previous row's text first.
            buffer.delete(0, 6);
            int ii = readBits(100 + (currentState - 2) * 18 + (i - 1) * 6, 4);
            int iconNum = readBits(100 + (currentState - 2) * 18 + (i - 1) * 6 + 4, 1);
            switch((currentState - 2) + 1)
            {
            case 1:
            case 2:
                buffer.append(formatNumber(ii, 6));
                break;

            // Mode 3 scores show as minutes and seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5,
            // each padded by formatNumber to width 2.
            case 3:
                buffer.append(formatNumber(ii / 60, 2));
                buffer.append(':');
                buffer.append(formatNumber(ii % 60, 2));
                buffer.append(';');
                break;
            }
            drawText(g, originX, originY + (i << 4) + 12, 0xffffffff, buffer.toString(),1,1);
            drawIcon(g, 0, originX + 10, originY + (i << 4) + 6, iconNum);
        }

    }

    private void initAbout()
    {
        setFlags(7);
    }

    private void updateSettings()
    {
        updateOptions();
    }

    private void paintCredits(Graphics g)
    {
        paintCreditsText(g);
    }

    private static void paintHelp(Graphics g)
    {
        drawPanel(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0);
        String desc = "\u5176\u4ED6\u89D2\u8272\u66F4\u5177\u653B\u51FB\u529B\uFF0C\u9009\u62E9\u4E00\u4E2A\u5389\u5BB3\u7684\u89D2\u8272\u80FD\u8BA9\u60A8\u987A\u5229\u8FC7\u5173!\n\u89D2\u8272\u9009\u62E9" + MIDP_Main.smsPriceText + "\u5143!";
        String tempString[] = wrapText(desc, font, screenWidth - 5);
        // Lines are wrapped to the screen width less 5 and drawn 20 pixels apart; y rises before
        // each use, so the first line is at 72.
        int y = 52;
        for(int i = 0; i < tempString.length; i++)
        {
            String text = tempString[i];
            drawText(g, 0, y += 20,0xffffffff, text,0,1);
        }
    }

    private void startSmsPurchase()
    {
        setFlags(7);
        // Confirm sends the purchase message on a new thread and switches to the waiting state 600
        // at once. Purpose 1 tells waitForSms to unlock selectedIndex, saveAfterSms makes it save,
        // and 20 is where a timeout returns.
        if(keyAction == 4 || keyAction == 8)
        {
            keyAction = 0;
            try
            {
                SmsSender sender = new SmsSender(MIDP_Main.smsOpCode + "BY" + MIDP_Main.smsPriceId + " " + MIDP_Main.smsChannel + MIDP_Main.smsGameId + " IF9");
                Thread sms = new Thread(sender);
                sms.start();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            currentState = 600;
            GameCanvas.saveAfterSms = true;
            GameCanvas.smsPurpose = 1;
            GameCanvas.returnScreen = 20;
            System.out.println("send SMS go to Wait Screen");
            return;
        }
        // Key 3 cancels back to selection.
        if(keyAction == 3)
        {
            keyAction = 0;
            cursor = 20;
        }
    }

    private static void paintSending(Graphics g)
    {
        drawPanel(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // waitCounter rises in waitForSms while smsWaiting is set, so the first message replaces
        // the second once waiting has begun.
        if(GameCanvas.waitCounter > 0)
        {
            String text = "\u53D1\u9001\u5931\u8D25";
            if(GameCanvas.smsFailed)
            {
                drawText(g, 0, screenHeight >> 1, 0xffffffff, text,0,1);
                return;
            }
            drawText(g, 0, screenHeight >> 1, 0xffffffff, text,0,1);
        } else
        {
            drawText(g, 0, screenHeight >> 1, 0xffffffff, "\u53D1\u9001\u4E2D,\u8BF7\u7A0D\u5019",0,1);
        }
    }

    /**
     * Runs on each pass in state 600. A ready reply with purpose 1 marks selectedIndex as bought.
     * Only 2 and 3 call writeSmsRecord here; the other flags are only written by saveProgress when
     * saveAfterSms is set. With no reply, waiting stops once the counter passes 50, and the
     * screen goes to returnScreen.
     */
    private void waitForSms()
    {
        if(GameCanvas.smsDone)
        {
            GameCanvas.smsDone = false;
            GameCanvas.smsWaiting = false;
            // Purpose 1 comes from startSmsPurchase and purpose 3 from startSmsContinue, and both
            // go to 20 here. Purpose 2 is cleared without changing cursor.
            if(GameCanvas.smsPurpose == 1)
            {
                GameCanvas.smsPurpose = 0;
                System.out.println(" user buy  player  " + selectedIndex);
                switch(selectedIndex)
                {
                case 2:
                    if(!GameCanvas.player2Unlocked)
                    {
                        GameCanvas.player2Unlocked = true;
                        GameCanvas.writeSmsRecord();
                    }
                    break;

                case 3:
                    if(!GameCanvas.player3Unlocked)
                    {
                        GameCanvas.player3Unlocked = true;
                        GameCanvas.writeSmsRecord();
                    }
                    break;

                case 5:
                    if(!GameCanvas.player5Unlocked)
                        GameCanvas.player5Unlocked = true;
                    break;

                case 6:
                    if(!GameCanvas.player6Unlocked)
                        GameCanvas.player6Unlocked = true;
                    break;

                case 7:
                    if(!GameCanvas.player7Unlocked)
                        GameCanvas.player7Unlocked = true;
                    break;

                case 8:
                    if(!GameCanvas.player8Unlocked)
                        GameCanvas.player8Unlocked = true;
                    break;
                }
                keyAction = 0;
                cursor = 20;
            } else
            if(GameCanvas.smsPurpose == 2)
            {
                GameCanvas.smsPurpose = 0;
            } else
            if(GameCanvas.smsPurpose == 3)
            {
                keyAction = 0;
                GameCanvas.smsPurpose = 0;
                cursor = 20;
            } else
            {
                cursor = 20;
            }
            if(GameCanvas.saveAfterSms)
            {
                GameCanvas.saveAfterSms = false;
                GameCanvas.saveProgress();
            }
        } else
        if(GameCanvas.smsWaiting)
            if(GameCanvas.waitCounter++ > 50)
            {
                GameCanvas.waitCounter = 0;
                GameCanvas.smsWaiting = false;
                GameCanvas.smsDone = false;
                GameCanvas.saveAfterSms = false;
                keyAction = 0;
                cursor = GameCanvas.returnScreen;
            }
    }

    /**
     * Page 0 shows all but the last three wrapped lines; page 1 shows from the fourth line on.
     * Lines start at y 82, 17 pixels apart.
     */
    private void paintNextBattle(Graphics g)
    {
        // Runs setFlags(7) on every paint. The opponent shown is the one assignSlot stored at 4.
        setFlags(7);
        drawPanel(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0);
        drawText(g, 15, 59,0xffffffff, "\u4E0B\u4E00\u6218",0,0);
        drawSelectable(g, (screenWidth - 10) - 38, 59, readBits(4, 1), 1);
        String desc = "\u60A8\u60F3\u8981\u8F7B\u6613\u6253\u8D25\u8FD9\u4E2A\u5BF9\u624B\u5417\uFF1F\u4E0D\u540C\u7684\u89D2\u8272\u80FD\u529B\u4E0D\u540C\uFF0C\u66F4\u6362\u89D2\u8272\u4F1A\u4F7F\u60A8\u62E5\u6709\u4E0D\u540C\u7684\u8D85\u51E1\u6280\u80FD\uFF0C\u8BD5\u8BD5\u5427\uFF01\n\u89D2\u8272\u66F4\u6362" + MIDP_Main.smsPriceText + "\u5143\uFF01";
        String tempString[] = wrapText(desc, font, screenWidth - 5);
        int y = 13;
        y += 52;
        if(BaseEngine.page == 0)
        {
            for(int i = 0; i < tempString.length - 3; i++)
            {
                String text = tempString[i];
                drawText(g, 0, y += 17,0xffffffff, text,0,1);
            }
            
        } else if(BaseEngine.page == 1)
        {
            for(int i = 3; i < tempString.length; i++)
            {
                String text = tempString[i];
                drawText(g, 0, y += 17,0xffffffff, text,0,1);
            }
        }
    }

    /**
     * Keys 1 and 6 choose the page. Fire sends with purpose 3 and saveAfterSms false, so a reply
     * saves nothing. Key 3 goes to 30.
     */
    private void startSmsContinue()
    {
        if(keyAction == 1)
            page = 0;
        else
        if(keyAction == 6)
            page = 1;
        if(keyAction == 4 || keyAction == 8)
        {
            keyAction = 0;
            try
            {
                // Same message text as startSmsPurchase; only the purpose, the save flag and the
                // return screen differ.
                SmsSender sender = new SmsSender(MIDP_Main.smsOpCode + "BY" + MIDP_Main.smsPriceId + " " + MIDP_Main.smsChannel + MIDP_Main.smsGameId + " IF9");
                Thread sms = new Thread(sender);
                sms.start();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            currentState = 600;
            GameCanvas.saveAfterSms = false;
            GameCanvas.smsPurpose = 3;
            GameCanvas.returnScreen = 30;
            System.out.println("send SMS go to Wait Screen");
            return;
        }
        if(keyAction == 3)
        {
            keyAction = 0;
            cursor = 30;
        }
    }

    private void updateOptions()
    {
        // On the settings screen (state 13), confirm saves progress and key 3 saves options, and
        // both return to the menu; keys 1 and 6 flip sound.
        if(keyAction == 4 || keyAction == 8)
        {
            keyAction = 0;
            cursor = 1;
            GameCanvas.saveProgress();
            return;
        }
        if(keyAction == 3)
        {
            keyAction = 0;
            cursor = 1;
            GameCanvas.saveOptions();
            return;
        }
        if(keyAction == 1 || keyAction == 6)
        {
            keyAction = 0;
            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
        }
    }

    private static void paintCreditsText(Graphics g)
    {
        drawPanel(g, 0, 0, screenWidth, screenHeight);
        String text = "\u5F00\u53D1\u5546:GAMESTUDIO \n" + "\u5BA2\u670D\u7535\u8BDD\n000-00000000\n" + "\u5BA2\u670DEMAIL\n" + "service\n" + "@studio.example";
        // The wrapped lines are centred on the screen and spaced by the default font height plus
        // 1.
        String aText[] = wrapByWidth(text);
        int y = 20;
        for(int i = 0; i < aText.length; i++)
        {
            String t = aText[i];
            g.drawString(t, (screenWidth / 2), y, Graphics.TOP | Graphics.HCENTER);
            y += Font.getDefaultFont().getHeight()+1;
        }
    }
    /**
     * The key being handled, 0 for none; handlers clear it to consume a key.
     */
    public int keyAction;
    /**
     * 0 for a press update has not yet seen, 1 once handled, 2 when released before update ran.
     */
    public int inputState;
    /**
     * During selection, the four entries decoded from resource 85 with entry 0 forced to 3; on the
     * result screen, the three bytes built by initTeam.
     */
    public byte[] playerOrder;
    /**
     * 0 or 1. It is 1 only during the second pick in mode 0, where the first pick is excluded.
     */
    public int secondRound;
    public Menu menu;
    public Image introImage;
    /**
     * Index into playerOrder of the highlighted entry, 0 to 3; it is -1 only briefly, before a
     * second-round search.
     */
    public int selectedIndex;
    /**
     * Key sequence gathered on the title screen, 3 bits per key, checked and emptied by '*'.
     */
    public int inputBuffer;
    /**
     * Static, so shared by every GameScreen; loaded in states 64 and 65 and dropped by shutdown.
     */
    public static Image infusioImage;
    public static Image infusioImage2;

    static 
    {
        infusioImage = null;
        infusioImage2 = null;
    }
}
