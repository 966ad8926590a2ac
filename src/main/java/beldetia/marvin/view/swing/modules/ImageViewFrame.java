package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Simple image display frame.
 *
 */
public final class ImageViewFrame extends JFrame implements CallbackIface,
    WindowListener, KeyListener {
    //~ Instance fields --------------------------------------------------------

    private BasicActions basicActions;

    /**
     * Set by the init callback. Closing the window and pressing Esc both use it, so init must run
     * before either happens.
     */
    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ImageViewFrame object.
     */
    public ImageViewFrame() {
        // The frame listens to its own window and key events.
        addWindowListener(this);
        addKeyListener(this);
        basicActions = new BasicActions();
        basicActions.addWindowCloseAction(this, this);
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * On "init", shows the image with the given view panel and title.
     *
     * @param action command
     * @param arg    array of the image, the view panel and the title
     *
     * @return null
     */
    public Object callback(String action, Object arg) {
        if (action.equals("init")) {
            Object[] args = (Object[])arg;

            // Only an Image in the first slot is handled; otherwise the call does nothing. The
            // array must then hold a ViewPanel and a String, and a null title keeps the current
            // one.
            if (args[0] instanceof Image) {
                Image img = (Image)args[0];
                viewPanel = (ViewPanel)args[1];
                String title = (String)args[2];

                if (title != null) {
                    setTitle(title);
                }

                init(img);
            }
        }

        return null;
    }

    /**
     * Builds the menu and the content showing the image.
     *
     * @param image the image to show
     */
    public void init(Image image) {
        //Create menu
        JMenuBar mbar = new JMenuBar();
        setJMenuBar(mbar);

        JMenu menu = BasicActions.createFileMenu();
        menu.setMnemonic('F');
        basicActions.getWindowCloseAction().addTo(menu, 0);
        mbar.add(menu);

        //Help menu
        viewPanel.addHelpMenu(mbar, false, null);
        // Clearing first lets init run again and replace the image instead of adding a second
        // canvas.
        getContentPane().removeAll();
        // A 1x1 grid makes the canvas fill the whole content pane.
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(new ImageViewCanvas(image));
        pack();
    }

    public void windowOpened(WindowEvent event) {
    }

    /**
     * Closing is passed to the view panel rather than handled by the frame.
     */
    public void windowClosing(WindowEvent event) {
        viewPanel.hideWindow(this);
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void paint() {
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Closes this dialog on Esc.
     *
     * @param e event
     */
    public void keyPressed(KeyEvent e) {
        // Esc is tested by key code on key press, and only while the frame has keyboard focus.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            viewPanel.hideWindow(this);
        }
    }

    public void keyTyped(KeyEvent e) {
    }
}
