import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Text and drawing helpers: the texts files, the system font, wrapping and scrolling long text,
 * arrows, images and small number helpers. Anchors are lcdui's.
 */
public final class Draw {

    /**
     * Height of a text line.
     */
    private static final int LINE = 22;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * First shown line of the long text; negative values leave rows empty above the text.
     */
    public static int menuScroll;

    /**
     * Pixels per frame of the automatic scroll of {@link #drawLinesScrolled}.
     */
    public static int scrollSpeed = 1;

    public static Image2 stageMapImage;

    /**
     * Largest {@link #menuScroll} for the text {@link #drawLines} showed last.
     */
    private static int maxScroll;

    /**
     * Pixels the automatic scroll has moved past {@link #menuScroll}.
     */
    private static int scrollPixels;

    /**
     * Reads a UTF-8 resource, one entry a line.
     */
    public static String[] loadTextFile(String path) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            Reader in = new InputStreamReader("".getClass().getResourceAsStream(path), "UTF-8");
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return toArray(lines);
    }

    /**
     * Breaks the text between words into lines no wider than width (a longer word gets a line
     * of its own).
     */
    public static String[] wrapText(String s, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        return toArray(lines);
    }

    private static String[] toArray(Vector v) {
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static void drawText(GameGraphics g, String s, int x, int y, int anchor) {
        g.graphics.setFont(font);
        g.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Draws the text in color, outlined in the current color, which stays current.
     */
    public static void drawTextColored(GameGraphics g, String s, int x, int y, int anchor, int color) {
        int outline = g.getColor();
        for (int d = -1; d <= 1; d += 2) {
            drawText(g, s, x + d, y, anchor);
            drawText(g, s, x, y + d, anchor);
        }
        g.setColor(color);
        drawText(g, s, x, y, anchor);
        g.setColor(outline);
    }

    public static void fillBox(GameGraphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void clipRect(GameGraphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void drawRegion(GameGraphics g, Image2 image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    public static void drawImage(GameGraphics g, Image2 image, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    /**
     * Width of the text in the system font; there is one font, number 0.
     */
    public static int textWidth(int fontId, String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws a triangle pointing up or down (left or right when horizontal) centred on x, y.
     */
    public static void drawArrow(GameGraphics g, int x, int y, boolean upOrLeft, boolean horizontal) {
        int tip = upOrLeft ? -8 : 8;
        if (horizontal) {
            g.graphics.fillTriangle(x + tip, y, x - tip, y - 12, x - tip, y + 12);
        } else {
            g.graphics.fillTriangle(x, y + tip, x - 12, y - tip, x + 12, y - tip);
        }
    }

    /**
     * Draws the small mark under a text panel: a notch pointing down from x, y.
     */
    public static void drawPrompt(GameGraphics g, int x, int y) {
        g.graphics.fillTriangle(x - 8, y, x + 8, y, x, y + 8);
    }

    /**
     * Draws the lines from {@link #menuScroll} on that fit into the height h.
     */
    public static void drawLines(GameGraphics g, String[] lines, int x, int y, int w, int h) {
        maxScroll = Math.max(0, lines.length - h / LINE);
        drawRows(g, lines, x, y, h / LINE, 0);
    }

    /**
     * Draws the lines like {@link #drawLines}, one row more, and moves them up by
     * {@link #scrollSpeed} pixels a frame while scroll is set; a line scrolled out advances
     * {@link #menuScroll}.
     */
    public static void drawLinesScrolled(GameGraphics g, String[] lines, int x, int y, int w, int h, boolean scroll) {
        drawRows(g, lines, x, y, h / LINE + 1, scrollPixels);
        if (scroll) {
            scrollPixels += scrollSpeed;
            if (scrollPixels >= LINE) {
                scrollPixels -= LINE;
                menuScroll++;
            }
        }
    }

    private static void drawRows(GameGraphics g, String[] lines, int x, int y, int rows, int offset) {
        for (int i = 0; i < rows; i++) {
            int line = menuScroll + i;
            if (line >= 0 && line < lines.length) {
                drawText(g, lines[line], x, y + i * LINE - offset, 20);
            }
        }
    }

    /**
     * Shows a new text from its first line.
     */
    public static void resetText() {
        menuScroll = 0;
        scrollPixels = 0;
    }

    /**
     * The up and down keys scroll the text of {@link #drawLines} by a line, within its length.
     */
    public static void updateText() {
        if (ButtonLayouts.isKeyPressed(ButtonLayouts.upKey)) {
            menuScroll--;
        } else if (ButtonLayouts.isKeyPressed(ButtonLayouts.downKey)) {
            menuScroll++;
        }
        menuScroll = MathUtil.clamp(menuScroll, 0, maxScroll);
    }

    /**
     * Steps value toward target by a divisor-th of the distance, at least minStep, never past it.
     */
    public static int moveTowards(int value, int target, int minStep, int divisor) {
        int step = Math.max(Math.abs(target - value) / divisor, minStep);
        if (Math.abs(target - value) <= step) {
            return target;
        }
        return value < target ? value + step : value - step;
    }

    /**
     * Sine of the angle in degrees, scaled by 100.
     */
    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 100 + 0.5);
    }

    /**
     * Cosine of the angle in degrees, scaled by 100.
     */
    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 100 + 0.5);
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
