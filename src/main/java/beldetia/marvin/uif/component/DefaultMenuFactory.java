package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.swing.SeparatorHandlerLayout;

import java.awt.LayoutManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * <p>
 * The default implementation of {@link MenuFactory}.
 * </p>
 */
public final class DefaultMenuFactory implements MenuFactory {

    /** The instance of {@link DefaultMenuFactory}. */
    private static MenuFactory INSTANCE = new DefaultMenuFactory();
    /** The light-weight popup preference. */
    private boolean useLightWeight;

    /**
     * Returns the one and only instance of {@link DefaultMenuFactory}.
     *
     * @return The instance of {@link DefaultMenuFactory}.
     */
    public static MenuFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new {@link DefaultMenuFactory} instance with light weight popup
     * enabled.
     */
    public DefaultMenuFactory() {
        // The shared INSTANCE is built through this constructor, so it prefers lightweight popups.
        this(true);
    }

    /**
     * Creates a new {@link DefaultMenuFactory} instance with the specified
     * light weight popup settings.
     *
     * @param useLightWeight   If {@code true} then light weight popups are
     *     preferred.
     */
    public DefaultMenuFactory(final boolean useLightWeight) {
        this.useLightWeight = useLightWeight;
    }

    @Override
    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        return new JCheckBoxMenuItem();
    }

    @Override
    public JMenu createMenu() {
        // The preference is copied into each menu when it is created; a later setUseLightWeight
        // does not affect menus that already exist.
        return new MenuExt(useLightWeight);
    }

    @Override
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    @Override
    public JMenuItem createMenuItem() {
        return new JMenuItem();
    }

    @Override
    public JPopupMenu createPopupMenu() {
        final PopupExt popup =  new PopupExt();
        // Only popups created after a setUseLightWeight call use the new value.
        popup.setLightWeightPopupEnabled(useLightWeight);
        return popup;
    }

    @Override
    public JRadioButtonMenuItem createRadioButtonMenuItem() {
        return new JRadioButtonMenuItem();
    }

    /**
     * Returns the value of the light weight popup preference.
     *
     * @return  The value of the light weight popup preference.
     */
    public boolean isUseLightWeight() {
        return useLightWeight;
    }

    /**
     * Sets the value of the light weight popup preference.
     *
     * @param useLightWeight The new value of the light weight popup
     *     preference.
     */
    public void setUseLightWeight(final boolean useLightWeight) {
        this.useLightWeight = useLightWeight;
    }

    /** An extended variant of JMenu. */
    private static final class MenuExt extends JMenu {

        /**
         * The version identifier number of this class.
         */
        private static final long serialVersionUID = 1L;
        /** The light-weight popup preference. */
        private final boolean lightWeight;

        /**
         * Creates a new {@link MenuExt} instance with the specified light
         * weight preference.
         *
         * @param lightWeight   If {@code true} then the menu popup will be
         *     light weight.
         */
        public MenuExt(final boolean lightWeight) {
            this.lightWeight = lightWeight;
        }

        /**
         * JMenu calls this once it creates its popup, which is the earliest point where the popup
         * can be configured.
         */
        @Override
        protected WinListener createWinListener(final JPopupMenu p) {
            p.setLightWeightPopupEnabled(lightWeight);
            // Lets the popup layout deal with separators, like PopupExt does for standalone
            // popups.
            SeparatorHandlerLayout.install(p);
            return super.createWinListener(p);
        }
    }

    /** An extended variant of JPopupMenu. */
    private static final class PopupExt extends JPopupMenu {

        /**
         * The version identifier number of this class.
         */
        private static final long serialVersionUID = 1L;

        /** 
         * Creates a new {@link PopupExt} instance.
         */
        public PopupExt() {
            // NOP
        }

        @Override
        public void setLayout(final LayoutManager mgr) {
            // Every layout, including the one JPopupMenu installs during construction, is wrapped,
            // so separator handling survives later setLayout calls.
            super.setLayout(SeparatorHandlerLayout.createWrapper(this, mgr));
        }
    }
}
