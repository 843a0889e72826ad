/*
 * Holds the shared static state and helpers of a MIDP game: screen layout, sprite-sheet and text
 * drawing, MIDI playback, a bit-addressed 300-byte save buffer kept in a record store, and a
 * bit-packed resource decoder. initScreen must run first, because it allocates the image slots,
 * loads sprite sheet 0 and reads the save record. The decoder works as a session: loadDecoder
 * reads a header into params, codeTable and symbols, decodeRow then consumes symbols in order
 * through readCode's shared bit buffer, and releaseDecoder drops it all. decodeAll, decodeTable,
 * loadStrings and buildOffsets are built on that session, while getString, playMusic and drawText
 * read the results and the save data.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static, so every instance shares the screen, images, save data and decoder
 * session. initState, renderScene, renderOverlay, update, onKey and resetInput do nothing here,
 * and initState returns -1.
 */
public class BaseEngine  {

    /**
     * Written only by setState here, which also zeroes tick.
     */
    public static int currentState;
    /**
     * Zeroed by setState and resetCursor. drawIcons uses its low two bits as a 0..3 px bob offset.
     */
    public static int tick;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top-left corner of a 96x72 area centred on the screen, set in initScreen.
     */
    public static int originX;
    public static int originY;
    /**
     * Ten slots, allocated again on each initScreen call. drawIcon, drawIcons and drawSelectable
     * read slots 0 and 7 without a null check, so those must be loaded before drawing.
     */
    public static Image[] images;
    public static int cursor;
    /**
     * Holds at most one player: playMusic closes the old one before creating a new one, and
     * stopMusic sets this back to null.
     */
    public static Player midiPlayer = null;
    public static ResourceReader reader;
    /**
     * Six decoder header bytes: [0] fixed-width flag, [1] bit width of symbol widths, [2] mode,
     * [3] table entry count, [4] symbol count, [5] next symbol index, which is -1 when done.
     */
    public static byte[] params;
    /**
     * Four bytes per table entry, in the layout given in loadDecoder.
     */
    public static byte[] codeTable;
    /**
     * One width per symbol, i.e. how many rows of params[3] values the symbol decodes to.
     */
    public static byte[] symbols;
    public static int cameraX;
    /**
     * Filled by loadStrings, read by getString and released by unloadStrings. Lengths are kept as
     * bytes and read back masked with 255.
     */
    public byte[] stringLengths;
    public byte[] stringData;
    /**
     * Addressed in bits by readBits and writeBits. loadRecord may replace the array with the
     * stored record, so its length follows that record.
     */
    public static byte[] saveData;
    /**
     * These three are set together by setFlags and only read by drawIcons.
     */
    public static boolean animateIcons;
    public static boolean rightIconOn;
    public static boolean leftIconOn;
    /**
     * System face, plain style and small size, from the MIDP Font constants used in the static
     * block.
     */
    public static Font font;
    public static String[] musicPaths;
    public static int page;
    public static final String[] menuTexts={
        "帮助模式",
        "故事模式",
        "幸存模式",
        "计时赛",
        "我的成绩",
        "设定",
        "关于",
        "退出",
        "故事模式",
        "幸存模式",
        "计时赛",
        "是",
        "否",
        "难度",
        "速度",
        "声音",
        "1",
        "2",
        "3",
        "4",
        "1",
        "2",
        "3",
        "4",
        "开",
        "关",
        "帮助",};

    public static String[] menuItems={
        "返回游戏", "如何操作", "绝招", "电脑动作", "退出",  "站", "蹲", "跳",
        "是", "否",};

    public static final String[] battleTexts={
        "王", "石头", "忍者", "沙多", "舜", "忍者", "沙多", "中国", "俄国", "日本", "???", "韩国", "日本", "???", "选择选手", "选择对手", "战斗", "胜利", "第", "您赢了", "您输了", "平局", "平局", "超时",};

    public static final String[] statusTexts={
        "按5键开始", "祝贺!", "选择剩下的", "你是最强战士!", "", "继续",};

    /**
     * Must run before any drawing, decoding of image ids or save-data access, because it creates
     * the arrays those methods index.
     */
    public static void initScreen(int w, int h) {
        BaseEngine.screenWidth = w;
        BaseEngine.screenHeight = h;
        System.out.println("width=" + BaseEngine.screenWidth);
        System.out.println("height=" + BaseEngine.screenHeight);
        BaseEngine.images = new Image[10];
        // Centres a 96x72 area on the screen. Example: a 176-pixel width gives originX 40.
        BaseEngine.originX = BaseEngine.screenWidth - 96 >> 1;
        BaseEngine.originY = BaseEngine.screenHeight - 72 >> 1;
        // images and saveData must be allocated before loadImage and loadRecord use them.
        loadImage(0, 79);
        // A new zero-filled buffer, which is exactly what loadRecord stores on the first run.
        saveData = new byte[300];
        loadRecord();
    }

    public int initState() {
        return -1;
    }

    public void renderScene(Graphics g) {
    }

    public void renderOverlay(Graphics g) {
    }

    public void update() {
    }

    public void onKey(int key) {
    }

    public void resetInput() {
    }

    /**
     * tick restarts at 0 whenever the state or cursor is reset.
     */
    public static void setState(int nextState) {
        currentState = nextState;
        tick = 0;
    }

    /**
     * -1 lies below every array index, and tick restarts just as it does in setState.
     */
    public static void resetCursor() {
        BaseEngine.cursor = -1;
        tick = 0;
    }

    /**
     * Strings are released before the save data is written.
     */
    public void shutdown() {
        unloadStrings();
        saveRecord();
    }

    /**
     * Instance method only because getClass() supplies the resource loader. The sound setting is
     * read as a whole byte, so any other stored value keeps music off.
     */
    public final void playMusic(int music) {
        // sound setting is stored in byte 62 of the save data
        int value = readBits(62, 1);
        // Music plays only when the sound byte is exactly 1.
        if (value == 1) {
            try {
                // The previous player is stopped and closed first, so at most one player exists.
                stopMusic();
                try {
                    // Music ids start at 86. Example: 86 selects musicPaths[0].
                    InputStream is = getClass().getResourceAsStream(musicPaths[music - 86]);
                    midiPlayer = Manager.createPlayer(is, "audio/midi");
                    // Plays once, with no looping.
                    midiPlayer.setLoopCount(1);
                    midiPlayer.start();
                    return;
                } catch (Exception e) {
                    System.out.println("no sound");
                    return;
                }
            } catch (Exception e) {
                System.out.println("play music fail=" + musicPaths[music - 86]);
            }
        }
    }

    /**
     * stop and close are guarded separately, so close still runs when stop throws, and the
     * reference is cleared in every case.
     */
    public static void stopMusic() {
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (Exception e) {
            }
            try {
                midiPlayer.close();
            } catch (Exception e) {
            }
            midiPlayer = null;
        }
    }

    /**
     * The old image is dropped and collected before loading, so both are never held at once. If
     * loading a fixed PNG fails, the slot stays null.
     */
    public static void loadImage(int slot, int corner) {
        if (BaseEngine.images[slot] != null) {
            BaseEngine.images[slot] = null;
            System.gc();
        }
        // Ids 78 and 71 load fixed PNG files. Every other id goes to ResourceReader.createImage.
        if (corner == 78) {
            try {
                BaseEngine.images[slot] = Image.createImage("/r123.png");
                return;
            } catch (Exception e) {
                return;
            }
        } else if (corner == 71) {
            try {
                BaseEngine.images[slot] = Image.createImage("/Shado.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
        BaseEngine.images[slot] = ResourceReader.createImage(corner);
    }

    /**
     * Layout of sprite sheet image 0. Type 0 is 10x10 at y 0. Type 1 is 8x8 at y 10. Type 2 is 4x5
     * at y 18. Type 4 is 5x5 from x 96 at y 23. Any other type is 7x8 from x 88 at y 10.
     */
    public static void drawIcon(Graphics g, int type, int dx, int dy, int index) {
        int sx;
        int sy;
        int sw;
        int sh;
        switch (type) {
            case 0:
                sx = index * 10;
                sy = 0;
                sw = 10;
                sh = 10;
                break;

            case 1:
                sx = index << 3;
                sy = 10;
                sw = 8;
                sh = 8;
                break;

            case 2:
                sx = index << 2;
                sy = 18;
                sw = 4;
                sh = 5;
                // Type 2 wraps to a second row after 28 cells (112 px). Example: index 30 maps to
                // sx 8, sy 23.
                if (index >= 28) {
                    sy += 5;
                    sx -= 112;
                }
                break;

            case 4:
                sx = 96 + index * 5;
                sy = 23;
                sw = 5;
                sh = 5;
                break;

            default:
                sx = 88 + index * 7;
                sy = 10;
                sw = 7;
                sh = 8;
                break;
        }
        // Every icon type reads from images[0], which initScreen loads with id 79.
        drawImageClipped(g, BaseEngine.images[0], dx, dy, sx, sy, sw, sh, 0);
    }

    /**
     * Bit 0 draws a highlight box and is cleared, so the remaining bits act as the flip flag.
     * Example: 3 draws a highlighted, mirrored cell.
     */
    public static void drawSelectable(Graphics g, int x, int y, int index, int flags) {
        if ((flags & 1) == 1) {
            flags--;
            // A filled box 3 px outside the 19x20 cell. fillRectColor resets the colour to black,
            // so the outline drawn next is black.
            fillRectColor(g, -3 + x, -3 + y, 25, 26, -1);
            g.drawRect(-2 + x, -2 + y, 22, 23);
        }
        // Cells in images[7] sit side by side, 19 px apart. Example: index 2 reads from sx 38.
        drawImageClipped(g, BaseEngine.images[7], x, y, index * 19, 0, 19, 20, flags);
    }

    /**
     * Mode 0 pads on the right, mode 1 centres, and any other mode pads on the left. Text longer
     * than width is never cut.
     */
    private static String padString(String str, int width, char pad, int mode) {
        int len = str.length();
        StringBuffer sb = new StringBuffer(width);
        int startPad = 0;
        if (mode != 0) {
            int padNeeded = width - len;
            if (mode == 1) {
                padNeeded >>= 1;
            }
            for (startPad = 0; startPad < padNeeded; startPad++) {
                sb.append(pad);
            }
        }
        sb.append(str);
        for (int i = startPad + len; i < width; i++) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /**
     * Example: formatNumber(7, 3) gives "007".
     */
    public static String formatNumber(int value, int width) {
        // Mode 2 pads on the left, so a sign stays inside the zeros: formatNumber(-7, 4) gives
        // "00-7".
        return padString(String.valueOf(value), width, '0', 2);
    }

    /**
     * Centres text across the screen on a two-layer box 20 px tall, then draws it in font mode 3
     * with no alignment flags, 2 px above y.
     */
    public static void drawLabel(Graphics g, String text, int y) {
        int w = font.stringWidth(text);
        int px = screenWidth - w >> 1;
        fillRectColor(g, px - 3, y - 3, w + 6, 20, -65536);
        fillRectColor(g, px - 2, y - 2, w + 4, 18, -1);
        drawText(g, px, y - 2, -1, text, 3, 0);
    }

    /**
     * Modes 0 and 3 draw with a Font, while modes 1 and 2 draw digit sprites. Flag 1 centres, flag
     * 2 right-aligns after centring, and flag 4 fills a background bar. Each line must be at most
     * 64 chars, the size of chars2.
     */
    public static void drawText(Graphics g, int x, int y, int maxX, String text, int mode, int flags) {
        int i;
        if (y > BaseEngine.screenHeight) {
            return;
        }
        // -1 means the full screen width, so centring and right alignment then use the whole
        // screen.
        if (maxX == -1) {
            maxX = BaseEngine.screenWidth;
        }
        char[] chars = text.toCharArray();
        int length = text.length();
        int baseY = 1;
        int glyphWidth;
        switch (mode) {
            case 1:
                glyphWidth = 4;
                break;
            case 2:
                glyphWidth = 8;
                break;
            case 3:
                glyphWidth = 5;
                baseY = 0;
                break;
            default:
                glyphWidth = 5;
                baseY = 0;
                break;
        }
        char[] chars2 = new char[64];
        int lineLen = 0;
        boolean lineBreak = false;
        int outX = x;
        int outY = y;
        int lineStart = 0;
        // The bar runs from x-1 to maxX and is 18 px tall. Its colour is left as the current
        // colour for the text.
        if ((flags & 4) == 4) {
            fillRectColor(g, x - 1, y - baseY, maxX - x, 18, -7039827);
            g.setColor(-1);
        }
        for (i = 0; i < length; i++) {
            char ch = chars[i];
            if (ch == 5) {
                ch = (char) 233;
            }
            if (ch == '\n') {
                lineBreak = true;
            } else {
                chars2[lineLen++] = ch;
                // The last character ends a line even without '\n'. A trailing '\n' therefore adds
                // no empty line, and empty text draws nothing.
                if (i == length - 1) {
                    lineBreak = true;
                }
            }
            if (!lineBreak) continue;
            // lines above the top edge are skipped but still advance the position
            if ((outY + 18) > 0) {
                if ((flags & 1) == 1) {
                    if (mode == 0) {
                        // Font modes centre by the measured width. Example: x 0, maxX 176 and a
                        // 100-px line give outX 38.
                        outX = x + (maxX - x - font.charsWidth(chars2, 0, lineLen) >> 1);
                        System.out.println("displayx is: " + outX);
                    } else if (mode == 3) {
                        outX = x + (maxX - x - font.charsWidth(chars2, 0, lineLen) >> 1);
                    } else {
                        // Sprite modes count glyphWidth+1 px per character. Example: mode 1, five
                        // characters, x 0, maxX 176: (176-25)>>1 = 75, plus 1 gives 76.
                        outX = x + 1 + (maxX - x - lineLen * (glyphWidth + 1) >> 1);
                    }
                }
                if ((flags & 2) == 2) {
                    // Overrides any centred x. It always uses the fixed glyph width, even in font
                    // modes. Example: mode 2, three characters, maxX 176: 176-1-27 = 148.
                    outX = maxX - 1 - lineLen * (glyphWidth + 1);
                }
                // A line that would start left of the screen is pinned to x 2.
                if (outX < 0) {
                    outX = 2;
                }
                // With no alignment flags, outX stays at x for every line.
                drawChars(g, outX, outY, chars2, lineLen, mode);
            }
            lineStart = i + 1;
            lineLen = 0;
            lineBreak = false;
            // Lines are 20 px apart, and drawing stops once a line starts below the screen.
            if ((outY += 20) > BaseEngine.screenHeight) return;
        }
        // Reached only when all lines fit above the bottom edge. The early return leaves the
        // colour as set, for instance white after flag 4.
        g.setColor(0);
    }

    /**
     * Sprite mode 2 uses 8-px icons (type 1), and other modes use 4-px icons (type 2). Characters
     * are mapped by subtracting '0'. A space advances by the spacing only, with no 1-px gap.
     */
    private static void drawChars(Graphics g, int x, int y, char[] chars, int count, int mode) {
        switch (mode) {
            case 0:
            case 3:
                g.setFont(font);
                // Anchor 0 is treated by MIDP as top-left.
                g.drawChars(chars, 0, count, x, y, 0);
                return;
        }
        int cx = x;
        int cy = y;
        int spacing;
        int cursorX;
        switch (mode) {
            case 2:
                spacing = 8;
                cursorX = 1;
                break;
            default:
                spacing = 4;
                cursorX = 2;
                break;
        }
        // digits are drawn as icons from the sprite sheet
        for (int i = 0; i < count; i++) {
            int ch = chars[i];
            if (ch == 32) {
                cx += spacing;
                continue;
            }
            // A digit maps to its own cell index. Example: mode 2 "12" draws type 1 cells at sx 8
            // and 16, 9 px apart. Characters below '0' give negative indices.
            ch -= 48;
            drawIcon(g, cursorX, cx, cy, ch);
            cx += spacing + 1;
        }
    }

    /**
     * Header layout: a 1-bit fixed-width flag, a 3-bit symbol width minus one, a 3-bit mode, then
     * an 8-bit entry count. Each entry is 3 bits of width minus one and 3 flag bits, followed by
     * an optional default value (flag 2) and an optional offset (flag 4).
     */
    public static void loadDecoder(int archiveIndex) {
        params = new byte[6];
        // beginDecode empties the bit buffer, so header bits come from fresh bytes of the stream.
        beginDecode(archiveIndex);
        int codeWidth = readCode(1);
        int width = 1 + readCode(3);
        int modeFlags = readCode(3);
        params[0] = (byte) codeWidth;
        params[1] = (byte) width;
        params[2] = (byte) modeFlags;
        int entries = readCode(8);
        params[3] = (byte) entries;
        // One 4-byte slot per entry. The entry count is also the number of values per row in
        // decodeRow.
        int tableSize = entries << 2;
        // Each table entry is 4 bytes: [value bits, default value, offset, flags]. Unset default
        // and offset stay 0 because new arrays are zero-filled.
        codeTable = new byte[tableSize];
        for (int i = 0; i < tableSize; i += 4) {
            int bits = 1 + readCode(3);
            codeTable[i] = (byte) bits;
            int flags = readCode(3);
            codeTable[i + 3] = (byte) flags;
            if ((flags & 2) == 2) {
                bits = 1 + readCode(3);
                // Defaults and offsets are always read as signed. Example: 3 bits holding 6 give
                // -2.
                codeTable[i + 1] = (byte) readSigned(bits, 1);
            }
            if ((flags & 4) == 4) {
                bits = 1 + readCode(3);
                codeTable[i + 2] = (byte) readSigned(bits, 1);
            }
        }
        int symbolCount = readCode(8);
        params[4] = (byte) symbolCount;
        symbols = new byte[symbolCount];
        if (codeWidth == 1) {
            // One width read once and shared by all symbols. Example: param width 3 and code 4
            // make every symbol 5 rows wide.
            int fixedWidth = 1 + readCode(width);
            for (int i = 0; i < symbolCount; i++) {
                symbols[i] = (byte) fixedWidth;
            }
        } else {
            for (int i = 0; i < symbolCount; i++) {
                symbols[i] = (byte) (1 + readCode(width));
            }
        }
        // params[5] is the index of the next symbol to decode. decodeRow sets it to -1 after the
        // last symbol.
        params[5] = (byte) 0;
    }

    /**
     * Index 4 is the symbol count. Index 10 is the total decoded size: the sum of the symbol
     * widths times params[3]. Example: widths {2,3} with 4 entries gives 20. Any other index reads
     * params directly, so it must be 0..5.
     */
    public static int getHeaderValue(int index) {
        int symbolCount = params[4] & 255;
        int sum = 0;
        switch (index) {
            case 4:
                return symbolCount;
            case 10:
                for (int i = 0; i < symbolCount; i++) {
                    sum += symbols[i] & 255;
                }
                return sum *= params[3];
        }
        return params[index];
    }

    /**
     * After this, decodeRow and getHeaderValue fail until loadDecoder runs again, because the
     * arrays are null.
     */
    public static void releaseDecoder() {
        BaseEngine.symbols = null;
        codeTable = null;
        params = null;
        endDecode();
    }

    /**
     * Decodes the next symbol in stream order, so symbols can only be visited sequentially. Mode 0
     * writes width*height bytes. Mode 2 writes width rows of one repeat byte plus height-1 pixels,
     * which is also width*height bytes. Any other mode writes nothing but still advances and
     * reports width*height.
     */
    public static int decodeRow(byte[] out, int writePos) {
        int symbolIndex;
        // The -1 end marker is stored as a byte, so masking with 255 turns it into 255.
        if ((symbolIndex = params[5] & 255) == 255) {
            return -1;
        }
        int height = params[3];
        int mode = params[2];
        int width = symbols[symbolIndex] & 255;
        switch (mode) {
            case 0:
                fillPixels(width, out, writePos, height);
                break;
            case 2:
                decodeRepeat(width, out, writePos, height - 1);
                break;
        }
        // Example: with three symbols, the third call stores -1, so the fourth call returns -1
        // without reading bits.
        if (++symbolIndex == (params[4] & 255)) {
            symbolIndex = -1;
        }
        params[5] = (byte) symbolIndex;
        return width * height;
    }

    /**
     * Each of the width rows reads height values, and column col always uses table entry col. The
     * returned end position is ignored by decodeRow.
     */
    private static int fillPixels(int width, byte[] out, int writePos, int height) {
        int pos = writePos;
        for (int row = 0; row < width; row++) {
            for (int col = 0; col < height; col++) {
                int pixel = decodePixel(col);
                out[pos++] = (byte) pixel;
            }
        }
        return pos;
    }

    /**
     * When flag 2 is set, a leading 0 bit selects the stored default value. Otherwise a value is
     * read, treated as signed if flag 1 is set, and the entry's offset is added.
     */
    private static int decodePixel(int index) {
        byte[] table = codeTable;
        int base = index << 2;
        if (((table[base + 3]) & 2) == 2) {
            int raw = readCode(1);
            if (raw == 0) {
                // The default is returned as stored: no value bits are read and no offset is
                // added.
                return table[base + 1];
            }
        }
        int bits = table[base];
        int signed = readSigned(bits, table[base + 3] & 1);
        // Example: 4 bits, sign flag on, offset 10, raw 12: maxPos is 8, so 12 becomes -4, and
        // -4+10 gives 6.
        int value = signed + table[base + 2];
        return value;
    }

    /**
     * With signFlag 1, values above half the range wrap to negative. Example for nbits 3: maxPos
     * is 4, so 5 becomes -3 while 4 stays 4, giving a range of -3..4.
     */
    private static int readSigned(int nbits, int signFlag) {
        int u = readCode(nbits);
        if (signFlag == 1) {
            int maxPos = (1 << nbits) >> 1;
            if (u > maxPos) {
                u -= 1 << nbits;
            }
        }
        return u;
    }

    /**
     * The repeat count's bit width comes from table entry 0, and the pixels use entries 1..height.
     * That is why decodeRow passes height-1.
     */
    private static int decodeRepeat(int width, byte[] out, int writePos, int height) {
        int pos = writePos;
        // One scratch row is reused for every row. It is filled first, because the repeat byte
        // must be written before the pixels that follow it.
        byte[] dst = new byte[height];
        for (int row = 0; row < width; row++) {
            // The repeat is stored as 1 plus the read value, so it is never 0 before the byte
            // cast.
            int repeat = 1 + readCode(codeTable[0]);
            for (int col = 0; col < height; col++) {
                int pixel = decodePixel(col + 1);
                dst[col] = (byte) pixel;
            }
            out[pos++] = (byte) repeat;
            for (int col = 0; col < height; col++) {
                out[pos++] = dst[col];
            }
        }
        return pos;
    }

    /**
     * offsets holds one (start, length) byte pair per symbol, keeping only the low 8 bits of each.
     * Because decodeRow consumes symbols in order, rowIndex must be called as 0, 1, 2, ... on a
     * freshly loaded decoder. Returns true once no symbols remain.
     */
    public static boolean buildOffsets(int rowIndex, byte[] offsets, byte[] tempBuffer, int rowSize) {
        int target = rowIndex * rowSize;
        // Stops once the first slot of this batch is past the symbol count. A short last batch
        // ends when decodeRow returns -1.
        if (target >= getHeaderValue(4)) {
            return true;
        }
        int pos = 0;
        // Continues from the end of the previous symbol: its start plus its length.
        if (target > 0) {
            int idx = (target - 1) << 1;
            // Example: the previous symbol started at 20 with length 15, so this batch starts at
            // 35.
            pos = (offsets[idx] & 255) + (offsets[idx + 1] & 255);
        }
        for (int i = 0; i < rowSize; i++) {
            int consumed;
            if ((consumed = decodeRow(tempBuffer, pos)) == -1) {
                return true;
            }
            int outIdx = (target + i) << 1;
            offsets[outIdx] = (byte) pos;
            offsets[outIdx + 1] = (byte) consumed;
            pos += consumed;
        }
        return false;
    }

    /**
     * Skips the first rows symbols, then returns symbol number rows alone. Each skipped symbol
     * must decode to at most 255 bytes, and rows must be below the symbol count.
     */
    public static byte[] decodeTable(int archiveIndex, int rows) {
        loadDecoder(archiveIndex);
        byte[] scratch = new byte[255];
        for (int i = 0; i < rows; i++) {
            decodeRow(scratch, 0);
        }
        byte[] rowBuffer;
        // The buffer is sized to that symbol's width times params[3], which is the count decodeRow
        // writes for it.
        decodeRow(rowBuffer = new byte[(symbols[rows] & 255) * params[3]], 0);
        releaseDecoder();
        return rowBuffer;
    }

    /**
     * Decodes every symbol back to back into one array. Example: widths {2,3} with 4 entries write
     * 8 bytes at 0 and then 12 bytes at 8.
     */
    public static byte[] decodeAll(int archiveIndex) {
        loadDecoder(archiveIndex);
        int total = getHeaderValue(4);
        // getHeaderValue(10) equals the sum of decodeRow's returns, so the array fits exactly.
        byte[] output = new byte[getHeaderValue(10)];
        int pos = 0;
        for (int row = 0; row < total; row++) {
            pos += decodeRow(output, pos);
        }
        releaseDecoder();
        return output;
    }

    /**
     * Each symbol becomes one string, and its length is the byte count decodeRow returns.
     */
    public final void loadStrings(int archiveIndex) {
        loadDecoder(archiveIndex);
        int rows = getHeaderValue(4);
        int totalBytes = getHeaderValue(10);
        stringLengths = new byte[rows];
        stringData = new byte[totalBytes];
        int pos = 0;
        for (int row = 0; row < rows; row++) {
            // Each return value is both the string length and the step to the next write position.
            int len = decodeRow(stringData, pos);
            stringLengths[row] = (byte) len;
            pos += len;
        }
        releaseDecoder();
    }

    public final void unloadStrings() {
        stringLengths = null;
        stringData = null;
    }

    /**
     * Index 127 returns fixed text without touching the tables. Each stored byte maps directly to
     * a char 0..255. The entry must not be empty, because charAt(0) is read.
     */
    public final String getString(int index) {
        if (index == 127) {
            return "增加绝招";
        }
        int offset = 0;
        // Offsets are not cached: each call adds up all earlier lengths. Example: lengths {3,5,2}
        // and index 2 give offset 8 and length 2.
        for (int i = 0; i < index; i++) {
            offset += stringLengths[i] & 255;
        }
        int length = stringLengths[index] & 255;
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int ch = stringData[offset + i] & 255;
            sb.append((char) ch);
        }
        // A leading ':' is shown as '2'.
        if (sb.charAt(0) == ':') {
            sb.setCharAt(0, '2');
        }
        return sb.toString();
    }

    /**
     * Writes GameCanvas.frameDelay directly, with no range check.
     */
    public static void setFrameDelay(int delay) {
        GameCanvas.frameDelay = delay;
    }

    /**
     * On the first run, the zero-filled 300-byte buffer is stored as record 1. Later runs replace
     * saveData with the stored record. On a store error, saveData keeps its zero contents.
     */
    private static void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore(ResourceReader.storeName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                // Record 1 is taken as the whole save, whatever its length.
                saveData = rs.getRecord(1);
            }
            rs.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Record 1 is created if missing and overwritten otherwise. Store errors are ignored.
     */
    private static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore(ResourceReader.storeName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Works in whole bytes, big-endian. Example: readBits(62, 1) reads bits 496..503 as 0..255,
     * and readBits(10, 2) gives saveData[10]*256 + saveData[11], both unsigned.
     */
    public static int readBits(int bytePos, int byteLen) {
        return readBitsAt(bytePos << 3, byteLen << 3);
    }

    /**
     * Example: writeBits(62, 1, 1) stores 1 in byte 62, which turns music on in playMusic.
     */
    public static void writeBits(int bytePos, int byteLen, int value) {
        writeBitsAt(bytePos << 3, byteLen << 3, value);
    }

    // reads bitLen bits from the save data, most significant bit first
    private static int readBitsAt(int bitPos, int bitLen) {
        int result = 0;
        int pos = bitPos;
        for (int i = 1; i <= bitLen; i++) {
            int byteIndex = pos >> 3;
            int bitIndex = pos - (byteIndex << 3);
            // The shift sign-extends negative bytes, but the &1 keeps only the wanted bit.
            int bit = (saveData[byteIndex] >> 7 - bitIndex) & 1;
            result += bit << bitLen - i;
            pos++;
        }
        return result;
    }

    /**
     * Only the low bitLen bits of value are written, most significant first. Other bits in the
     * touched bytes are kept.
     */
    private static void writeBitsAt(int bitPos, int bitLen, int value) {
        int byteIndex = 0;
        int bitIndex = 0;
        int pos = bitPos;
        for (int i = 1; i <= bitLen; i++) {
            byteIndex = pos >> 3;
            bitIndex = pos - (byteIndex << 3);
            // Bit 0 of a byte is its top bit. Example: bitIndex 0 gives mask -128, the 0x80
            // pattern.
            byte mask = (byte) (1 << 7 - bitIndex);
            if ((value & 1 << bitLen - i) > 0) {
                saveData[byteIndex] = (byte) (saveData[byteIndex] | mask);
            } else {
                // XOR with 255 flips the low eight bits of the promoted mask, so the AND clears
                // only the target bit.
                saveData[byteIndex] = (byte) (saveData[byteIndex] & (mask ^ 255));
            }
            pos++;
        }
    }

    /**
     * Resets the bit buffer so leftover bits from an earlier archive are not mixed into this one.
     */
    private static void beginDecode(int archiveIndex) {
        reader = ResourceReader.open(archiveIndex);
        reader.reset();
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Also clears the bit state, so a later readCode without beginDecode starts from fresh bytes.
     */
    private static void endDecode() {
        reader = null;
        bitBuffer = 0;
        bitCount = 0;
    }

    // reads nbits from the resource stream, most significant bit first
    private static int readCode(int nbits) {
        // Bits are kept in an int buffer and topped up one byte at a time until at least nbits are
        // there. Already consumed high bits stay in the buffer and are removed by the mask.
        // Example: with 3 bits left and nbits 5, one byte is added (11 bits), the value is shifted
        // right by 6 and masked with 0x1F.
        while (bitCount - nbits < 0) {
            bitBuffer <<= 8;
            bitBuffer += ResourceReader.readByte() & 255;
            bitCount += 8;
        }
        // The value sits just above the bitCount unread low bits, so shifting by bitCount-nbits
        // brings it to the bottom.
        int shifted = bitBuffer >> bitCount - nbits;
        int mask = (1 << nbits) - 1;
        int value = shifted & mask;
        bitCount -= nbits;
        return value;
    }

    /**
     * Shared bit-reader state: bitBuffer holds bytes read so far, and bitCount is how many of its
     * low bits are still unread.
     */
    public static int bitBuffer;
    public static int bitCount;

    static {
        font = Font.getFont(0, 0, 8);
        // playMusic picks from this list using the music id minus 86.
        musicPaths = new String[]{"/CHEATCODE.mid", "/ENDGAME.mid", "/INTRO.mid", "/PLAYERLOSE.mid", "/PLAYERWIN.mid",
            "/ROUNDSTART.mid",};
        BaseEngine.page = 0;
    }

    /**
     * Draws a white rounded panel with a yellow one inset 2 px, then outlines both in black and
     * leaves the colour black.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRoundRect(x, y, w - 1, h, 8, 6);
        g.setColor(0xffde00);
        g.fillRoundRect(x + 2, y + 2, w - 5, h - 4, 8, 6);
        g.setColor(0x000000);
        g.drawRoundRect(x, y, w - 1, h, 8, 6);
        g.drawRoundRect(x + 2, y + 2, w - 5, h - 4, 8, 6);
    }

    /**
     * Resets the colour to black, because callers such as drawSelectable draw outlines right
     * after.
     */
    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
    }

    /**
     * Seeded once when the class loads, so runs started at different times give different
     * sequences.
     */
    private static final Random rnd = new Random(System.currentTimeMillis());

    /**
     * One generator, seeded with the time at start, gives each call the next value.
     */
    public static int nextRandom() {
        return rnd.nextInt();
    }

    /**
     * As with Math.abs, Integer.MIN_VALUE stays negative.
     */
    public static int absValue(int value) {
        return Math.abs(value);
    }

    /**
     * The height is trimmed to the current clip's bottom edge. The caller's clip is restored
     * afterwards.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int flip) {
        // setClip replaces the clip rather than intersecting it, which is why the caller's
        // rectangle is saved first and restored at the end.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // Only the bottom edge is trimmed. Example: clip bottom 100, y 95, h 10 give h 5.
        if (y + h > savedClipY + savedClipH) {
            h = savedClipY + savedClipH - y;
        }
        if (flip != 0) {
            // mirrored: draw one pixel column at a time from right to left
            int targetX = x + (w - 1);
            int srcX = sx;
            for (int i = 0; i < w; i++) {
                // Each 1-px clip shows source column srcX at targetX, which mirrors the cell
                // horizontally.
                g.setClip(targetX, y, 1, h);
                // Example: x 10, w 3, sx 5: the first pass clips to column 12 and places the image
                // at 7, so source column 5 appears at 12. The next pass shows column 6 at 11.
                g.drawImage(img, targetX - srcX, y - sy, 0);
                targetX--;
                srcX++;
            }
        } else {
            g.setClip(x, y, w, h);
            // Anchor 20 is top-left in MIDP, so source (sx, sy) lands at (x, y).
            g.drawImage(img, x - sx, y - sy, 20);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Bit 1 turns on the right icon, bit 2 the left icon, and bit 4 the animation. Example: 5
     * shows the right icon, animated.
     */
    public static void setFlags(int flags) {
        animateIcons = (flags & 4) == 4;
        rightIconOn = (flags & 1) == 1;
        leftIconOn = (flags & 2) == 2;
    }

    public static void drawIcons(Graphics g) {
        int y = screenHeight - 10;
        if (animateIcons) {
            // Moves the icons up by 0..3 px as tick advances.
            y -= tick & 3;
        }
        if (rightIconOn) {
            // The right icon uses a fixed x of 164, whatever the screen width. Both icons are 7x4
            // cells from the top row of sheet 0.
            drawImageClipped(g, images[0], 164, y, 87, 0, 7, 4, 0);
        }
        if (leftIconOn) {
            drawImageClipped(g, images[0], 6, y, 80, 0, 7, 4, 0);
        }
    }

    /**
     * Returns null for null text. A line ends at the last word boundary before maxWidth is
     * exceeded, and spaces never trigger a break. A word wider than maxWidth is cut at the
     * overflowing character.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        String[] lines = null;
        if (text != null) {
            Vector pieces = new Vector();
            int pos = 0;
            while (pos < text.length()) {
                int lineWidth = 0;
                int lineEnd = 0;
                int nextPos = 0;
                boolean afterSpace = false;
                int scan = pos;
                while (scan < text.length()) {
                    char ch = text.charAt(scan);
                    // A newline ends the line, and the next line starts after it. If the newline
                    // follows spaces, lineEnd keeps its earlier value.
                    if (ch == '\n') {
                        if (!afterSpace) {
                            lineEnd = scan;
                        }
                        nextPos = scan + 1;
                        break;
                    }
                    if (ch == ' ') {
                        afterSpace = true;
                        lineEnd = scan;
                        nextPos = scan;
                    } else {
                        if (afterSpace) {
                            // The first character after a space run marks a break point before
                            // this word, so a line keeps its trailing spaces. Example: with 1-px
                            // characters and maxWidth 3, "ab cd" gives "ab " and "cd".
                            lineEnd = scan;
                            nextPos = scan;
                        }
                        afterSpace = false;
                    }
                    lineWidth += font.charWidth(ch);
                    // Spaces never end a line, even when they push the width past maxWidth.
                    if (lineWidth <= maxWidth || ch == ' ') {
                        scan++;
                        continue;
                    }
                    if (lineEnd == 0) {
                        lineEnd = scan;
                    }
                    if (nextPos == 0) {
                        nextPos = scan;
                    }
                    break;
                }
                // The scan reached the end, so the rest of the text fits and becomes the last
                // line.
                if (scan == text.length()) {
                    lineEnd = scan;
                    nextPos = scan;
                }
                pieces.addElement(text.substring(pos, lineEnd));
                pos = nextPos;
            }
            lines = new String[pieces.size()];
            for (int i = 0; i < pieces.size(); i++) {
                lines[i] = (String) pieces.elementAt(i);
            }
            return lines;
        }
        return lines;
    }

    /**
     * text must not be null. Lines break at '\n', then at the last space that fits within the
     * screen width minus 4. If there is no usable space, the line is filled character by
     * character.
     */
    public static String[] wrapByWidth(String text) {
        String[] lines = null;
        Font def = Font.getDefaultFont();
        int maxW = screenWidth - 4;
        int pos = 0;
        while (pos < text.length()) {
            // 10 is '\n'. Without one, the segment runs to the last character.
            int end = text.indexOf(10, pos);
            if (end < 0) {
                end = text.length() - 1;
            }
            int idx;
            // The measured segment includes the '\n' itself.
            if (def.stringWidth(text.substring(pos, end + 1)) > maxW) {
                idx = pos;
                // idx jumps from space to space while the text up to idx still fits.
                while (def.stringWidth(text.substring(pos, idx + 1)) <= maxW) {
                    if ((idx = text.indexOf(32, idx + 1)) < 0) {
                        break;
                    }
                }
                if (idx < 0) {
                    idx = text.lastIndexOf(32);
                } else {
                    // Steps back to the space before the one that overflowed, the last one that
                    // fitted.
                    idx = text.lastIndexOf(32, idx - 1);
                }
                if (idx <= pos) {
                    idx = pos + 1;
                    // Character fill: idx grows while the text through idx+1 stays under maxW.
                    while (def.stringWidth(text.substring(pos, idx + 2)) < maxW) {
                        idx++;
                    }
                }
            } else {
                idx = end;
            }
            // The array grows by one slot per line, with the earlier lines copied over.
            if (lines != null) {
                String[] prev = lines;
                lines = new String[prev.length + 1];
                for (int i = 0; i < prev.length; i++) {
                    lines[i] = prev[i];
                }
            } else {
                lines = new String[1];
            }
            // A line ending at '\n' leaves it out. Other lines include the break space, which trim
            // then removes.
            if (text.charAt(idx) == '\n') {
                lines[lines.length - 1] = text.substring(pos, idx);
            } else {
                lines[lines.length - 1] = text.substring(pos, idx + 1);
            }
            // Carriage returns become spaces, and surrounding spaces are trimmed.
            lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();
            // The next line starts after the break character, so that character is never copied.
            pos = idx + 1;
        }
        return lines;
    }
}
