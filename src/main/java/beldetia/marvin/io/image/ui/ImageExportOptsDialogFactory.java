/*
 * A single shared factory, created on first use, for image export option dialogs; it also lists
 * the export format names it knows.
 */
package beldetia.marvin.io.image.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageExportOptsDialogFactory {
	
	private static ImageExportOptsDialogFactory instance;
	private static final List<String> formats = Arrays.asList(new String[] {
			"msbmp", "jpeg", "gif", "png", "ppm", "svg", "emf", "pdf"
	});
	
	private ImageExportOptsDialogFactory() {}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ImageExportOptsDialogFactory getInstance() {
		if (instance == null) {
			instance = new ImageExportOptsDialogFactory();
		}
		
		return instance;
	}

	public ImageExportOptsDialog createDialogFor(String format) {
		return null;
	}
	
	public List<String> getAvailableFormats() {
		// Callers get a read-only view, so add or remove on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(formats);
	}
}
