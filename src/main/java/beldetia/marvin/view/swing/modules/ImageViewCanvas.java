/*
 * Paints one image centred in the component, shrunk by a single factor so both sides fit but never
 * enlarged; its preferred size is the image's own size, at least 1 by 1.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image, scaled down (keeping its proportions) when the component is smaller.
 */
public class ImageViewCanvas extends JComponent {
    private static final long serialVersionUID = 1L;

    private final Image image;

    /**
     * @param image the image
     */
    public ImageViewCanvas(Image image) {
        this.image = image;
    }

    public Dimension getPreferredSize() {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        return new Dimension(Math.max(w, 1), Math.max(h, 1));
    }

    protected void paintComponent(Graphics g) {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        // Image sizes are -1 while still unknown, so nothing is drawn until they load.
        if (w <= 0 || h <= 0) {
            return;
        }
        // For example, a 400x200 image in a 100x100 component gives s = 0.25 and is drawn 100x50
        // at (0, 25).
        double s = Math.min(1.0, Math.min((double) getWidth() / w, (double) getHeight() / h));
        int sw = (int) (w * s);
        int sh = (int) (h * s);
        g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
    }
}
