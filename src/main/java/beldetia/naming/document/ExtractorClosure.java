/*
 * Runs one Extractor name import as a TimeLimitedTask function, passing any exception back through
 * the caller's one-slot array.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;

class ExtractorClosure implements TimeLimitedTask.Function {

	final String name;

	final Exception[] thrown;

	final Extractor extractor;

	ExtractorClosure(Extractor ex, String name, Exception[] thrown) {
		super();
		this.extractor = ex;
		this.name = name;
		this.thrown = thrown;
	}

	@Override
	public Object run() {
		try {
			return extractor.importRawNameNoTimeout(name);
		} catch (Exception e) {
			// The caller reads this slot after the task returns.
			thrown[0] = e;
			return null;
		}
	}

}
