import javax.microedition.lcdui.Graphics;

/**
 * A vertical menu: an optional title line above items centred one per line. The selected item
 * is drawn on a brighter bar.
 */
public final class MenuList {
    /** Room left and right of the widest line, for the arrows beside the selected item. */
    private static final int MARGIN_X = 12;
    private static final int MARGIN_Y = 2;
    /** Space between the text and the edge of its bar. */
    private static final int PAD = 2;

    public int width;
    public int height;
    public int selected;
    private String title;
    private String[] items;
    private Font font;
    private int lineHeight;
    private int itemsTop;

    public MenuList(String title, String[] items, Font font, int spacing) {
        this.title = title;
        this.items = items;
        this.font = font;
        lineHeight = font.height + spacing;
        int w = title == null ? 0 : font.stringWidth(title);
        for (int i = items.length; --i >= 0;) {
            w = Math.max(w, font.stringWidth(items[i]) + 2 * PAD);
        }
        width = w + 2 * MARGIN_X;
        // The title is followed by an extra line's spacing.
        itemsTop = MARGIN_Y + (title == null ? 0 : lineHeight + spacing);
        height = itemsTop + items.length * lineHeight - spacing + MARGIN_Y;
    }

    /** Moves the selection up (0) or down (1), wrapping around at the ends. */
    public void moveSelection(int direction) {
        selected = (selected + (direction == 0 ? items.length - 1 : 1)) % items.length;
    }

    public void paint(Graphics g, int x, int y) {
        if (title != null) {
            font.drawString(g, title, x + (width >> 1), y + MARGIN_Y, Graphics.HCENTER);
        }
        int[] bar = getItemBounds(selected);
        g.setColor(0x9D0606);
        g.fillRect(x + bar[0], y + bar[1], bar[2], bar[3]);
        for (int i = 0; i < items.length; i++) {
            font.drawString(g, items[i], x + (width >> 1), y + itemsTop + i * lineHeight,
                    Graphics.HCENTER);
        }
    }

    /**
     * Returns {x, y, w, h} of the box around item index's text, relative to paint's origin: the
     * text with PAD pixels each side, from the glyphs' row 1 down to their last row.
     */
    public int[] getItemBounds(int index) {
        int w = font.stringWidth(items[index]);
        return new int[] {(width >> 1) - (w >> 1) - PAD, itemsTop + index * lineHeight + 1,
                w + 2 * PAD, font.height - 1};
    }
}
