// Stand-in for the phone's device image, over java.awt.image.BufferedImage.
package port.platform.graphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Keeps every picture as a TYPE_INT_ARGB BufferedImage, converting decoded ones by drawing them
 * into a new one; create fills the new image with white, and getRGB always reads from the top-left
 * corner.
 */
public final class Image {
    final BufferedImage buf;

    private Image(BufferedImage src) {
        buf = toArgb(src);
    }

    private static BufferedImage toArgb(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) return src;
        BufferedImage b = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return b;
    }

    public static Image load(String path) throws IOException {
        try (InputStream in = Image.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("missing resource " + path);
            BufferedImage b = ImageIO.read(in);
            if (b == null) throw new IOException("cannot decode " + path);
            return new Image(b);
        }
    }

    public static Image create(int w, int h) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Image(b);
    }

    public Image(byte[] data, int length) {
        BufferedImage b;
        try {
            b = ImageIO.read(new ByteArrayInputStream(data, 0, length));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("cannot decode image", e);
        }
        if (b == null) throw new IllegalArgumentException("cannot decode image");
        buf = toArgb(b);
    }

    public Image(int[] argb, int w, int h) {
        buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        buf.setRGB(0, 0, w, h, argb, 0, w);
    }

    public Graphics getGraphics() { return new Graphics(buf); }

    public int getWidth() { return buf.getWidth(); }

    public int getHeight() { return buf.getHeight(); }

    public void getRGB(int[] out, int scanLength, int w, int h) {
        buf.getRGB(0, 0, w, h, out, 0, scanLength);
    }
}
