package beldetia.marvin.space;

/**
 * The progress display of a long task of the 3D viewer (reading, building the scene).
 */
public interface ProgressBarInterface {

    void start();

    void stop();

    void setProgress(int progress);

    void setMessage(String message);
}
