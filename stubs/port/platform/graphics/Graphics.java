// Stand-in for the phone's device graphics context, over java.awt.Graphics2D.
package port.platform.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Wraps a Graphics2D on the target image with antialiasing off. The setAlpha value is applied only
 * while images are drawn, drawRegion ignores its transform argument, and drawString treats y as
 * the top of the text by adding the ascent.
 */
public final class Graphics {
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8,
            TOP = 16, BOTTOM = 32, BASELINE = 64;

    private final Graphics2D g2;
    private Font font = Font.getDefaultFont();
    private AlphaComposite composite = AlphaComposite.SrcOver;

    public Graphics(BufferedImage target) {
        g2 = target.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setClip(0, 0, target.getWidth(), target.getHeight());
        g2.setColor(Color.BLACK);
    }

    public void setClip(int x, int y, int w, int h) {
        g2.setClip(x, y, Math.max(w, 0), Math.max(h, 0));
    }

    public void setColor(int rgb) {
        g2.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void setColor(int r, int g, int b) {
        setColor(((r & 255) << 16) | ((g & 255) << 8) | (b & 255));
    }

    public void setAlpha(int a) {
        a = Math.max(0, Math.min(255, a));
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a / 255f);
    }

    public void setFont(Font f) {
        font = f != null ? f : Font.getDefaultFont();
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        int w = img.getWidth(), h = img.getHeight();
        if ((anchor & HCENTER) != 0) x -= w / 2;
        else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= h / 2;
        else if ((anchor & (BOTTOM | BASELINE)) != 0) y -= h;
        g2.setComposite(composite);
        g2.drawImage(img.buf, x, y, null);
        g2.setComposite(AlphaComposite.SrcOver);
    }

    public void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y) {
        g2.setComposite(composite);
        g2.drawImage(img.buf, x, y, x + sw, y + sh, sx, sy, sx + sw, sy + sh, null);
        g2.setComposite(AlphaComposite.SrcOver);
    }

    public void drawString(String s, int x, int y) {
        if (s == null || s.isEmpty()) return;
        g2.drawGlyphVector(font.awt.createGlyphVector(g2.getFontRenderContext(), s.toCharArray()),
                x, y + font.getAscent());
    }

    public void drawLine(int x1, int y1, int x2, int y2) { g2.drawLine(x1, y1, x2, y2); }

    public void drawPoint(int x, int y) { g2.fillRect(x, y, 1, 1); }

    public void drawRect(int x, int y, int w, int h) { g2.drawRect(x, y, w, h); }

    public void fillRect(int x, int y, int w, int h) { g2.fillRect(x, y, w, h); }
}
