/*
 * Shows errors and warnings by loading the ExceptionFrame module by name and driving it through
 * string-named callbacks. A SecurityException raised while doing so goes to firewallError, which
 * opens a help page in a new browser window, but only when an applet was supplied and at most once
 * per 5 seconds. An IncompatibleClassChangeError is printed and shown in a dialog only the first
 * time it happens. error(String, Throwable) also drops an identical message repeated within 2
 * seconds, using the last-message and last-time fields kept per instance.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.EventQueue;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/** Swing version of error display. */

public class SwingErrorDisplay implements ErrorDisplay {
    /**
     * Passed as the argument of the frame's "show" callback.
     */
    private Component theComponent;
    /**
     * Null when built through the public constructor, in which case firewallError only prints the
     * stack trace.
     */
    private JApplet theApplet;
    /**
     * Handed to MarvinModule.load each time the frame module is loaded.
     */
    private HourglassHandler theHourglassHandler;

    /**
     * Zero means no browser page has been opened yet, which always lets the first one through.
     */
    private long lastFirewallErrorTime = 0;
    /**
     * Latched to true by the first incompatible-class error and never cleared, so later ones are
     * not shown.
     */
    private boolean incompatibleClassErrorDisplayed = false;
    /**
     * Time and text of the last non-null message passed to error(String, Throwable), used for
     * duplicate suppression.
     */
    private long lastErrorTime = 0L;
    private String lastErrorMessage = null;

    public SwingErrorDisplay(Component theComponent) {
        this(theComponent, null, null);
    }

    /**
     * Package-private form that also takes the applet used for browser help pages and the
     * hourglass handler passed to module loading.
     */
    SwingErrorDisplay(Component theComponent, JApplet theApplet, HourglassHandler theHourglassHandler) {
        this.theComponent = theComponent;
        this.theApplet = theApplet;
        this.theHourglassHandler = theHourglassHandler;
    }

    public void error(String message, Throwable exception) {
        long now = System.currentTimeMillis();
        // The repeat time is reset even when a repeat is dropped, so a repeat every 1.5 s stays
        // hidden: shown at t=0, dropped at t=1500 (interval 1500), dropped again at t=3000
        // (interval 1500).
        long firewallErrorInterval = now - lastErrorTime;

        // the same message repeated within 2 seconds is not shown again
        if(message != null) {
	        // A null message skips this check entirely and leaves the stored message unchanged, so
	        // it is always shown.
	        if ((lastErrorMessage != null) && lastErrorMessage.equals(message)) {
	        	if (firewallErrorInterval < 2000) {
        			lastErrorTime = now;
	            	return;
        		}
	            // Same message after 2 seconds or more: shown again, with only the time refreshed.
	            lastErrorTime = now;
	    	} else {
	            // A different message is shown and becomes the one compared against from now on.
	            lastErrorTime = now;
	            lastErrorMessage = message;
	        }
        }

        try {
            // The frame is loaded by name on every call, then given the message and exception
            // before "show" is invoked.
            CallbackIface ef = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame",
                                                                theHourglassHandler);
            ef.callback("setMessage", message);
            ef.callback("setException", exception);
            ef.callback("show", theComponent);
        } catch(SecurityException se) { firewallError(se, null);
        } catch(IncompatibleClassChangeError icce) { incompatibleClassChangeError(icce); }
    }

    public void error(Throwable exception) {
        // Security and class-change errors take their dedicated paths. Any other throwable uses
        // its own message text, which may be null and then bypasses duplicate suppression.
        if (exception instanceof SecurityException) firewallError((SecurityException)exception, null);
        else if (exception instanceof IncompatibleClassChangeError) incompatibleClassChangeError((IncompatibleClassChangeError)exception);
        else error(exception.getMessage(), exception);
    }

    /**
     * Unlike error, warnings have no duplicate suppression; the frame is flagged as a warning and
     * given details instead of an exception.
     */
    public void warning(String message, String details) {
        try {
            CallbackIface ef = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame",
                                                                theHourglassHandler);
            ef.callback("setMessage", message);
            ef.callback("setIsWarning", Boolean.TRUE);
            ef.callback("setDetails", details);
            ef.callback("show", theComponent);
        } catch(SecurityException se) { firewallError(se, null);
        } catch(IncompatibleClassChangeError icce) { incompatibleClassChangeError(icce); }
    }

    private void incompatibleClassChangeError(IncompatibleClassChangeError icce) {
        if (incompatibleClassErrorDisplayed) return;
        incompatibleClassErrorDisplayed = true;

        System.err.println("Incompatible classes. Check your CLASSPATH.");
        icce.printStackTrace();

        // JOptionPane must run on the event dispatch thread, so a call from any other thread is
        // queued there with invokeLater.
        if (EventQueue.isDispatchThread()) incompatibleClassChangeError2();
        else EventQueue.invokeLater(new Runnable() {
                                    public void run() { incompatibleClassChangeError2();
                                    }});
        
    }

    private void incompatibleClassChangeError2() {
        // A null parent makes the dialog use a default frame instead of this display's component.
        JOptionPane.showMessageDialog(null,
                                      "I loaded a class file that is incompatible with me." +
                                      "\nYou might have the Marvin class library in your CLASSPATH," +
                                      "\nand it interferes with my classes.\nPlease do not use " +
                                      "global CLASSPATH settings!",
                                      "Incompatible class loaded", JOptionPane.ERROR_MESSAGE);
    }
    

    /**
     * cc, when non-null, replaces the applet code base protocol in choosing the page. Code base
     * file: with cc null, or cc "file", gives filesecurity.html. cc "http" gives firewall.html
     * even for a file code base.
     */
    public void firewallError(SecurityException se, String cc) {
        se.printStackTrace();
        if (theApplet != null) {
            String protocol = theApplet.getCodeBase().getProtocol();
            String page;
            if ((cc == null && protocol.equals("file"))
                || (cc != null && cc.equals("file"))) {
                page = "beldetia/marvin/filesecurity.html";
            } else {
                page = "beldetia/marvin/firewall.html";
            }
            
            displayErrorInBrowser(page);
        }
    }

    private void displayErrorInBrowser(String page) {
        long now = System.currentTimeMillis();
        long firewallErrorInterval = now - lastFirewallErrorTime;
       
        // Opens the page only if more than 5000 ms have passed since the last attempt, or if none
        // was made before.
        if (firewallErrorInterval > 5000 || lastFirewallErrorTime == 0) {
            try {
                // The page path is resolved against the applet code base and shown in a new
                // window.
                URL url = new URL(theApplet.getCodeBase(), page);
                theApplet.getAppletContext().showDocument(url, "_blank");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        
        // Updated even when the page was suppressed, so errors arriving less than 5 s apart keep
        // further pages from opening.
        lastFirewallErrorTime = now;
    }

}
