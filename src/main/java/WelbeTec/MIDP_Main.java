/*
 * Entry point of the MIDlet. It reads the SMS purchase settings from application properties into
 * static fields and substitutes a built-in default for each one that is missing or empty. It then
 * creates the single game canvas, which startApp shows and which pauseApp and destroyApp quiet.
 */
package WelbeTec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.BaseEngine;

public class MIDP_Main extends MIDlet {
    /**
     * Created once in the constructor and shared. startApp, pauseApp and destroyApp all use this
     * same instance, so a resume shows the game where it stopped.
     */
    public static GameCanvas gameCanvas;
    public static String smsChannel;
    public static String smsNumber;
    public static String smsOpCode;
    public static String smsPriceId;
    public static String smsPriceText;
    public static String smsGameId;
    
    public MIDP_Main() {
        // getAppProperty returns null when neither the descriptor nor the manifest defines the
        // key, and the checks below treat that like an empty string.
        smsChannel = getAppProperty("SMS-Channel");
        smsNumber = getAppProperty("SMS-Number");
        smsOpCode = getAppProperty("SMS-OpCode");
        smsPriceId = getAppProperty("SMS-PriceId");
        smsPriceText = getAppProperty("SMS-PriceTxt");
        smsGameId = getAppProperty("SMS-GameId");
        // Fall back to built-in defaults when the JAD does not provide a value
        if (smsChannel == null || smsChannel.length() <= 0) {
            smsChannel = "03E";
        }
        if (smsNumber == null || smsNumber.length() <= 0) {
            smsNumber = "33000015";
        }
        if (smsOpCode == null || smsOpCode.length() <= 0) {
            smsOpCode = "YX";
        }
        if (smsPriceId == null || smsPriceId.length() <= 0) {
            smsPriceId = "15";
        }
        if (smsPriceText == null || smsPriceText.length() <= 0) {
            smsPriceText = "1.5";
        }
        if (smsGameId == null || smsGameId.length() <= 0) {
            smsGameId = "000000";
        }
        
        gameCanvas = new GameCanvas(this);
    }
    
    public final void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    /**
     * Music is stopped whatever the unconditional flag says, and nothing here refuses destruction.
     */
    public final void destroyApp(boolean unconditional) {
        System.out.println("DestroyApp()" + unconditional);
        BaseEngine.stopMusic();
    }
    
    public final void pauseApp() {
        gameCanvas.hideNotify();
    }
}
