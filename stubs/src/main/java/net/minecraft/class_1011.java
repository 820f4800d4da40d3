// Stand-in for Minecraft's NativeImage (intermediary class_1011): an RGBA image held by java.awt, read from PNG bytes.
package net.minecraft;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    /**
     * useStb is ignored here; Minecraft uses it to choose the native allocator.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
        if (read == null) throw new IOException("Not an image");
        return new class_1011(read);
    }

    public int method_4307() { return image.getWidth(); }

    public int method_4323() { return image.getHeight(); }

    /** Scales the given part of this image into the whole of the target. */
    public void method_4300(int x, int y, int width, int height, class_1011 target) {
        Image part = image.getSubimage(x, y, width, height)
                .getScaledInstance(target.method_4307(), target.method_4323(), Image.SCALE_SMOOTH);
        target.image.getGraphics().drawImage(part, 0, 0, null);
    }

    /**
     * Frees nothing here; Minecraft's NativeImage releases its native memory on close.
     */
    @Override public void close() {}
}
