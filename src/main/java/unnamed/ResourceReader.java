/*
 * Reads whole numbered resources into byte arrays. open keeps one in the static data for
 * sequential readByte calls, and createImage decodes one into an Image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered resource files of the MIDlet: table and image n are the resource "/n".
 * readByte reads from the resource opened last.
 */
public final class ResourceReader {
    public static String storeName;
    private static byte[] data;
    private static int position;

    public static ResourceReader open(int index) {
        data = readAll(index);
        return new ResourceReader();
    }

    public void reset() {
        position = 0;
    }

    /**
     * data and position are static and shared by every instance. open leaves position unchanged,
     * so reset is needed to read a new resource from its start; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte readByte() {
        return data[position++];
    }

    /**
     * A missing or unreadable image gives null, as a failed fixed PNG does in loadImage.
     */
    public static Image createImage(int index) {
        try {
            byte[] bytes = readAll(index);
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies byte by byte to end of stream. A missing resource gives a null stream whose read
     * throws, so the error is logged and an empty array is returned.
     */
    private static byte[] readAll(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ResourceReader.class.getResourceAsStream("/" + index);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("no resource " + index);
        }
        return out.toByteArray();
    }
}
