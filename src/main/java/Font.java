import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: white glyphs side by side in one strip image, read from a font resource.
 * A glyph advances its width + 1 pixels; characters without a glyph draw as '?'.
 */
public final class Font {
    /** Vertical offset of each character while the text scroll runs (drawn at y + offset), or null. */
    public static int[] charOffsets;
    public int height;
    private Image strip;
    /** Glyph index by character code. */
    private char[] glyphOf;
    private int unknown;
    private short[] glyphX;
    private byte[] glyphWidth;

    public Font(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readShort();
            height = in.readByte();
            char[] codes = new char[count];
            glyphX = new short[count];
            glyphWidth = new byte[count];
            int max = 0;
            for (int i = 0; i < count; i++) {
                codes[i] = in.readChar();
                glyphX[i] = in.readShort();
                glyphWidth[i] = in.readByte();
                if (codes[i] > max) {
                    max = codes[i];
                }
                if (codes[i] == '?') {
                    unknown = i;
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            strip = Image.createImage(png, 0, png.length);
            glyphOf = new char[max + 1];
            for (int i = max; i >= 0; i--) {
                glyphOf[i] = (char) unknown;
            }
            for (int i = 0; i < count; i++) {
                glyphOf[codes[i]] = (char) i;
            }
        }
        catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    private int glyph(char c) {
        return c < glyphOf.length ? glyphOf[c] : unknown;
    }

    private int width(char[] chars) {
        int w = -1;
        for (int i = chars.length; --i >= 0;) {
            w += glyphWidth[glyph(chars[i])] + 1;
        }
        return w < 0 ? 0 : w;
    }

    public int stringWidth(String text) {
        return width(text.toCharArray());
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), x, y, anchor);
    }

    /**
     * Draws the characters; anchor HCENTER puts x at the centre, RIGHT at the right end, BOTTOM
     * puts y at the bottom (otherwise x is the left and y the top).
     */
    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(chars) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(chars);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < chars.length; i++) {
            int k = glyph(chars[i]);
            int w = glyphWidth[k];
            g.drawRegion(strip, glyphX[k], 0, w, height, 0, x,
                    charOffsets == null ? y : y + charOffsets[i], Graphics.TOP | Graphics.LEFT);
            x += w + 1;
        }
    }
}
