package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Component;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * <p>
 * The default implementation of {@link ButtonFactory}.
 * </p>
 */
public final class DefaultButtonFactory implements ButtonFactory {

    /** The one and only instance of {@link DefaultButtonFactory}. */
    private static final ButtonFactory INSTANCE = new DefaultButtonFactory();
    /** The listener responsible for button updates. */
    private static final PropertyChangeListener LISTENER = new UIListener();

    /**
     * Returns the one and only instance of {@link DefaultButtonFactory}.
     *
     * @return The instance of {@link DefaultButtonFactory}.
     */
    public static ButtonFactory getInstance() {
        return INSTANCE;
    }

    /** Creates a new {@link DefaultButtonFactory} instance. */
    private DefaultButtonFactory() {
        // NOP
    }

    @Override
    public JButton createButton() {
        final JButton button = new JButton();
        configure(button);
        return button;
    }

    @Override
    public JToggleButton createToggleButton() {
        final JToggleButton button = new JToggleButton();
        configure(button);
        return button;
    }

    @Override
    public JToolBar createToolBar() {
        final ExtendedToolBar extendedToolBar = new ExtendedToolBar();
        // The overflow component of ExtendedToolBar is cast to a button so it gets the same
        // styling as ordinary toolbar buttons.
        final AbstractButton moreButton =
            (AbstractButton)extendedToolBar.getMoreComponent();
        configure(moreButton);
        // A zero toolbar margin keeps the buttons flush with the toolbar edges.
        extendedToolBar.setMargin(new Insets(0, 0, 0, 0));
        extendedToolBar.setRollover(true);
        return extendedToolBar;
    }

    @Override
    public JToggleButton createSplitToggleButton(final JPopupMenu popup) {
        final DropDownToggleButton button =
            new DropDownToggleButton(null, popup);
        configure(button);
        return button;
    }

    /**
     * Updates the insets of the specified button so it will follow the
     * current style settings.
     *
     * @param button The button to update.
     */
    static void updateInsets(final AbstractButton button) {
        // Outside Aqua every button gets a zero margin; under Aqua a margin set by the application
        // is cleared so the look and feel can install its own UIResource margin again.
        if (!Utils.isLafAqua()) {
            button.setMargin(new Insets(0, 0, 0, 0));
        } else if (!(button.getMargin() instanceof UIResource)) {
            // Setting null lets the next UI install replace it; a margin that is already a
            // UIResource is left alone.
            button.setMargin(null);
        }
    }

    /**
     * Configures the specified button for displaying icon + text and the
     * usual rollover functionality.
     *
     * @param button The button to configure.
     */
    private void configure(final AbstractButton button) {
        // Icon above centered text: horizontal CENTER plus vertical BOTTOM places the label under
        // the icon.
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Client property read by look and feels that support it; others ignore it.
        button.putClientProperty("JButton.buttonType", "toolbar");
        button.setAlignmentY(Component.CENTER_ALIGNMENT);
        // Toolbar buttons never take focus, so clicking one leaves focus in the edited component.
        button.setFocusable(false);
        // Insets are applied before the listener is added and then again on every look and feel
        // switch, because a new UI resets the margin.
        updateInsets(button);
        // The single shared listener is stateless and reads the button from the event source, so
        // one instance serves every button.
        button.addPropertyChangeListener("UI", LISTENER);
        button.setRolloverEnabled(true);
    }

    /** The listener responsible for button updates. */
    private static class UIListener implements PropertyChangeListener {

        /** Creates a new {@link UIListener} instance. */
        public UIListener() {
            // NOP
        }

        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // The source is always an AbstractButton, since this listener is only registered in
            // configure.
            updateInsets((AbstractButton)event.getSource());
        }
    }
}
