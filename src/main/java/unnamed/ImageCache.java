/*
 * Sets ResourceReader's store name from gameName, so gameName must be set before initialize runs,
 * and loads numbered images through ResourceReader.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Names the game's save store and hands image loading on to ResourceReader.
 */
public final class ImageCache {
    public static String gameName;

    /**
     * The 300-byte save data is kept in a record store named after the game.
     */
    public static void initialize() {
        ResourceReader.storeName = gameName;
    }

    public static Image loadImage(int index) {
        return ResourceReader.createImage(index);
    }
}
