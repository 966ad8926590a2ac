/*
 * Base dialog that hides itself when Escape is pressed and, when its owner is a panel, centres
 * itself on that panel the first time it is shown. Every constructor passes its arguments to
 * JDialog and then runs init, which installs the Escape binding.
 */
package beldetia.marvin.space.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Base class for MarvinSpace GUIs
 */
public class MSpaceDialog extends JDialog {

    protected boolean mspaceInit = false;

    /**
     * Set after the first centring, so later shows keep the position the user left the dialog at.
     */
    protected boolean positioned = false;
    /**
     * Only the JPanel constructors set this; with the other constructors it stays null and the
     * dialog is never auto-centred.
     */
    protected JPanel owner = null;

    public MSpaceDialog() throws HeadlessException {
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(JPanel owner) throws HeadlessException {
        // The dialog is owned by the Frame that contains the panel; if the panel is in no Frame,
        // the ancestor is null and the dialog has no owner.
        super((Frame)SwingUtilities.getAncestorOfClass(Frame.class, owner));
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Dialog owner) throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Dialog arg0, boolean arg1)
            throws HeadlessException {
        super(arg0, arg1);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Frame owner) throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Frame owner, boolean arg1)
            throws HeadlessException {
        super(owner, arg1);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Dialog owner, String title)
            throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Dialog owner, String title, boolean modal)
            throws HeadlessException {
        super(owner, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Frame owner, String title)
            throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(JPanel owner, String title, boolean modal)
            throws HeadlessException {
        super((Frame)SwingUtilities.getAncestorOfClass(Frame.class, owner), title, modal);
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Frame owner, String title, boolean modal)
            throws HeadlessException {
        super(owner, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Dialog owner, String title, boolean modal,
            GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog(java.awt.Frame owner, String title, boolean modal,
            GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    public void setVisible(boolean b) {
        // Centres only on the first call that shows the dialog, and only when a panel owner was
        // given; hiding never repositions it.
        if (!positioned && b && (this.owner != null)) {
            setLocationRelativeTo(this.owner);
            positioned = true;
        }
        super.setVisible(b);
    }

    /**
     * All variables that must be initialised only once
     */
    protected void init() {
        handleEsc();
        mspaceInit = false;
    }

    protected void handleEsc() {
        JRootPane rp = getRootPane();
        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work
        // whichever child component has focus.
        rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "escape");
        // Escape hides the dialog rather than disposing it, so it can be shown again with its
        // state intact.
        rp.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
            }
        });

    }

}
