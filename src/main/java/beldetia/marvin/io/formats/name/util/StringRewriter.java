/*
 * Applies an ordered chain of regular-expression replacements to a string, with each rule seeing
 * the output of the rules added before it.
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StringRewriter {

	private ArrayList<Rewriter> rewriters = new ArrayList<Rewriter>();

	public String rewrite(String str) {
		String rem = str;
		for (Rewriter rw : rewriters) {
			rem = rw.rewrite(rem);
		}
		return rem;
	}

	public void replaceAll(String arg, final String replacement) {
		final Pattern p = Pattern.compile(arg);
		Rewriter r = new Rewriter() {
			@Override
			String rewrite(String str) {
				return p.matcher(str).replaceAll(replacement);
			}
		};
		rewriters.add(r);
	}

	public void replaceLiteral(String arg, final String replacement) {
		// The pattern is matched literally, but the replacement still goes through
		// Matcher.replaceAll, so "$" and "\" in it keep their special meaning.
		final Pattern p = Pattern.compile(arg, Pattern.LITERAL);
		Rewriter r = new Rewriter() {
			@Override
			String rewrite(String str) {
				return p.matcher(str).replaceAll(replacement);
			}
		};
		rewriters.add(r);
	}

	private abstract class Rewriter {
		abstract String rewrite(String str);
	}

}
