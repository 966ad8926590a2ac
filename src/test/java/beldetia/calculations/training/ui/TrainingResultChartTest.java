/*
 * Fits a PLS model to twelve synthetic two-variable samples and pushes each experimental value
 * with its prediction into a training result chart. The chart is shown in a window and painted
 * into an image on the Swing event thread, then pure blue pixels are counted as the drawn dots.
 * The test is skipped when the environment is headless.
 */
package beldetia.calculations.training.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import beldetia.calculations.training.pls.PLSFittingAlgorithm;
import beldetia.calculations.training.pls.PLSPredictionAlgorithm;

/**
 * The training result chart in a window: experimental against predicted values of a PLS
 * training. Needs a display (Xvfb) and is skipped without one.
 */
public class TrainingResultChartTest {

    @Test
    public void chartShowsTrainingResultInAWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        double[][] x = new double[12][];
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = new double[] {i, (i * 5) % 7};
            // For i = 4 the row is {4, 6}, since 20 % 7 = 6, and y = 2.0 - 1.8 + 1 * 0.2 = 0.4.
            y[i] = 0.5 * x[i][0] - 0.3 * x[i][1] + (i % 3) * 0.2;
        }
        PLSPredictionAlgorithm pred = new PLSPredictionAlgorithm();
        // The fitter gets a copy, so y keeps the experimental values that are pushed into the
        // chart below.
        pred.setCoefficients(new PLSFittingAlgorithm(x, y.clone()).getResult());
        final TrainingResultChart chart = new TrainingResultChart();
        for (int i = 0; i < x.length; i++) {
            chart.push(y[i], pred.predict(x[i]));
        }
        final JFrame frame = new JFrame("Training result");
        final BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.add(chart);
                frame.setSize(400, 400);
                frame.setVisible(true);
                chart.setSize(400, 400);
                // Painting straight into the image gives pixels that can be read back without
                // capturing the screen.
                chart.paint(img.getGraphics());
            }
        });
        int blue = 0;
        for (int i = 0; i < img.getWidth(); i++) {
            for (int j = 0; j < img.getHeight(); j++) {
                if (img.getRGB(i, j) == Color.BLUE.getRGB()) {
                    blue++;
                }
            }
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
        // Twelve dots must cover more than 240 blue pixels, on average over 20 each.
        assertTrue("no dots drawn", blue > 12 * 20);
    }
}
