// Stand-in for the phone's device font, over java.awt.Font.
package port.platform.graphics;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

/**
 * Maps the three size constants to 11, 13 or 16 pixel Dialog fonts; any other size gives 13, and
 * style keeps only its low two bits.
 */
public final class Font {
    public static final int STYLE_PLAIN = 0, STYLE_BOLD = 1, STYLE_ITALIC = 2;
    public static final int SIZE_MEDIUM = 0, SIZE_SMALL = 8, SIZE_LARGE = 16;

    private static final Graphics2D MEASURE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    private static Font defaultFont;

    final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font(int style, int size) {
        int px = size == SIZE_SMALL ? 11 : size == SIZE_LARGE ? 16 : 13;
        awt = new java.awt.Font("Dialog", style & 3, px);
        synchronized (MEASURE) {
            metrics = MEASURE.getFontMetrics(awt);
        }
    }

    public static Font getDefaultFont() {
        if (defaultFont == null) defaultFont = new Font(STYLE_PLAIN, SIZE_MEDIUM);
        return defaultFont;
    }

    public static Font createFont(int style, int size) {
        return new Font(style, size);
    }

    /** Width of the glyphs laid out one by one, as Graphics.drawString draws them. */
    public int stringWidth(String s) {
        if (s == null || s.isEmpty()) return 0;
        FontRenderContext frc;
        synchronized (MEASURE) {
            frc = MEASURE.getFontRenderContext();
        }
        return (int) Math.ceil(awt.createGlyphVector(frc, s.toCharArray()).getLogicalBounds().getWidth());
    }

    public int getHeight() { return metrics.getHeight(); }

    public int getDescent() { return metrics.getDescent(); }

    int getAscent() { return metrics.getAscent(); }
}
