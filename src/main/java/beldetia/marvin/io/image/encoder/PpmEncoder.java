package beldetia.marvin.io.image.encoder;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Encode an image into PPM format.
 */
public class PpmEncoder implements ImageConsumer {
    /**
     * This is the OutputStream we write the output to.
     */
    protected OutputStream out;
    /*
     * This is the ImageProducer we're getting pixels from.
     */
    private ImageProducer producer;

    // The next four fields record properties of the image being encoded.
    // They are valid when width != -1 and height != -1
    /**
     * The width of the image in pixels
     */
    private int width = -1;
    /**
     * The height of the image in pixels
     */
    private int height = -1;
    /**
     * Flags describing how the ImageProducer will deliver the pixels
     */
    private int hintflags = 0;
    /**
     * Whether the output stream has been started yet
     */
    private boolean started = false;

    // These fields control and monitor the encoding process.
    /**
     * True until the image is fully encoded and written
     */
    private boolean encoding;
    /**
     * I/O Exception, if any, during encoding
     */
    private IOException iox;

    /**
     * The default ColorModel object, used for images that have their pixels delivered as ints rather than bytes.
     */
    private static final ColorModel rgbModel = ColorModel.getRGBdefault();

    private MProgressMonitor progressMonitor = null;
    private int progressValue;

    // Setting these causes imageComplete() to encode the entire image of pixel data at once.

    /**
     * true if producer passed us pixels we had to cache
     */
    private boolean accumulate = false;
    /**
     * Used to cache pixels
     */
    private int[] accumulator;

    /**
     * Encode an Image into PPM format.
     */
    public PpmEncoder(Image img, OutputStream out, MProgressMonitor progressMonitor) {
        this(img.getSource(), out, progressMonitor);
    }

    /**
     * Encode an ImageProducer into PPM format.
     */
    public PpmEncoder(ImageProducer producer, OutputStream out, MProgressMonitor progressMonitor) {
        this.producer = producer;
        this.out = out;
        this.progressMonitor = progressMonitor;
    }

    /**
     * Encode the Image and block until encoding is complete.
     */
    synchronized public void encode() throws IOException {
        // encoding must be set before production starts. If the producer delivers synchronously
        // inside startProduction, stop() has already cleared the flag and the loop is skipped.
        // wait() releases the monitor so stop() can notify. Interrupts are ignored, so the method
        // returns only after stop().
        encoding = true;
        iox = null;
        producer.startProduction(this);
        while (encoding) {
            try {
                wait();
            } catch (InterruptedException e) {
                ;
            }
        }
        if (iox != null)
            throw iox;
    }

    // The following are private/protected methods of this class.

    /**
     * This version of encodePixels buffers and flushes data.
     */
    private void encodePixelsWrapper(int x, int y, int w, int h,
                                     int[] rgbPixels, int off, int scansize)
            throws IOException {

        // The header is written on the first pixel delivery, using the size already passed to
        // setDimensions.
        if (!started) {
            started = true;
            this.encodeStart(width, height);
            // Without the TOPDOWNLEFTRIGHT hint, rows may arrive in any order. The whole
            // width*height image is therefore buffered and written in imageComplete, for example
            // 5000 ints for a 100x50 image.
            if ((hintflags & ImageConsumer.TOPDOWNLEFTRIGHT) == 0) {
                // we'll have to buffer up the data
                accumulate = true;
                accumulator = new int[width * height];
            }
        }

        // If necessary accumulate pixels until all data has been received
        if (accumulate) {
            for (int row = 0; row < h; row++) {
                // Copies each row to its place in the full-image buffer, row-major with a stride
                // of width.
                System.arraycopy(rgbPixels, row * scansize + off,
                        accumulator, (y + row) * width + x, w);
            }
        } else {
            // If not accumulating the data, encode and flush it now
            this.encodePixels(w, h, rgbPixels, off, scansize);
        }
    }

    /**
     * If we were accumulating data, encode and flush it now.
     */
    private void encodeFinish() throws IOException {
        if (accumulate) {
            this.encodePixels(width, height, accumulator, 0, width);
            accumulator = null;
            accumulate = false;
        }
    }

    /**
     * Stop the encoder due to an error or the end of the image
     */
    synchronized private void stop() {
        encoding = false;
        notifyAll();
    }

    // These are the methods of the ImageConsumer interface.
    // The first three are called by the ImageProducer to let
    // us know details of the image source.

    /**
     * Set the width and height of the image.
     */
    public void setDimensions(int width, int height) {
        // Progress counts scanlines, from 0 up to height.
        this.width = width;
        this.height = height;
        if (progressMonitor != null)
            progressMonitor.initProgressMonitor("Writing " + height + " scanlines", 0, height);
        progressValue = 0;
    }

    /**
     * Set properties of the image.  We ignore these.
     */
    public void setProperties(Hashtable<?, ?> props) {
        ;
    }

    /**
     * We don't actually use any color information
     */
    public void setColorModel(ColorModel model) {
        ;
    }

    /**
     * Record the hints describing how the pixels will be delivered.
     */
    public void setHints(int flags) {
        hintflags = flags;
    }

    /**
     * Process a number of pixels from the image.
     * If the ImageProducer uses a ColorModel other than
     * 'defaultcolormodel' we have to convert all the pixels.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          byte pixels[], int off, int scansize) {
        // Byte pixels are colour model indices. Each row is converted to default RGB ints and
        // passed on one row at a time. An IOException is stored and ends the delivery of further
        // rows.
        int rgbPixels[] = new int[w];
        for (int row = 0; row < h; row++) {
            int roff = off + row * scansize;
            for (int col = 0; col < w; col++)
                rgbPixels[col] = model.getRGB(pixels[roff + col] & 0xff);
            try {
                encodePixelsWrapper(x, y + row, w, 1, rgbPixels, 0, w);
            } catch (IOException e) {
                iox = e;
                stop();
                return;
            }
        }
    }

    /**
     * Process a number of pixels from the image.
     * If the ImageProducer uses a ColorModel other than
     * 'defaultcolormodel' we have to convert all the pixels.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          int pixels[], int off, int scansize) {
        // Identity check: only the shared default RGB model skips conversion.
        if (model == rgbModel) {
            try {
                encodePixelsWrapper(x, y, w, h, pixels, off, scansize);
            } catch (IOException e) {
                iox = e;
                stop();
                return;
            }
        } else {
            int rgbPixels[] = new int[w];
            for (int row = 0; row < h; row++) {
                int roff = off + row * scansize;
                for (int col = 0; col < w; col++)
                    rgbPixels[col] = model.getRGB(pixels[roff + col]);
                try {
                    encodePixelsWrapper(x, y + row, w, 1, rgbPixels, 0, w);
                } catch (IOException e) {
                    iox = e;
                    stop();
                    return;
                }
            }
        }
    }

    /**
     * Called by the ImageProducer when the current frame is complete.
     */
    public void imageComplete(int status) {
        if (progressMonitor != null)
            progressMonitor.setProgressValue(progressValue = height);

        // The consumer removes itself before finishing. An aborted image becomes an IOException
        // thrown from encode().
        producer.removeConsumer(this);
        if (status == IMAGEABORTED)
            iox = new IOException("image aborted");
        else {
            try {
                this.encodeFinish();
            } catch (IOException e) {
                iox = e;
            }
        }
        stop();
    }

    /**
     * Write the PPM header
     */
    void encodeStart(int w, int h) throws IOException {
        // Binary P6 PPM: a text header with width, height and max value 255, then 3 bytes per
        // pixel in R, G, B order. Alpha is dropped.
        writeString(out, "P6\n"); //MAGIC number

        // the image sizes
        writeString(out, w + " " + h + "\n");

        // image plane max value
        writeString(out, "255\n");
    }

    /*
     * Writes the bytes of a string to the stream.
     */

    static void writeString(OutputStream out, String s)
            throws IOException {
        out.write(s.getBytes());
    }

    /**
     * write the pixel data
     */
    void encodePixels(int w, int h, int[] pix, int off, int scansize)
            throws IOException {
        int ix, iy;
        int i;
        int nbytes = 0;

        // One scanline buffer of 3 bytes per pixel, reused for every row. For example, width 100
        // gives 300 bytes.
        byte[] bimage = new byte[w * 3];

        for (iy = 0; iy < h; ++iy) {
            i = off + iy * scansize;
            for (ix = 0; ix < w; ++ix) {
                nbytes = ix * 3;
                bimage[nbytes] = (byte) ((pix[i + ix] & 0xff0000) >> 16);
                bimage[nbytes + 1] = (byte) ((pix[i + ix] & 0xff00) >> 8);
                bimage[nbytes + 2] = (byte) ((pix[i + ix] & 0xff));
            }
            out.write(bimage);

            // progress
            if (progressMonitor != null) {
                // Progress is reported every 4th row. A false return from the monitor removes this
                // consumer from the producer and ends encoding with an IOException.
                if (((++progressValue) & 3) == 0) {
                    if (!progressMonitor.setProgressValue(progressValue)) {
                        producer.removeConsumer(this);
                        throw new IOException("encoding cancelled");
                    }
                }
            }
        }
    }
}
