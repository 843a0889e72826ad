/*
 * Drives the game as a canvas whose own thread advances one frame at a time. Each frame it swaps
 * screen objects, paints into an off-screen buffer, routes keys to the active screen and saves
 * unlock flags. The constructor seeds shared engine state and the first screen id before starting
 * the thread. It then loads flags from the DemoSMS save and afterwards from the sms record store,
 * so the five flags kept in the latter override the former. Paint draws into the buffer only while
 * a screen is in its overlay or running state, and other states show the previous buffer again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs one game thread through a state machine in gameState. State 0 builds the screen for
 * screenId, 1 renders its overlay, and 2 runs it until BaseEngine.cursor names a next screen.
 * State 3 shuts it down, and 4 returns to 0.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean active = true;
    public static int waitCounter = 0;
    public static boolean soundEnabled = true;
    public static boolean smsFailed = false;
    public static boolean smsDone = false;
    public static int returnScreen = 0;
    public static int smsPurpose = 0;
    public static boolean smsWaiting = false;
    public static boolean saveAfterSms = false;
    public static boolean player2Unlocked = false;
    public static boolean player3Unlocked = false;
    public static boolean hintBought = false;
    public static boolean player5Unlocked = false;
    public static boolean player6Unlocked = false;
    public static boolean player7Unlocked = false;
    public static boolean player8Unlocked = false;
    public static boolean action1Unlocked = false;
    public static boolean action2Unlocked = false;
    public static boolean action3Unlocked = false;
    public static boolean action4Unlocked = false;
    public static boolean action5Unlocked = false;
    public static boolean action6Unlocked = false;
    public static boolean action7Unlocked = false;
    public static boolean action8Unlocked = false;
    /**
     * Target frame length in milliseconds for run. While it is 0, frames run back to back with no
     * sleep.
     */
    public static int frameDelay;
    /**
     * Id of the screen to build next. It is -1 while a screen is running and no switch is pending.
     */
    private static int screenId;
    public static BaseEngine currentScreen;
    public static int gameState;
    /**
     * Off-screen 176 by 208 image that every frame is drawn into; paint copies it whole to the
     * display.
     */
    public static Image backBuffer;
    public static MIDlet midlet;
    /**
     * run keeps looping only while this field refers to the thread executing it, so setting it to
     * another value or to null ends the loop after the current frame.
     */
    public Thread gameThread;
    
    public GameCanvas(MIDlet midletParam) {
        midlet = midletParam;
        backBuffer = Image.createImage(176, 208);
        // initGame must run before the thread starts, so the first frame already finds gameState 0
        // and the starting screen id.
        initGame();
        gameThread = new Thread(this);
        gameThread.start();
        // Because of this order, when the sms record exists its five flags replace the values the
        // DemoSMS save set for the same flags.
        loadProgress();
        readSmsRecord();
        setFullScreenMode(true);
    }
    
    public final void showNotify() {
        if (currentScreen != null) {
            currentScreen.resetInput();
        }
    }
    
    public final void hideNotify() {
        BaseEngine.stopMusic();
        if (currentScreen != null) {
            currentScreen.resetInput();
        }
        // Only in the running state: a fight sub-mode of 15 is switched to 21, and sub-mode 0 gets
        // the same key the -7 code sends, which reaches the screen as key 3.
        if (gameState == 2 && FightScreen.subMode == 15) {
            FightScreen.subMode = 21;
        }
        if (gameState == 2 && FightScreen.subMode == 0) {
            keyPressed(-7);
        }
    }
    
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            long startTime = System.currentTimeMillis();
            updateFrame();
            long elapsed = System.currentTimeMillis() - startTime;
            // Sleeps only the rest of the frame: with frameDelay 100 and a 30 ms update it sleeps
            // 70 ms. An update longer than frameDelay gets no sleep, so the loop just runs slower.
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ex) {}
            }
        }
    }
    
    private void updateFrame() {
        // The shared tick counts every frame, whatever the state.
        ++BaseEngine.tick;
        switch (gameState) {
            case 0:
            case 1:
                updateScreen();
                break;
            case 2:
                currentScreen.update();
                // The screen asks for a switch by setting the engine cursor to a screen id, and -1
                // keeps it running. A switch then takes three more frames: state 3 shuts the
                // screen down, 4 passes, and 0 builds the new one.
                screenId = BaseEngine.cursor;
                if (screenId != -1) {
                    gameState = 3;
                }
                break;
            case 3:
                finishScreen();
                break;
            case 4:
                gameState = 0;
                break;
        }
        // serviceRepaints waits until paint has run, so the buffer shows this frame's state before
        // the next frame starts; its exceptions are ignored.
        repaint();
        try {
            serviceRepaints();
        } catch (Exception ex) {}
    }
    
    public final void paint(Graphics graphics) {
        Graphics bufferGraphics = backBuffer.getGraphics();
        System.out.println("baseClasseState: " + gameState);
        // States 0, 3 and 4 draw nothing into the buffer, so the display keeps showing the last
        // drawn frame during a switch.
        switch (gameState) {
            case 1:
                currentScreen.renderOverlay(bufferGraphics);
                break;
            case 2:
                currentScreen.renderScene(bufferGraphics);
                BaseEngine.drawIcons(bufferGraphics);
                break;
        }
        // The clip is reset to the full buffer size so the whole buffer is copied, whatever clip
        // the platform passed in.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backBuffer, 0, 0, 0);
    }
    
    public final int getGameAction(int keyCode) {
        // Codes 3 and 4 pass through unchanged and code 5 becomes 3 without asking the platform.
        // Any other code uses the platform mapping and falls back to the raw key code when the
        // platform maps it to no action (0).
        if (keyCode != 4 && keyCode != 3) {
            if (keyCode == 5) {
                return 3;
            }
            int gameAction;
            if ((gameAction = super.getGameAction(keyCode)) == 0) {
                return keyCode;
            }
            return gameAction;
        }
        return keyCode;
    }
    
    public final void keyPressed(int keyCode) {
        // Codes -7 and -6 reach the screen in every state, as keys 3 and 4. All other keys are
        // dropped unless a screen is running.
        if (keyCode == -7) {
            currentScreen.onKey(3);
            return;
        }
        if (keyCode == -6) {
            currentScreen.onKey(4);
            return;
        }
        if (gameState == 2) {
            // These are the MIDP key codes for 1, 3, 7, 9, * and #; they go to the screen as raw
            // codes, not game actions.
            if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57 || keyCode == 42 || keyCode == 35) {
                currentScreen.onKey(keyCode);
                return;
            }
            int gameAction = getGameAction(keyCode);
            currentScreen.onKey(gameAction);
        }
    }
    
    public final void keyReleased(int keyCode) {
        if (gameState == 2) {
            // Any release clears all input, including a release of one key while another is still
            // held.
            currentScreen.resetInput();
        }
    }
    
    private static void initGame() {
        ImageCache.gameName = "WelbeTec";
        ImageCache.initialize();
        BaseEngine.initScreen(176, 208);
        BaseEngine.writeBits(1, 1, 0);
        BaseEngine.writeBits(299, 1, 0);
        gameState = 0;
        // The block below runs only when readBits(60, 1) returns 0. It writes 1 into the slot
        // saveOptions uses for sound, so sound starts on.
        if (BaseEngine.readBits(60, 1) == 0) {
            BaseEngine.writeBits(60, 1, 2);
            BaseEngine.writeBits(61, 1, 1);
            BaseEngine.writeBits(62, 1, 1);
            BaseEngine.writeBits(136, 4, 3600);
            BaseEngine.writeBits(142, 4, 3600);
            BaseEngine.writeBits(148, 4, 3600);
        }
        BaseEngine.setFrameDelay(100);
        BaseEngine.writeBits(2, 1, 1);
        // First screen built once the thread starts.
        screenId = 64;
    }
    
    private static void updateScreen() {
        if (gameState == 0) {
            switch (screenId) {
                case 8:
                case 99:
                    // Ids 8 and 99 end the application instead of building a screen.
                    midlet.notifyDestroyed();
                    return;
                case 30:
                    currentScreen = new FightScreen();
                    break;
                default:
                    currentScreen = new GameScreen();
                    break;
            }
            BaseEngine.setState(screenId);
        }
        // In the overlay state this switch runs again every frame without rebuilding the screen,
        // until initState returns -1 or a screen id.
        int result;
        // initState gives -2 to enter the overlay state, -1 to start running, or else the id of the
        // next screen to switch to.
        switch (result = currentScreen.initState()) {
            case -2:
                gameState = 1;
                return;
            case -1:
                gameState = 2;
                screenId = -1;
                BaseEngine.resetCursor();
                return;
            default:
                screenId = result;
                // A switch returned straight from initState still waits one frame in state 4
                // before state 0 builds the returned screen.
                finishScreen();
                return;
        }
    }
    
    private static void finishScreen() {
        currentScreen.shutdown();
        gameState = 4;
    }
    
    public static void saveProgress() {
        // Slot order must match the indexes loadProgress reads: 15 ints, 14 unlock flags and then
        // the sound flag.
        int[] flags = new int[15];
        flags[0] = player2Unlocked ? 1 : 0;
        flags[1] = player3Unlocked ? 1 : 0;
        flags[2] = player5Unlocked ? 1 : 0;
        flags[3] = player6Unlocked ? 1 : 0;
        flags[4] = player7Unlocked ? 1 : 0;
        flags[5] = player8Unlocked ? 1 : 0;
        flags[6] = action1Unlocked ? 1 : 0;
        flags[7] = action2Unlocked ? 1 : 0;
        flags[8] = action3Unlocked ? 1 : 0;
        flags[9] = action4Unlocked ? 1 : 0;
        flags[10] = action5Unlocked ? 1 : 0;
        flags[11] = action6Unlocked ? 1 : 0;
        flags[12] = action7Unlocked ? 1 : 0;
        flags[13] = action8Unlocked ? 1 : 0;
        flags[14] = soundEnabled ? 1 : 0;
        SaveStore.write("DemoSMS", flags, 1);
    }
    
    /**
     * Keeps the sound flag where playMusic reads the sound option: 1 plays, 2 is off.
     */
    public static void saveOptions() {
        BaseEngine.writeBits(62, 1, soundEnabled ? 1 : 2);
    }
    
    public static boolean loadProgress() {
        // With no DemoSMS data, the flags keep their current values and false is returned.
        if (SaveStore.size("DemoSMS") <= 0) {
            System.out.println("ERROR LoadGame!");
            return false;
        }
        try {
            // If an exception occurs, for example on an array shorter than 15, flags already
            // assigned keep their new values and the rest keep their old ones; the method then
            // returns false.
            int[] flags = SaveStore.read("DemoSMS", 15, 1);
            player2Unlocked = flags[0] == 1;
            player3Unlocked = flags[1] == 1;
            player5Unlocked = flags[2] == 1;
            player6Unlocked = flags[3] == 1;
            player7Unlocked = flags[4] == 1;
            player8Unlocked = flags[5] == 1;
            action1Unlocked = flags[6] == 1;
            action2Unlocked = flags[7] == 1;
            action3Unlocked = flags[8] == 1;
            action4Unlocked = flags[9] == 1;
            action5Unlocked = flags[10] == 1;
            action6Unlocked = flags[11] == 1;
            action7Unlocked = flags[12] == 1;
            action8Unlocked = flags[13] == 1;
            soundEnabled = flags[14] == 1;
            return true;
        } catch (Exception ex) {
            System.out.println("ERROR Load Save Game!");
            return false;
        }
    }
    
    public static void writeSmsRecord() {
        // listRecordStores returns null when the suite owns no stores. Otherwise the sms store is
        // deleted so the new one holds a single record, and deleting a missing sms store throws
        // and is ignored.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("sms");
            } catch (RecordStoreException ex) {}
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {}
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            try {
                // Five booleans, in the order readSmsRecord reads them; the other flags are kept
                // only in the DemoSMS save.
                dataOut.writeBoolean(player2Unlocked);
                dataOut.writeBoolean(player3Unlocked);
                dataOut.writeBoolean(action1Unlocked);
                dataOut.writeBoolean(action2Unlocked);
                dataOut.writeBoolean(action3Unlocked);
                dataOut.flush();
                store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
            } catch (Exception ex) {}
            store.closeRecordStore();
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }
    
    private static void readSmsRecord() {
        System.out.println("ReadRms() IN");
        RecordStore store = null;
        try {
            // Opening without create throws when the store does not exist. store then stays null,
            // and the close below fails and is ignored.
            store = RecordStore.openRecordStore("sms", false);
            if (store.getNumRecords() != 0) {
                // Reads the record with the highest id handed out so far, which is the store's
                // only record because writeSmsRecord recreates it.
                byte[] record = store.getRecord(store.getNextRecordID() - 1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                try {
                    // A record shorter than five booleans stops at the first missing one, and the
                    // flags not yet read keep their values.
                    player2Unlocked = dataIn.readBoolean();
                    player3Unlocked = dataIn.readBoolean();
                    action1Unlocked = dataIn.readBoolean();
                    action2Unlocked = dataIn.readBoolean();
                    action3Unlocked = dataIn.readBoolean();
                    System.out.println("Player2:" + player2Unlocked);
                    System.out.println("Player3:" + player3Unlocked);
                    System.out.println("Action1:" + action1Unlocked);
                    System.out.println("Action2:" + action2Unlocked);
                    System.out.println("Action3:" + action3Unlocked);
                } catch (Exception ex) {}
            }
        } catch (RecordStoreException ex) {} catch (Exception ex) {}
        try {
            store.closeRecordStore();
        } catch (Exception ex) {}
        System.out.println("ReadRms() OUT");
    }
}
