/*
 * Runs a keyboard menu whose lists come from decoded tables. handleKey moves the selection within
 * entries[list], opens sub-lists, steps settings kept in save bytes, and returns codes to the
 * screen that owns the menu; render draws the same current list. list and selected are the only
 * navigation state, so setSelection, close and back all work by rewriting them. The constructor
 * loads values and lists once, while reset reloads entries and so undoes activate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of lists read from three packed tables, each with one record per list. The entries table
 * has a row per entry: text, kind and target. The values table has a row per entry: the first
 * value text and the number of values of a setting. The lists table has one row: the parent list
 * (-1 at the top), the parent's entry that opens this list, and 1 when entries show their number.
 * Kinds: 0 opens list target, 1 sets BaseEngine.cursor to target, 2 makes handleKey return
 * target, 3 steps the value 1..count kept in save byte target, 4 goes back.
 */
public final class Menu extends BaseEngine {
    /**
     * Set only by a kind 1 entry: the entry's own index in the top list, or in a sub-list the
     * parent entry that opened it.
     */
    public int result;
    public int x;
    public int y;
    public int entriesTable;
    /**
     * One record per list, 3 bytes per entry; activate rewrites it in place, which is why reset
     * reloads it.
     */
    public byte[][] entries;
    public byte[][] values;
    public byte[][] lists;
    /**
     * Index of the list on show; 0 is the top list.
     */
    public int list;
    public int selected;

    public Menu(int x, int y, int entriesTable, int valuesTable, int listsTable) {
        this.x = x;
        this.y = y;
        this.entriesTable = entriesTable;
        values = loadLists(valuesTable);
        lists = loadLists(listsTable);
        reset();
    }

    /**
     * Decodes each record of a table into its own array, sized as the record's symbol count
     * (masked to 0..255) times params[3]; the decoder must stay loaded until the loop ends.
     */
    private static byte[][] loadLists(int table) {
        loadDecoder(table);
        byte[][] records = new byte[getHeaderValue(4)][];
        for (int i = 0; i < records.length; i++) {
            records[i] = new byte[(symbols[i] & 255) * params[3]];
            decodeRow(records[i], 0);
        }
        releaseDecoder();
        return records;
    }

    /**
     * Reloads the entries, which undoes activate, and opens the first entry of the top list.
     */
    public void reset() {
        entries = loadLists(entriesTable);
        setSelection(0, true);
    }

    /**
     * The entry that opens the moves list (code 0) becomes the offer to buy them (code 100).
     */
    public void activate() {
        byte[] top = entries[0];
        for (int i = 0; i < top.length; i += 3) {
            if (top[i + 1] == 2 && top[i + 2] == 0) {
                menuItems[top[i]] = getString(127);
                top[i + 2] = 100;
            }
        }
    }

    /**
     * With top false only the entry changes, inside whichever list is open.
     */
    public void setSelection(int entry, boolean top) {
        if (top) {
            list = 0;
        }
        selected = entry;
    }

    /**
     * Leaves any open sub-list; the menu stays usable.
     */
    public void close() {
        list = 0;
    }

    /**
     * Returns -1 when nothing is chosen (no key, a move, a setting stepped, a screen set), -3 when a
     * sub-list opened, -2 when back leaves the top list, else the chosen entry's code.
     */
    public int handleKey(int key) {
        byte[] rows = entries[list];
        // Each entry is 3 bytes, so a 15-byte list has 5 entries.
        int count = rows.length / 3;
        // Read before the switch, so kind and target describe the entry that was selected when the
        // key arrived.
        int kind = rows[selected * 3 + 1];
        int target = rows[selected * 3 + 2];
        switch (key) {
            // Codes 50, 56, 52, 54 and 53 are the key codes of digits 2, 8, 4, 6 and 5, and act
            // like up, down, left, right and fire.
            case 1:
            case 50:
                // Adding count keeps the dividend non-negative: with 5 entries, up from 0 gives
                // (0+5-1)%5 = 4, the last entry.
                selected = (selected + count - 1) % count;
                break;
            case 6:
            case 56:
                selected = (selected + 1) % count;
                break;
            case 2:
            case 52:
                // Left and right only step settings; on any other kind they do nothing.
                if (kind == 3) {
                    step(target, -1);
                }
                break;
            case 5:
            case 54:
                if (kind == 3) {
                    step(target, 1);
                }
                break;
            case 4:
            case 8:
            case 53:
                switch (kind) {
                    case 0:
                        // A sub-list always opens on its first entry.
                        list = target;
                        selected = 0;
                        return -3;
                    case 1:
                        result = lists[list][0] == -1 ? selected : lists[list][1];
                        cursor = target;
                        break;
                    case 2:
                        return target;
                    case 3:
                        step(target, 1);
                        break;
                    case 4:
                        return back();
                }
                break;
            case 3:
                // Key code 3 goes back whatever kind the selected entry has.
                return back();
        }
        return -1;
    }

    private int back() {
        if (lists[list][0] == -1) {
            return -2;
        }
        // Selecting the entry that opened this list makes the parent reopen where it was left.
        selected = lists[list][1];
        list = lists[list][0];
        return -1;
    }

    private void step(int saveByte, int direction) {
        // The count comes from the values table of the same list and the selected entry, so a step
        // only applies while that entry is selected.
        int count = values[list][selected * 2 + 1];
        // Values run 1..count: shift to 0-based, add count before the direction to stay positive,
        // then shift back. With count 4, 1 stepped down gives (0+4-1)%4+1 = 4, and 4 stepped up
        // gives (3+4+1)%4+1 = 1.
        writeBits(saveByte, 1, (readBits(saveByte, 1) - 1 + count + direction) % count + 1);
    }

    /**
     * The main menu shows menuTexts, the menus in a fight menuItems.
     */
    public void render(Graphics g, boolean main) {
        String[] texts = main ? menuTexts : menuItems;
        byte[] rows = entries[list];
        int count = rows.length / 3;
        // x is the margin on both sides.
        int width = screenWidth - (x << 1);
        int line = font.getHeight() + 2;
        // The extra 6 pixels leave 3 above and 3 below the rows.
        drawPanel(g, x, y, width, count * line + 6);
        for (int i = 0; i < count; i++) {
            String text = texts[rows[i * 3]];
            if (lists[list][2] == 1) {
                text = text + (i + 1);
            }
            if (rows[i * 3 + 1] == 3) {
                // The value text index is the entry's first value text plus the stored value minus
                // 1, so value 1 shows the first text.
                text = text + " " + texts[values[list][i * 2] + readBits(rows[i * 3 + 2], 1) - 1];
            }
            int top = y + 3 + i * line;
            if (i == selected) {
                fillRectColor(g, x + 3, top, width - 7, line, -7039827);
            }
            drawText(g, x, top + 1, x + width, text, 3, 1);
        }
    }
}
