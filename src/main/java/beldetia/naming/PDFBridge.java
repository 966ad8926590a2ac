package beldetia.naming;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Reads the text of a PDF document (through Apache PDFBox) for the {@link DocumentExtractor}.
 */
class PDFBridge {

    private PDFBridge() {
    }

    /**
     * @param is the PDF document
     * @return an extractor over the document's text
     * @throws IOException if the document cannot be read
     */
    static DocumentExtractor readPDF(InputStream is) throws IOException {
        PDDocument doc = PDDocument.load(is);
        try {
            String text = new PDFTextStripper().getText(doc);
            return new DocumentExtractor(new StringReader(text));
        } finally {
            // The document is closed even when the text cannot be stripped. The extractor gets
            // only the text, so it needs no open document.
            doc.close();
        }
    }
}
