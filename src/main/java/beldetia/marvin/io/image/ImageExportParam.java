package beldetia.marvin.io.image;

/**
 * The parameters of an image export that an options dialog edits; the keys are those of
 * {@link ImageExportParamConstants}.
 */
public class ImageExportParam extends ImageExportParamConstants {
}
