/*
 * Runs the real game in MicroEmulator's headless mode and drives it like a player. Keys go to the
 * canvas, and every check polls the game's static fields every 20 ms against a deadline, because
 * the game thread runs on its own. startFresh deletes the emulator's record-store folder once per
 * test class, so each class starts with no save data, while stop and start within a class keep it.
 * pay replaces the sms connector so that sends succeed and are recorded in sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import WelbeTec.MIDP_Main;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM (one JVM a test class, record stores
 * under user.home) and plays it through the canvas's key events, as a player's keys do.
 */
public abstract class GameTest {
    /**
     * Negative codes sent as canvas key codes, as navigation keys give them; digit codes such as
     * 53 are passed directly.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    /**
     * Each text message sent after pay, as its address, a space and the payload.
     */
    static final Vector<String> sent = new Vector<String>();
    /**
     * The distinct screens passed through while start waits for the title.
     */
    static final Vector<Integer> screensSeen = new Vector<Integer>();

    @BeforeClass
    public static void startFresh() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; a
     * missing path lists null and is skipped.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet, as the phone does, and waits for the title. */
    static void start() throws Exception {
        // Clearing gameCanvas makes the wait below see only the canvas of this start.
        MIDP_Main.gameCanvas = null;
        screensSeen.clear();
        // --rms file keeps record stores as files under user.home, so they survive stop and start.
        // --appclassloader system loads the MIDlet with this JVM's class loader, so the static
        // fields the tests read are the game's own.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "WelbeTec.MIDP_Main"});
        waitFor("the title", 20, () -> {
            if (MIDP_Main.gameCanvas != null && !screensSeen.contains(screen())) {
                screensSeen.addElement(screen());
            }
            // Screen 0 together with gameState 2 counts as the title being up, the same pair that
            // waitForScreen checks.
            return MIDP_Main.gameCanvas != null && screen() == 0 && GameCanvas.gameState == 2;
        });
    }

    /** Ends the game thread, as the phone does when the MIDlet is closed. */
    static void stop() throws Exception {
        Thread thread = MIDP_Main.gameCanvas.gameThread;
        MIDP_Main.gameCanvas.gameThread = null;
        // join returns after five seconds even if the thread is still running.
        thread.join(5000);
    }

    static int screen() {
        return BaseEngine.currentState;
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        // The long multiplier avoids int overflow. The condition is checked before the deadline,
        // so one that is already true returns at once; otherwise the assertion fails and reports
        // the current screen and subMode.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + "; screen " + screen() + ", subMode " + FightScreen.subMode,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForScreen(int state) throws Exception {
        waitFor("screen " + state, 30, () -> screen() == state && GameCanvas.gameState == 2);
    }

    /** Waits until the game thread has begun a new frame. */
    static void frame() throws Exception {
        // tick changes every frame, so a new value means the game thread has run at least one
        // frame since the call.
        int before = BaseEngine.tick;
        waitFor("a frame", 5, () -> BaseEngine.tick != before);
    }

    /** Each key is held for a frame; it has been handled when this returns. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Waiting a frame after both the press and the release lets the game see the key down
            // and then up before the next key, so two presses of one key are never merged.
            MIDP_Main.gameCanvas.keyPressed(key);
            frame();
            MIDP_Main.gameCanvas.keyReleased(key);
            frame();
        }
    }

    /** Holds the key until the game does what it should. */
    static void hold(int key, BooleanSupplier until) throws Exception {
        // Unlike press, the key stays down for as many frames as the condition needs, up to five
        // seconds.
        MIDP_Main.gameCanvas.keyPressed(key);
        waitFor("key " + key + " to act", 5, until);
        MIDP_Main.gameCanvas.keyReleased(key);
    }

    static Menu mainMenu() {
        return ((GameScreen) GameCanvas.currentScreen).menu;
    }

    /** Moves the open menu to the entry and fires it. */
    static void choose(Menu menu, int entry) throws Exception {
        // One press moves one entry, and the direction is chosen so the entry is reached without
        // wrapping.
        while (menu.selected != entry) {
            press(menu.selected < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From the title, sets the fastest fight speed in the settings and stays in the main menu. */
    static void fastest() throws Exception {
        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 5);
        choose(mainMenu(), 1);
        // Save byte 61 holds the speed setting; each RIGHT steps it by 1 until it reads 4.
        while (BaseEngine.readBits(61, 1) != 4) {
            press(RIGHT);
        }
        press(BACK);
    }

    /**
     * From the title or the main menu, chooses a mode (0-3) and fighter cell 1; training begins from
     * the menu it opens with.
     */
    static FightScreen startMode(int mode) throws Exception {
        if (screen() == 0) {
            press(FIRE);
            waitForScreen(1);
        }
        choose(mainMenu(), mode);
        waitForScreen(20);
        press(FIRE);
        if (mode == 0) {
            press(FIRE);
        }
        waitForFight();
        if (mode == 0) {
            waitFor("the menu", 5, () -> FightScreen.subMode == 21);
            choose(fight().menu, 0);
            waitFor("training", 5, () -> FightScreen.subMode == 15);
        }
        return fight();
    }

    /** From the selection grid, the locked fighter in cell 2 leads to the offer to buy it. */
    static void offerFighter() throws Exception {
        // RIGHT from the starting cell moves to cell 2, where FIRE on the locked fighter opens
        // screen 1000.
        waitForScreen(20);
        GameScreen selection = (GameScreen) GameCanvas.currentScreen;
        press(RIGHT);
        assertEquals(2, selection.selectedIndex);
        press(FIRE);
        waitFor("the offer", 5, () -> screen() == 1000);
    }

    static void openMenu() throws Exception {
        press(MENU);
        waitFor("the menu", 5, () -> FightScreen.subMode == 21);
    }

    /** From the open in-fight menu, 退出 and 是 lead to the main menu. */
    static void quit(FightScreen fight) throws Exception {
        choose(fight.menu, 4);
        choose(fight.menu, 0);
        waitForScreen(1);
    }

    static void waitForFight() throws Exception {
        waitFor("the fight", 20, () -> fight() != null && GameCanvas.gameState == 2);
    }

    static FightScreen fight() {
        return GameCanvas.currentScreen instanceof FightScreen ? (FightScreen) GameCanvas.currentScreen : null;
    }

    /**
     * Plays until the fight screen ends. To win, walks to the CPU and punches; to lose, walks to it
     * and does nothing else. Fire skips the score count after a won round.
     */
    static void playFight(boolean win) throws Exception {
        waitForFight();
        // The loop gives up after three minutes, and the final wait then fails if the fight screen
        // is still showing.
        long end = System.currentTimeMillis() + 180000L;
        FightScreen f;
        while ((f = fight()) != null && System.currentTimeMillis() < end) {
            GameActor me = f.fighters[0];
            GameActor cpu = f.fighters[1];
            if (GameCanvas.gameState != 2 || me == null) {
                Thread.sleep(50);
            } else if (FightScreen.subMode == 8) {
                press(FIRE);
            } else if (FightScreen.subMode != 0) {
                Thread.sleep(50);
            } else if (Math.abs(cpu.worldX - me.worldX) > (win ? 34 : 24)) {
                press(me.worldX < cpu.worldX ? RIGHT : LEFT);
            } else if (win) {
                press(53);
            } else {
                Thread.sleep(50);
            }
        }
        waitFor("the fight to end", 5, () -> fight() == null);
    }

    /** The phone's messaging takes the next messages as paid. */
    static void pay() {
        // Registering under the sms scheme makes Connector.open in SmsSender return a
        // PaidConnection. Before this, sends in the tests fail, as BuyFighterTest expects.
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new PaidConnection();
            }
        });
    }

    static class PaidConnection implements MessageConnection {
        public Message newMessage(String type) {
            return new Text();
        }

        public Message newMessage(String type, String address) {
            return new Text();
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() {
            return null;
        }

        /**
         * Records the message instead of sending it; the other methods return fixed values or do
         * nothing.
         */
        public void send(Message message) {
            sent.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    /**
     * A minimal text message holding only address and payload; getTimestamp always gives null.
     */
    static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public java.util.Date getTimestamp() {
            return null;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
