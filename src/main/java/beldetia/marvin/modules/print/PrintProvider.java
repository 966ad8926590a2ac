package beldetia.marvin.modules.print;

import java.awt.print.Printable;

/**
 * Prints the content of a view panel page by page (to a printer, a PDF or the preview).
 */
interface PrintProvider extends Printable {

    /** @return whether there are pages not printed yet */
    boolean hasMorePages();

    /** @return whether the content can take more than one page */
    boolean isMultiPageSupported();
}
