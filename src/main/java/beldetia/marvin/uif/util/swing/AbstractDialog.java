package beldetia.marvin.uif.util.swing;

import beldetia.marvin.uif.util.Utils;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Abstract class that implements common methods of a dialog.
 */
public abstract class AbstractDialog extends JDialog {
    private static final long serialVersionUID = 7330132998673101138L;
    private static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(8, 12, 12, 12);
    private static final int BUTTON_PANEL_VGAP = 17;

    /**
     * The label for the OK button (localized).
     */
    public static final String OK_LABEL = "ok.label";

    /**
     * The label for the Close button (localized).
     */
    public static final String CLOSE_LABEL = "close.label";

    /**
     * The label for the Apply button (localized).
     */
    public static final String APPLY_LABEL = "apply.label";

    /**
     * The label for the Cancel button (localized).
     */
    public static final String CANCEL_LABEL = "cancel.label";

    /**
     * The label for the Reset button (localized).
     */
    public static final String RESET_LABEL = "reset.label";

    private static final String OK = "OK";
    private static final String CLOSE = "Close";
    private static final String APPLY = "Apply";
    private static final String RESET = "Reset";
    private static final String CANCEL = "Cancel";

    private static final Object CLOSE_ACTION_KEY = new Object();

    private ResourceBundle bundle;
    private boolean canceled;
    private boolean closeOnEscape;

    private Action okAction;
    private Action cancelAction;
    private Action applyAction;
    private Action resetAction;
    private Action closeAction;

    /**
     * Creates a new <code>AbstractDialog</code> instance.
     *
     * @param owner The owner of the dialog.
     */
    public AbstractDialog(Window owner) {
        this(owner, "");
    }

    /**
     * Creates a new <code>AbstractDialog</code> instance.
     *
     * @param owner The owner of the dialog.
     * @param title The title of the dialog.
     */
    public AbstractDialog(Window owner, String title) {
        this(owner, title, true);
    }

    /**
     * Creates a new <code>AbstractDialog</code> instance.
     *
     * @param owner The owner of the dialog.
     * @param title The title of the dialog.
     * @param modal Whether the dialog is modal.
     */
    public AbstractDialog(Window owner, String title, boolean modal) {
        // A true flag maps to the platform's default modality type, which is application-modal;
        // false makes the dialog modeless.
        super(owner, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        init();
    }

    /**
     * Returns the component to be initially focused. It can return
     * <code>null</code>, which means no override.
     * @return The initially focused component. It can return
     * <code>null</code>, which means no override.
     */
    protected Component getInitialFocusedComponent() {
        return null;
    }

    /**
     * Returns the button to be the default button of the dialog. It can return
     * <code>null</code>.
     * @return The default button of the dialog. It can return
     * <code>null</code>.
     */
    protected JButton getDefaultButton() {
        return null;
    }

    private void init() {
        try {
            // The dialog's own bundle holds the button labels. If it is missing, the message is
            // printed and bundle stays null, so getString falls back to the default values.
            setBundle(AbstractDialog.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("Missing resources for " + AbstractDialog.class.getName());
        }
        // Closing from the window frame never hides the dialog by itself; WindowHandler routes it
        // to handleWindowClosing, which cancels by default, so reset() runs and canceled is set.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowHandler());
        setResizable(false);
        closeOnEscape  = true;
        // Escape is registered here during construction, so the Cancel action is created now and
        // its label comes from whichever bundle is set at this point, not from any bundle a
        // subclass sets later.
        updateEscapeBinding();
    }

    /**
     * Turns this dialog to close when cancelled (Esc pressed).
     *
     * @param closeOnEscape
     * @see #isCloseOnEscape()
     */
    public void setCloseOnEsc(boolean closeOnEscape) {
        // Skipping the rebind when nothing changed keeps the Esc binding from being removed and
        // added again for no reason.
        if (this.closeOnEscape == closeOnEscape) {
            return;
        }
        this.closeOnEscape = closeOnEscape;
        updateEscapeBinding();
    }

    /**
     * Returns <code>true</code> if this dialog closes when cancelled (Esc pressed).
     *
     * @return <code>true</code> if this dialog closes when cancelled (Esc pressed).
     * @see #setCloseOnEsc(boolean)
     */
    public boolean isCloseOnEscape() {
        return closeOnEscape;
    }

    private void updateEscapeBinding() {
        // Removing the binding first means that turning Esc off leaves no stale binding, and
        // turning it on never stacks two bindings.
        removeEscapeBinding();
        if (isCloseOnEscape()) {
            registerEscapeBinding();
        }
    }

    private void removeEscapeBinding() {
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).remove(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        getRootPane().getActionMap().remove(CLOSE_ACTION_KEY);
    }

    private void registerEscapeBinding() {
        // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child has focus. A child that binds Esc
        // itself in its own focused map takes precedence.
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION_KEY);
        // Esc shares the Cancel action, so it resets, marks the dialog canceled and closes,
        // exactly as the Cancel button does.
        getRootPane().getActionMap().put(CLOSE_ACTION_KEY, getCancelAction());
    }

    /**
     * Sets the localization bundle specified by this bundle name.
     *
     * @param bundleName The localization bundle name.
     * @see ResourceBundle#getBundle(String)
     */
    protected void setBundle(final String bundleName) {
        setBundle(ResourceBundle.getBundle(bundleName));
    }

    /**
     * Sets the localization bundle.
     *
     * @param bundle The localization bundle.
     */
    protected void setBundle(final ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Builds the button bar.
     *
     * @return the button bar.
     */
    protected abstract JComponent buildButtonBar();

    /**
     * Builds the main content of the dialog.
     *
     * @return the main content of the dialog.
     */
    protected abstract JComponent buildContentPanel();

    /**
     * Returns <code>true</code> if the dialog has been canceled; <code>false</code> otherwise.
     *
     * @return <code>true</code> if the dialog has been canceled; <code>false</code> otherwise.
     */
    public boolean canceled() {
        return canceled;
    }

    /**
     * Invoked on OK button pressed. It calls the apply method, and then closes the dialog.
     *
     * @see #apply()
     * @see #close()
     */
    public void doOk() {
        // Apply runs before close, so the subclass reads its field values while the components
        // still exist.
        apply();
        close();
    }

    /**
     * Opens the dialog, builds the content, and shows the dialog on screen.
     *
     * @see #close()
     */
    public void open() {
        // The content is rebuilt on every open, so buildContentPanel and buildButtonBar must
        // produce fresh components on each call.
        build();
        // Cleared before showing, so a previous cancel does not leak into this session. For a
        // modal dialog, setVisible blocks until close, after which canceled holds the outcome.
        canceled = false;
        if (null != getInitialFocusedComponent()) {
            // The focus request is made before the window is visible and may not take effect on
            // every platform.
            getInitialFocusedComponent().requestFocusInWindow();
        }
        setVisible(true);
    }

    /**
     * Closes the dialog
     */
    public void close() {
        setVisible(false);
        // dispose frees native resources; a later open() rebuilds the content and makes the dialog
        // displayable again.
        dispose();
    }

    /**
     * Cancels the dialog: resets data and closes the dialog.
     *
     * @see #reset()
     * @see #close()
     */
    public void cancel() {
        // reset runs before the flag is set and before close, so the subclass can restore its
        // values while the components are still alive.
        reset();
        canceled = true;
        close();
    }

    /**
     * Handler method to reset dialog settings. Can be implemented by subclasses.
     *
     * @see #cancel()
     * @see #close()
     */
    public void reset() {
    }

    /**
     * Handler method for applying changes. Can be implemented by subclasses.
     */
    public void apply() {
    }

    /**
     * Handler method for window closing events. Override only if different close behavior is required
     * than cancel; otherwise use {@link #cancel()}.
     *
     * @see #cancel()
     */
    protected void handleWindowClosing() {
        cancel();
    }

    private void build() {
        setContentPane(buildPane());
        // A non-null override replaces any default button that buildButtonBar set, because build()
        // applies it after buildPane.
        if (null != getDefaultButton()) {
            getRootPane().setDefaultButton(getDefaultButton());
        }
        // pack must come after the content is set, and centering must come after pack, because
        // centering needs the final size.
        pack();
        setLocationRelativeTo(getParent());
    }

    private JComponent buildPane() {
        JPanel panel = new JPanel();
        BorderLayout layout = new BorderLayout();
        // The vertical gap of 17 pixels separates the content from the button bar; the empty
        // border adds 8 pixels at the top and 12 pixels on the other sides.
        layout.setVgap(BUTTON_PANEL_VGAP);
        panel.setLayout(layout);
        panel.setBorder(getDefaultBorder());
        panel.add(buildContentPanel(), BorderLayout.CENTER);
        JComponent component = buildButtonBar();
        // A null button bar is allowed and leaves the SOUTH region empty.
        if (null != component) {
            panel.add(component, BorderLayout.SOUTH);
        }
        return panel;
    }

    /**
     * Returns the default border.
     *
     * @return the default border.
     */
    protected Border getDefaultBorder() {
        return DEFAULT_BORDER;
    }

    /**
     * Builds a button bar with a single localized Close button.
     *
     * @return a button bar with a single localized Close button.
     * @see #getCloseAction()
     */
    protected JComponent buildCloseButtonBar() {
        return buildCloseButtonBar(true);
    }

    /**
     * Builds a button bar with a single localized Close button.
     *
     * @param setDefault If <code>true</code>, the Close button will be the default button
     * of the dialog.
     *
     * @return a button bar with a single localized Close button.
     * @see #getCloseAction()
     */
    protected JComponent buildCloseButtonBar(boolean setDefault) {
        JButton button = new JButton(getCloseAction());
        if (setDefault) {
            // This only takes effect if getDefaultButton returns null, because build() otherwise
            // overrides it.
            getRootPane().setDefaultButton(button);
        }
        return ButtonBarFactory.buildRightAlignedBar(button);
    }

    /**
     * Builds an OK-Cancel button bar with localized buttons.
     *
     * @return an OK-Cancel button bar with localized buttons.
     * @see #getOKAction()
     * @see #getCancelAction()
     * @see #CANCEL_LABEL
     */
    protected JComponent buildOKCancelButtonBar() {
        JButton okButton = new JButton(getOKAction());
        JButton cancelButton = new JButton(getCancelAction());
        getRootPane().setDefaultButton(okButton);
        return ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
    }

    /**
     * Returns the OK action, that performs <code>doOk()</code>.
     *
     * @return the OK action.
     */
    protected Action getOKAction() {
        // The actions are created lazily and shared, so every button and key binding that uses one
        // action shares its enabled state.
        if (null == okAction) {
            okAction = new OKAction();
        }
        return okAction;
    }

    /**
     * Returns the Apply action, that performs <code>apply()</code>.
     *
     * @return the apply action.
     */
    protected Action getApplyAction() {
        if (null == applyAction) {
            applyAction = new ApplyAction();
        }
        return applyAction;
    }

    /**
     * Returns the Close action, that performs closing the dialog.
     *
     * @return the close action.
     */
    protected Action getCloseAction() {
        if (null == closeAction) {
            closeAction = new CloseAction();
        }
        return closeAction;
    }

    /**
     * Returns the Cancel action, that performs <code>cancel()</code>.
     *
     * @return the cancel action.
     */
    protected Action getCancelAction() {
        if (null == cancelAction) {
            cancelAction = new CancelAction();
        }
        return cancelAction;
    }

    /**
     * Returns the Reset action that performs <code>reset()</code>.
     *
     * @return the reset action.
     */
    protected Action getResetAction() {
        if (null == resetAction) {
            resetAction = new ResetAction();
        }
        return resetAction;
    }

    /**
     * Returns the localized string for the specified string.
     *
     * @param key The string to get the localization for.
     * @return the localized string for the specified string.
     */
    protected final String getString(String key) {
        return getString(key, key);
    }

    /**
     * Returns the localized string for the specified string.
     *
     * @param key The string to get the localization for.
     * @param defaultValue The default value to be used if the bundle was not specified, or
     * if the localized string does not exist.
     * @return the localized string for the specified string.
     */
    protected final String getString(String key, String defaultValue) {
        // With no bundle the default is returned; with a bundle, the lookup and fallback are done
        // by Utils.getString.
        if (null == bundle) {
            return defaultValue;
        }
        return Utils.getString(bundle, key, defaultValue);
    }

    /**
     * Returns <code>true</code> if the dialog has been canceled; otherwise, returns <code>false</code>.
     *
     * @return <code>true</code> if the dialog has been canceled; otherwise, returns <code>false</code>.
     * @see #cancel()
     */
    public boolean isCanceled() {
        return canceled;
    }

    private class WindowHandler extends WindowAdapter {
        public void windowClosing(WindowEvent event) {
            handleWindowClosing();
        }
    }

    private class CancelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public CancelAction() {
            // Cancel, Reset and Apply look up the "*.label" keys with English fallbacks.
            super(getString(CANCEL_LABEL, CANCEL));
        }

        public void actionPerformed(ActionEvent event) {
            cancel();
        }
    }

    private class ResetAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ResetAction() {
            super(getString(RESET_LABEL, RESET));
        }

        public void actionPerformed(ActionEvent event) {
            reset();
        }
    }

    private class ApplyAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ApplyAction() {
            super(getString(APPLY_LABEL, APPLY));
        }

        public void actionPerformed(ActionEvent event) {
            apply();
        }
    }

    private class OKAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public OKAction() {
            // OK and Close instead use their English text as the lookup key, which is also the
            // fallback, and not the OK_LABEL or CLOSE_LABEL keys.
            super(getString(OK));
        }

        public void actionPerformed(ActionEvent event) {
            doOk();
        }
    }

    private class CloseAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public CloseAction() {
            super(getString(CLOSE));
        }

        public void actionPerformed(ActionEvent event) {
            close();
        }
    }
}
