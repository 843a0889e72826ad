package unnamed;

import WelbeTec.MIDP_Main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message to MIDP_Main.smsNumber on its own thread. The waiting screens read the
 * outcome: smsDone once the message went through, smsFailed and smsWaiting when it failed.
 */
public final class SmsSender implements Runnable {
    private final String text;

    public SmsSender(String text) {
        this.text = text;
    }

    public void run() {
        String address = "sms://" + MIDP_Main.smsNumber;
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setAddress(address);
                message.setPayloadText(text);
                connection.send(message);
            } finally {
                // The connection is closed even when send throws; smsDone is set only after a send
                // and close that both succeed.
                connection.close();
            }
            GameCanvas.smsDone = true;
        } catch (Throwable e) {
            System.out.println("send SMS failed: " + e);
            GameCanvas.smsFailed = true;
            GameCanvas.smsWaiting = true;
        }
    }
}
