/*
 * Shows an error message in a dialog built around a JOptionPane with an Ok button, an optional
 * Details button and a Send Report button, and it can end the JVM when closed. The constructor
 * stores the messages, builds the layout through initGUI, packs the dialog and shows it, so the
 * dialog is already visible when construction returns. Details toggles a scrolling text area
 * holding the detailed message below the option pane. Send Report opens a mailto link whose body
 * combines version, Java, browser, operating system and graphics information with the details.
 * Both Ok and the window's close control go through exitDialog.
 */
package beldetia.marvin.space.gui;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Program to show any kind of exceptions in a dialog. You can see the
 * detailed error message. Also you can send an e-mail to the developer team with
 * the error, the version, the system properties (os) and
 * GraphicScene.GLInfo.
 */
public class ErrorDialog extends JDialog {
    /**
     * Java and operating system properties are read once per dialog and are used only in the
     * report body.
     */
    String jvendor = System.getProperty("java.vendor");
    String jver = System.getProperty("java.version");

    String osarch = System.getProperty("os.arch");
    String osname = System.getProperty("os.name");
    String osver = System.getProperty("os.version");

    JScrollPane scrollPane = new JScrollPane();
    JPanel detailsPanel = new JPanel();
    JTextArea textArea = new JTextArea();

    /**
     * Created in initGUI. setErrorMessage relies on it being set, which the constructor does
     * before it returns.
     */
    JOptionPane optionPane = null;

    String title;
    String errorMessage;
    String detailedErrorMessage;
    boolean detailsAvailable=false;
    boolean detailsShown=false;
    Object[] options;

    JButton closeButton = new JButton("Ok");
    JButton detailsButton = new JButton("Details");
    JButton sendReportButton = new JButton("Send Report...");

    boolean exitonhide=false;

    Dimension normalSize;
    /**
     * Extra height planned for the details area; it becomes 0 when there is no detailed message.
     */
    int heightExtension = 200;
    int widthExtension=600;

    public ErrorDialog(Component parent,
                       String title,
                       String errorMessage,
                       String detailedErrorMessage,
                       boolean exitonhide) {
        super(ErrorDialog.getFrame(parent),title);
        this.detailedErrorMessage=detailedErrorMessage;
        this.exitonhide= exitonhide;
        this.title= title;
        this.errorMessage= errorMessage;
        // A null detailed message leaves the Details button out and sets heightExtension to zero.
        if (this.detailedErrorMessage!=null)
            detailsAvailable=true;
        else
            heightExtension=0;

        initGUI();
        this.pack();
        // normalSize records the packed size without the details panel.
        normalSize = this.getSize();

        // The screen-centred position uses the packed size plus heightExtension, clamped to the
        // screen. setLocationRelativeTo then repositions the dialog relative to the parent.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = new Dimension(this.getSize().width, this.getSize().height+heightExtension);
        if ( dialogSize.height > screenSize.height ){
            dialogSize.height = screenSize.height;
        }
        if ( dialogSize.width > screenSize.width ){
            dialogSize.width = screenSize.width;
        }
        this.setLocation( (screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
        this.toFront();

    }
    /**
     * Finds the parent frame of the given component.
     */
    public static Frame getFrame(Component c) {
        // Returns null when the component has no Frame ancestor.
        return (Frame)SwingUtilities.getAncestorOfClass(Frame.class,c);
    }
    /**
     * Changes the error message to the given string.
     */
    public void setErrorMessage(String errorMessage){
        this.errorMessage=errorMessage;
        // The message is also pushed into the option pane, so a visible dialog shows the new text
        // at once.
        this.optionPane.setMessage(this.errorMessage);
    }
    /**
     * changes the detailed error message
     */
    public void setDetailedErrorMessage(String errorMessage){
        this.detailedErrorMessage=errorMessage;
        this.textArea.setText(this.detailedErrorMessage);

    }

    /**
     * actual adding all the subcomponents
     */
    private void initGUI() {
        this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    exitDialog();
                }
            });
        this.detailsButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    detailsButtonActionPerformed(evt);
                }

            });
        this.sendReportButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {

                    try {
                        sendReportAction();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, "Error sending report");
                        e.printStackTrace();
                    }
                }

            });
        this.closeButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    exitDialog();
                }

            });

        // The options array decides which buttons the option pane shows. Without details the
        // Details button is left out, so setShowDetails can then be reached only by calling it
        // directly.
        if (this.detailsAvailable)
            options = new Object[] {closeButton, detailsButton, sendReportButton};
        else
            options = new Object[] {closeButton, sendReportButton};

        this.textArea.setEditable(false);
        this.textArea.setLineWrap(true);
        this.textArea.setWrapStyleWord(false);
        this.textArea.setText(this.detailedErrorMessage);
        // Line wrapping without word wrap breaks long stack trace lines at any character inside
        // the fixed-width area.
        this.textArea.setSize(widthExtension, heightExtension);
        this.scrollPane = new JScrollPane(this.textArea);
        this.detailsPanel.setLayout(new BorderLayout());
        this.detailsPanel.add(this.scrollPane, BorderLayout.CENTER);

        // Dialogs that end the program on close use the error icon; the others use the warning
        // icon.
        int messageType = exitonhide?
                             JOptionPane.ERROR_MESSAGE:JOptionPane.WARNING_MESSAGE;

        this.optionPane = new JOptionPane(this.errorMessage,
                                          messageType,
                                          JOptionPane.YES_NO_OPTION,
                                          null,
                                          options);
        this.getContentPane().setLayout(new BorderLayout());
        // The option pane sits in the NORTH slot, which keeps the CENTER slot free for the details
        // panel.
        this.getContentPane().add(this.optionPane, BorderLayout.NORTH);
    }
    /**
     * method to exit the dialog
     */
    private void exitDialog() {
        this.setVisible(false);
        this.dispose();
        // With exitonhide set, closing the dialog ends the whole application with status 0.
        if (exitonhide)
            System.exit(0);
    }
    /**
     * shows or hides details panel
     */
    public void setShowDetails(boolean show ){
        if (show){
            this.getContentPane().add(this.detailsPanel, BorderLayout.CENTER);
            this.detailsShown=true;
        }
        else{
            this.getContentPane().remove(this.detailsPanel);
            this.detailsShown=false;
        }
        // Packing after the panel is added or removed resizes the dialog to fit the new content.
        pack();
    }

    void detailsButtonActionPerformed(ActionEvent evt) {
        setShowDetails(!this.detailsShown);
    }
    /**
     * Called by the listener of the send report button.
     * @throws Exception if no browser can be started
     */
    private void sendReportAction() throws Exception{
        BrowserLauncher.openURL("mailto:reports@bugs.example?Subject=MarvinSpace%20Error%20Report&Body="
                + getBodyString());
    }
    /**
     * Method giving back the properly formatted body for the mailto: form
     */
    private String getBodyString(){
        String bodystring = "";
        // The pieces are separated by newlines: the version line, the JVM vendor and version, the
        // browser, the OS and the GL info. header keeps this part for the fallback below.
        bodystring += "MarvinSpace " + MSpace.version;
        bodystring += "\nJVM: " + this.jvendor + " Java " + this.jver;
        bodystring += "\nBrowser: " + this.getBrowserInfo();
        bodystring += "\nOS: " + this.osarch + " " + this.osname + " " + this.osver + "\n";
        bodystring += "\n" + GraphicScene.GLInfo + "\n";
        // the fallback encoding below only sends the system information
        String header = bodystring;
        bodystring += this.detailedErrorMessage;
        // The cut to 1024 characters happens before encoding, so the encoded body can be longer.
        // For example, a 1500-character text keeps its first 1024 characters, and each comma in it
        // then becomes %2C.
        if (bodystring.length() > 1024)
            bodystring = bodystring.substring(0, 1024);

            try {
                bodystring = URLEncoder.encode(bodystring, System.getProperty("file.encoding"));
            } catch (Exception e) {
                // If encoding with the platform's file.encoding fails, formatURL escapes only the
                // system information header, and the detailed message is dropped.
                bodystring = this.formatURL(header);
            }

        return bodystring;
    }
    /**
     * get the browser name and version str.
     */
    private String getBrowserInfo(){
        String browserInfo = "";
        try {
            //Browser name and version
            String name = System.getProperty("browser");
            String version = System.getProperty("browser.version");
            // getProperty returns null for a missing property, so the text then reads "null null";
            // a SecurityException yields "n/a" instead.
            browserInfo = name + " " + version;
        } catch (SecurityException ex) {
            browserInfo = "n/a";
        }
        return browserInfo;
    }
    /**
     * method to format the URL
     */
    private String formatURL(String txt){
        String ret = txt;
        // Percent signs are escaped first so that the escapes added by the later replacements are
        // not escaped again. For example, "50% a" becomes "50%25%20a".
        ret = ret.replaceAll("%", "%25");
        ret = ret.replaceAll(" ", "%20");
        ret = ret.replaceAll(",", "%2C");
        ret = ret.replaceAll(";", "%3B");
        ret = ret.replaceAll("<", "%3C");
        ret = ret.replaceAll(">", "%3E");

        // Each newline becomes a CR LF pair in the mail body.
        ret = ret.replaceAll("\n", "%0D%0A");

        return ret;
    }
}
