package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

/**
*	A thin layer around the external JavaScript module. Passes the
*	JavaScript code to the external scripter, in a separate thread
*	when an internal viewer is set.
*
*/
public class JavaScripter extends MarvinModule implements Runnable {

	private MarvinModule jscripter = null;
	private String jsScript = null;			// temp. storage for JS code to be executed
	private CallbackIface	viewer = null;		// internal viewer; if set, the code is evaluated in a separate thread
	private ErrorDisplay errorDisplay;
	/**
	 * Resolved once per class load; null means JSObject is unavailable in this runtime, and every
	 * applet request is then refused.
	 */
	private static final Class nsJSObjectClass;
	private static final Throwable nsJSObjectFailed;

	static {
		Class c = null;
		Throwable e = null;
		try {
			c = Class.forName("netscape.javascript.JSObject");
		} catch (Throwable t) {
			e = t;
		}
		nsJSObjectClass = c;
		nsJSObjectFailed = e;
	}

	public void run() {
		if (jscripter != null) {
			jscripter.modfunc(jsScript);
		}
	}

	/**
	 * Configuration and commands share one entry point, dispatched by argument type; always
	 * returns null.
	 */
	public Object modfunc (Object o) {
		if (o instanceof CallbackIface) {
			viewer = (CallbackIface) o;
		} else if (o instanceof ErrorDisplay) {
			errorDisplay = (ErrorDisplay) o;
		} else if (o instanceof Applet) {
			if (jscripter == null){
				if (nsJSObjectClass == null) {
					// errorDisplay must already have been set by an earlier call, or this line
					// throws NullPointerException.
					errorDisplay.error(
							"Sorry, applets cannot call JavaScript functions in this\n" +
							"web browser.\n\n" +
							"Please try another. These are known to work:\n" +
							"- Netscape Navigator 3 or later\n" +
							"- MS Explorer 4 or later",
							nsJSObjectFailed);
					return null;
				}
				// Loaded only on the first applet; later applets are ignored once the scripter
				// exists.
				jscripter = (MarvinModule) load("view.NetscapeJavaScripter", null);
				jscripter.modfunc(o);
			}
		} else if (o instanceof String) {
			String scriptName = (String) o;
			if (viewer != null) {
				// The first three characters of the string are dropped before evaluation, so a
				// string shorter than three characters throws.
				final String script = scriptName.substring(3);
				jsScript = script;
				(new Thread(new Runnable() {
					public void run() {
						if (jscripter != null) {
							jscripter.modfunc(script);
						}
					}
				}, "evalThread")).start();
			} else {
				// Without a viewer the script runs synchronously on the caller's thread and
				// requires an applet to have been passed first.
				jscripter.modfunc(scriptName.substring(3));
			}
		}

		return null;
	}

} // JavaScripter
