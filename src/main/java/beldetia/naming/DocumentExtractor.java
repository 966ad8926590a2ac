/*
 * Finds chemical names in a plain-text, HTML or PDF document and collects the structures they
 * convert to, together with their positions. A source (a file, optionally gzip, a URL, a reader or
 * standard input) is wrapped in a buffered reader. processPlainText or processHTML feeds every
 * word to the shared Extractor and flushes it at sentence breaks and page markers. getHits moves
 * the extractor's results into the hit list, merging them by name if asked. main parses the
 * options, runs the extraction and writes the hits as text, tab-separated SMILES or MRV, while an
 * optional ProgressListener gets counts after each word and can stop the scan.
 */
package beldetia.naming;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DocumentExtractor {
			
	/**
	 * When true, hits with identical text collapse into one Hit that records every position.
	 */
	private boolean mergeMultipleHits = false;
	
	/**
	 * Counts consumed bytes; it is set only when the source size is known and is used only for
	 * progress estimates.
	 */
	private MonitorableInputStream in;
	
	private BufferedReader reader;

	private List<Hit> hits = new ArrayList<Hit>();

	/**
	 * Receives words from process() and holds recognized names until getHits() drains them.
	 */
	Extractor ex = new Extractor(1000,false,true);

	/**
	 * Static, so the setting applies to every instance; main sets it from -line or -char.
	 */
	private static boolean countLines = false; // if this is false, character number is counted
	
	/**
	 * Set by main from -encoding and read by printEncodingError; null means the platform default.
	 */
	private static String encoding;

	/**
	 * Page number from the last page marker, or -1 before any marker; each Hit copies it when
	 * created.
	 */
	int pageNum = -1;
		
	public DocumentExtractor() {
		
	}
	
	public DocumentExtractor(File f) throws IOException {
		this(f, null);
	}
	
	/**
	 * Gzip is detected by the .gz suffix alone. The size passed on is the file's length on disk,
	 * which for gzip is the compressed length.
	 */
	public DocumentExtractor(File f, String encoding) throws IOException {
		InputStream fi = new FileInputStream(f);
		if (f.getName().endsWith(".gz")) {
			fi = new GZIPInputStream(fi);
		}
		setSource(f.length(), fi, encoding);
	}
	
	public DocumentExtractor(URL url) throws IOException {
		this (url.openConnection());
	}
	
	/**
	 * The charset defaults to ISO-8859-1; otherwise it is everything after charset= in the
	 * Content-Type, so text/html; charset=UTF-8 gives UTF-8.
	 */
	public DocumentExtractor(URLConnection con) throws IOException {
		String enc = "ISO-8859-1";
		String contentType = con.getContentType();
		int ind = contentType == null ? -1 : contentType.indexOf("charset=");
		if (ind != -1){
			enc = contentType.substring(ind + 8);
		}
		setSource(con.getContentLength(), con.getInputStream(), enc);
	}
	
	/**
	 * A size of zero or less, such as an unknown content length of -1, skips monitoring, so
	 * progress reports carry no total estimate. A null encoding selects the platform default.
	 */
	private void setSource(long size, InputStream stream, String encoding) throws UnsupportedEncodingException {
		if (size > 0) {
			stream = in = new MonitorableInputStream(stream, (int) size);
		}
		InputStreamReader r = encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding);
		reader = new BufferedReader(r, 100);
	}

	/**
	 * No size is known for a plain reader, so progress reports carry no total estimate.
	 */
	public DocumentExtractor(Reader r) {
		reader = new BufferedReader(r);
	}

	private static void usage() {
		System.out.println("java beldetia.naming.DocumentExtractor [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile");
	}
		
	public static void main(String[] args) {
		DocumentExtractor doc = null;
		
		InputStream in = null;
		
		String format = "text";
		
		OutputStream out = System.out;
		boolean xml = false;
		boolean verboseMode = false;
		boolean multipleHits = false;

		int startInd = 0;
		
		encoding = null;
		
		DocumentExtractor.ProgressListener progressListener = null;
		
		while (startInd < args.length) {
			// Interning makes the == comparisons below match the literals just as equals() would.
			String arg = args[startInd].intern();
			// Options end at the first argument that does not start with a dash, or at a bare
			// dash, which stands for standard input.
			if (!arg.startsWith("-") || arg.length() <= 1) {
				break;
			}
			startInd++;
			// -o also picks the format from the file extension. Options are read left to right, so
			// a later -smiles, -mrv or -text overrides it.
			if (arg.equals("-o")) {
				String fileName = args[startInd++];
				try {
					out = new FileOutputStream(fileName);
				} catch (IOException ex) {
					System.err.println(ex);
					System.exit(1);
				}
				if (fileName.endsWith(".smi") || fileName.endsWith(".cxsmi")) {
					format = "smiles";
				} else if (fileName.endsWith(".mrv")) {
					format = "mrv";
				}
			} else if (arg.equals("-line")) {
				countLines = true;
			} else	if (arg.equals("-char")) {
				countLines = false;
			} else	if (arg.equals("-smiles")) {
				format = "smiles";
			} else	if (arg == "-mrv") {
				format = "mrv";
			} else	if (arg.equals("-text")) {
				format = "text";
			} else	if (arg == "-xml") {
				xml = true;
			} else if (arg == "-merge") {
				multipleHits = true;
			} else	if (arg.equals("-encoding")) {
				encoding = args[startInd++];
			} else if (arg.equals("-verbose")) {
				verboseMode = true;
			} else if (arg == "-progress") {
				progressListener = new DocumentExtractor.ProgressListener() {
					public boolean progress(DocumentExtractor.ProgressInfo progressInfo) {
						System.out.println("PROGRESS: " + progressInfo.getCharactersRead() + "/" + progressInfo.getEstimatedTotalCharacters());
						return false;
					}
				};
			} else {
				System.err.println("Unknown argument: " + arg);
				System.exit(1);
			}
		}
		if (encoding == null && verboseMode) {
			System.out.println("Using system default encoding: " + Charset.defaultCharset().displayName());
		}
		// Exactly one argument must follow the options; anything else prints the usage and exits
		// with status 1.
		if (startInd == args.length - 1) {
			String inputFile = args[startInd];
			if (inputFile.equals("-")) {
				in = System.in;
			} else if (inputFile.startsWith("http://")) {
				try {
					doc = new DocumentExtractor(new URL(inputFile));
				} catch (IOException ex) {
					System.err.println(ex.getMessage());
					System.exit(1);
				}
			} else if (inputFile.endsWith(".pdf")) {
				try {
					in = new FileInputStream(inputFile);
				} catch (FileNotFoundException exc) {
					System.err.println("PDF file error: " + exc);
					System.exit(1);
				}
				try {
					doc = readPDF(in);
				} catch (IOException exc) {
					System.err.println("Error while reading PDF file: " + exc);
					System.exit(1);
				}
			} else { 
				try {
					doc = new DocumentExtractor(new File(inputFile),encoding);
				} catch (UnsupportedEncodingException ex) {
					System.err.println("The specified encoding is not supported: " + encoding);
					System.exit(1);
				} catch (IOException ex) {
					System.err.println("Error reading file: " + inputFile);
					return;
				}
			}
		} else {
			usage();
			System.exit(1);
		}
		
		// doc is still null only for standard input, which is wrapped here in a reader with the
		// chosen encoding.
		if (doc == null) {
			InputStreamReader reader = null;
			try {
				if (encoding == null) {
					reader = new InputStreamReader(in);
				} else {
					reader = new InputStreamReader(in, encoding);
				}
			} catch (UnsupportedEncodingException ex) {
				System.err.println("The specified encoding is not supported: " + encoding);
				System.exit(1);
			}
			doc = new DocumentExtractor(reader);
		}
		
		// Set after construction and before processing, because addHit and the extractor read
		// these during the scan.
		doc.mergeMultipleHits = multipleHits;
		
		doc.ex.dbg = verboseMode;

		try {
			if (xml) {
				doc.processHTML(progressListener); 
			} else {
				doc.processPlainText(progressListener);
			}
		} catch(IOException e) {
			System.err.println("Error reading input: " + e);
		}

		// format only ever holds string literals, so the identity comparison works here.
		if (format == "mrv") {
			try {
				MolExporter exp = new MolExporter(out,"mrv");
				for (Hit hit : doc.getHits()){
					// The position list is stored as a property so that it appears in the MRV
					// output.
					hit.structure.setProperty("position", hit.getPositionsString());
					exp.write(hit.structure);
				}
				exp.close();
			} catch (IOException ex){
				System.err.println(ex);
			}
		} else {
			PrintWriter wr = new PrintWriter(new OutputStreamWriter(out));
			try {
				if (format == "text") {
					for (Hit hit : doc.getHits()) {
						try {
							// A structure that fails to export is reported and skipped, and the
							// remaining hits are still written.
							wr.println(hit.position + ": " + hit.text + ": " + (hit.structure.exportToFormat("cxsmiles")));
						} catch (MolExportException e) {
							System.err.println("Error exporting structure for '" + hit.text + "': " + e);
						}
					}
				} else {
					// The header names the third column Line or Character, matching how positions
					// were counted.
					wr.println("#SMILES\tName\t" + (countLines ? "Line" : "Character"));
					for (Hit hit : doc.getHits()) {
						try {
							wr.println(hit.structure.exportToFormat("cxsmiles") + "\t" +
											hit.text + "\t" + hit.getPositionsString());
						} catch (MolExportException e) {
							System.err.println("Error exporting structure for '" + hit.text + "': " + e);
						}
					}
				}
			} finally {
				wr.close();
			}
		}
	}

	/**
	 * Reads the static encoding field, so the message reflects only the -encoding option given to
	 * main.
	 */
	public static void printEncodingError() {
		if (encoding == null) {
			System.err.println("The data contains characters that are invalid in the system encoding ("
							+ Charset.defaultCharset().displayName() + ").\n"
							+ "You should specify the file's character encoding using \"-encoding ENCODING_NAME\" or fix the input.");
		} else {
			System.err.println("The data contains characters that are invalid in the specified encoding (" + encoding + ").\n"
							+ "You should specify the file's actual character encoding or fix the input.");
		}
	}

	/**
	 * Called after each word; returning true stops the scan early.
	 */
	public static interface ProgressListener {

		boolean progress(ProgressInfo pi);
	
	}

	/**
	 * One instance is created per scan and updated in place before each listener call, so a
	 * listener that keeps a reference sees its values change.
	 */
	public static class ProgressInfo implements Cloneable {
		int charactersRead;
		
		int wordsRead;
		
		int hitsFound;

		/**
		* -1 if not available.
		*/
		long estimatedTotalCharacters = -1;

		public int getCharactersRead() {
		    return charactersRead;
		}
		
		public int getWordsRead() {
		    return wordsRead;
		}

		public int getHitsFound() {
		    return hitsFound;
		}

		/**
		* Returns -1 if the estimated total size is unknown; otherwise
		* the estimation, but at least the number of characters read.
		*/
		public long getEstimatedTotalCharacters() {
		    if (estimatedTotalCharacters == -1) {
			return -1;
		    }
		    // Keeps the estimate from falling below what has already been read: an estimate of 900
		    // with 1000 characters read reports 1000.
		    return Math.max(estimatedTotalCharacters, charactersRead);
		}
	}
		
	/**
	 * An inner class, so its constructor can read the enclosing extractor's current pageNum.
	 */
	public class Hit {

		public final String text;

		public final Molecule structure;

		/** In characters or lines depending on the value of countLines */
		public final int position;

		/**
		 * Non-null only in merge mode, where addHit creates it with the first position.
		 */
		private IntVector allPositions;
	
		int pageNumber;

		Hit(String text, Molecule structure, int position) {
			this.text = text;
			this.structure = structure;
			this.position = position;
			this.pageNumber = pageNum;
		}

		public final int[] getAllPositions() {
			return allPositions == null ? null : allPositions.toArray();
		}

		/**
		 * Merge mode prints the IntVector's text form; otherwise it prints just the single
		 * position.
		 */
		public String getPositionsString() {
			return allPositions != null ? allPositions.toString() : Integer.toString(position);
		}

		public String toString() {
			return position + ":" + text + ":" + Util.getDictionarySmiles(structure);
		}

		public int getPageNumber() {
			return pageNumber;
		}
	}

	/**
	 * Replaces any reader set by a constructor, so this works after the no-argument constructor.
	 */
	public void processPlainText(Reader r) throws IOException  {
		reader = new BufferedReader(r);
		processPlainText();
	}
	
	public void processPlainText() throws IOException  {
		processPlainText((DocumentExtractor.ProgressListener)null);
	}
	
	public void processPlainText(DocumentExtractor.ProgressListener listener) throws IOException  {
		// reader is null only after the no-argument constructor; the overloads that take a Reader
		// set it first.
		if (reader == null) {
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		}
		process(new WordReader(reader), listener);
	}
	
	public void processHTML(Reader r) throws IOException {
		reader = new BufferedReader(r);
		processHTML();
	}
	
	public void processHTML() throws IOException {
		processHTML((DocumentExtractor.ProgressListener)null);
	}
		
	public void processHTML(DocumentExtractor.ProgressListener listener) throws IOException {
		if (reader == null) {
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		}
		process(new HTMLWordReader(reader), listener);
	}

	private void process(WordReader wr, DocumentExtractor.ProgressListener listener) throws IOException {
		// The license check happens before any word is read.
		LicenseHandler.getInstance().checkLicense("Document to Structure");

		DocumentExtractor.ProgressInfo progressInfo = (listener == null) ? null : new DocumentExtractor.ProgressInfo();
		
		String s;

		long prevPosition = 0;
		// Total size in bytes from the monitored stream, or -1 when the source size is unknown.
		long estimatedTotal = in == null ? -1 : in.getSize();
		
		while ((s = wr.readWord()) != null) {
			// Identity comparison: the word reader returns this exact marker object at sentence
			// ends, and getHits() then resolves the names gathered so far.
			if (s == WordReader.newSentenceMarker) {
				getHits();
			} else {
				// A page marker is <<PAGE followed by the number and two closing characters, so
				// <<PAGE12>> gives 12. Hits pending before the marker are flushed first so they
				// keep the previous page number, and the marker word itself is still passed to the
				// extractor.
				if (s.startsWith("<<PAGE")) {					
					this.getHits();
					pageNum = Integer.parseInt(s.substring("<<PAGE".length(), s.length() - 2));
				}
				
				// The position stored with each word is its line number or its starting character
				// offset, depending on countLines.
				ex.putWord(s, countLines ? wr.getLine() : wr.getWordStart());
				if (listener != null) {
					progressInfo.wordsRead++;
					progressInfo.charactersRead = wr.getCharacterPosition();
					progressInfo.hitsFound = ex.hits.size();
					if (in != null) {
						// The estimate computed on the previous word is published only when the
						// byte position has moved.
						if (in.getPosition() != prevPosition) {
							prevPosition = in.getPosition();
							progressInfo.estimatedTotalCharacters = estimatedTotal;
						}
						// Extrapolates the total character count from the bytes consumed: 10000
						// bytes in all, with 2000 characters read after 4000 bytes, gives 5000.
						estimatedTotal = (in.getSize() * progressInfo.charactersRead) /in.getPosition();
					}
					// Returning true abandons the rest of the input; names still pending in the
					// extractor stay there until getHits() is called.
					if (listener.progress(progressInfo)) {
						break;
					}
				}
			}
		}

	}
	
    /**
     * Flushes the extractor, converts its pending hits and returns the accumulated list itself,
     * not a copy. Call it after processing to collect the names from the last sentence.
     */
    public List<Hit> getHits() {
    		ex.processAll();
		for (Extractor.Token aux : ex.hits) {
			Extractor.Hit hit = (Extractor.Hit)aux;
			// The hit's value is read as its Integer start position. When the name lies inside a
			// longer token text, its offset is added: value 100, text (benzene and name benzene
			// give 101.
			int pos = (Integer)hit.value;
			int ind = hit.text.indexOf(hit.name);
			if (ind > 0) {
				pos += ind;
			}
			addHit(hit.name, hit.molecule, pos);
		}
		// Cleared so that a later call does not add the same hits twice.
		ex.hits.clear();
		return hits;
    }

	/**
	 * Merge mode matches on exact text with a linear scan. The first hit keeps its structure and
	 * page number, and each later match only adds its position.
	 */
	private void addHit(String text, Molecule struc, int position){
		if (!mergeMultipleHits) {
    		hits.add(new Hit(text, struc, position));
		} else {
    			for (Hit hit : hits){
    				if (hit.text.equals(text)){
					hit.allPositions.add(position);
					return;
    				}
			}
			Hit hit = new Hit(text, struc, position);
			hit.allPositions = new IntVector();
			hit.allPositions.add(position);
			hits.add(hit);
		}
	}
    
	/**
	 * Clears only the collected list; names still pending in the extractor are kept.
	 */
	public void clearHits() {
		hits.clear();
	}

	//PDF support
	public static DocumentExtractor readPDF(InputStream is) throws IOException {
		return PDFBridge.readPDF(is);
	}
}
