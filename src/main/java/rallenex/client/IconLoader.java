package rallenex.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import rallenex.config.MirrorState;

/** Class that loads the client's icon and corresponding scaled versions. */
public class IconLoader {
    /** Image that was loaded, not yet scaled to any size. */
    private BufferedImage image;
    
    /** Was a custom icon loaded instead of the bundled one? */
    private boolean customIcon;
    
    /**
     * Creates a new icon loader and looks for the client's icon. This constructor works by storing the data from
     * icon.png so it can be scaled to the right size later, once that needs arises.
     */
    public IconLoader() throws IOException {
        // Check if a custom icon exists 
        File extra;
        // Setting 401 is a path to a custom icon. If it is not an existing file, the bundled
        // /icon.png is used.
        if ((extra = new File(MirrorState.config.getString(401))).isFile()) {
            // Yes, remember it was a custom icon and load it
            this.customIcon = true; this.image = ImageIO.read(extra);
        } else {
            // No, use the default icon
            this.customIcon = false; this.image = ImageIO.read(this.getClass().getResource("/icon.png"));
        }
    }
   
    /**
     * Gets the icon properly sized for window titles.
     * @return Icon to use for the window.
     */
    public final BufferedImage getScaledImage() {
        // Determine if sizing is needed for the window icon 
        double a = this.image.getWidth(), b = this.image.getHeight();
        // Images whose sides are both within 32–128 pixels are copied at their own size.
        if ((a >= 32) && (a <= 128) && (b >= 32) && (b <= 128)) {
            return IconLoader.scaleImage(this.image, this.image.getWidth(), this.image.getHeight());
        } else {
            // Scale into the range of 32 to 128 pixels
            if (Math.round(a) < 32) { b = (32D / a) * b; a = 32D; }
            // The steps run in order and keep the aspect ratio. For example, 16x64 becomes 32x128
            // and 200x50 becomes 128x32. Very elongated images can still end with one side under
            // 32: 10x500 becomes 3x128.
            if (Math.round(b) < 32) { a = (32D / b) * a; b = 32D; }
            if (Math.round(a) > 128) { b = (128D / a) * b; a = 128D; }
            if (Math.round(b) > 128) { a = (128D / b) * a; b = 128D; }
            
            // Fractional sizes are rounded to whole pixels.
            return IconLoader.scaleImage(this.image, (int)Math.round(a), (int)Math.round(b));
        }
    }
    
    /**
     * Gets a tray-sized version of the icon.
     * @return A tray-sized version of the icon.
     */
    public final BufferedImage getSmallImage() {
        // With a custom icon, use the bundled icon.png for the small version
        if (this.customIcon) {
            // On failure, fall back to the loaded icon
            try { return IconLoader.scaleImage(ImageIO.read(this.getClass().getResource("/icon.png")), 16, 16); 
            } catch (Exception exc) { return IconLoader.scaleImage(this.image, 16, 16); }
        } else return IconLoader.scaleImage(this.image, 16, 16);
    }
    
    /**
     * Gets a version of the icon resized properly for the given width and height.
     * @param width Desired width.
     * @param height Desired height.
     * @return Sized version of the icon.
     */
    public final BufferedImage getSizedImage(int width, int height) {
        // The width and height are used as given, so the aspect ratio is not preserved.
        return IconLoader.scaleImage(this.image, width, height);
    }
    
    /**
     * Simple method to scale a Java image from the standard AWT library. Basically just micro-management of graphics.
     * @param image Image to scale.
     * @param width Desired width.
     * @param height Desired height.
     * @return Scaled copy of the input image. 
     */
    private static BufferedImage scaleImage(BufferedImage image, int width, int height) {
        // TYPE_INT_ARGB keeps the icon's transparency. SCALE_SMOOTH favours quality over speed.
        BufferedImage resized; Graphics2D g2d;
        (g2d = (Graphics2D)(resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)).getGraphics()).drawImage(image.getScaledInstance(width, height, BufferedImage.SCALE_SMOOTH), 0, 0, null); return resized; 
    }
}
