/*
 * An Action that carries a name, an icon and an enabled state but does nothing when fired.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class NullAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public NullAction() {
        super();
    }

    public NullAction(String name) {
        super(name);
    }

    /**
     * AbstractAction starts enabled, so the flag is applied after construction.
     */
    public NullAction(String name, boolean enabled) {
        super(name);
        setEnabled(enabled);
    }

    public NullAction(String name, Icon icon) {
        super(name, icon);
    }

    public void actionPerformed(ActionEvent e) {}

}
