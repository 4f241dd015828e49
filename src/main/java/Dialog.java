import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed text panel. The text is wrapped into centred lines; text longer than the panel
 * is shown a page at a time.
 */
public final class Dialog {
    /** Space between the frame and the text on every side. */
    private static final int MARGIN = 4;

    public int height;
    public int topLine;
    private String[] lines;
    private Font font;
    private int width;
    private int lineHeight;
    private int flags;

    /**
     * Wraps the text into lines no wider than width - 2 * MARGIN: words break at spaces, a word
     * longer than a line is cut where it no longer fits. The height starts at maxHeight.
     * tileImages is not used.
     */
    public Dialog(String text, Image[] tileImages, int width, int maxHeight, Font font) {
        this.font = font;
        this.width = width;
        height = maxHeight;
        lineHeight = font.height + 1;
        int max = width - 2 * MARGIN;
        Vector v = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (word.length() == 0) {
                continue;
            }
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if (font.stringWidth(joined) <= max) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                v.addElement(line);
            }
            while (font.stringWidth(word) > max) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > max) {
                    cut--;
                }
                v.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        if (line.length() > 0) {
            v.addElement(line);
        }
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    /**
     * Fits the height to the lines. Text taller than the height given at construction keeps
     * that height and sets flag bit 2 (paged with scroll).
     */
    public void layout() {
        int fit = lines.length * lineHeight + 2 * MARGIN;
        if (fit > height) {
            flags = 2;
        }
        else {
            height = fit;
        }
    }

    public int getFlags() {
        return flags;
    }

    private int pageLines() {
        return (height - 2 * MARGIN) / lineHeight;
    }

    /** Shows the next page (the direction is always 2, down); after the last page the first. */
    public void scroll(int direction) {
        topLine += pageLines();
        if (topLine >= lines.length) {
            topLine = 0;
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0x3C0000);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        int end = Math.min(lines.length, topLine + pageLines());
        for (int i = topLine; i < end; i++) {
            font.drawString(g, lines[i], x + (width >> 1), y + MARGIN + (i - topLine) * lineHeight,
                    Graphics.HCENTER);
        }
    }
}
