package beldetia.marvin.uif.shortcut;

import java.util.EventObject;

/**
 * Tells which shortcut of which command was added (type {@link #ADDED}) or
 * removed (type {@link #REMOVED}).
 */
public class ShortcutEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The type of an addition. */
    public static final int ADDED = 1;
    /** The type of a removal. */
    public static final int REMOVED = 2;

    private final int type;
    private final String commandID;
    private final Shortcut shortcut;

    /**
     * Creates an event.
     *
     * @param source the scheme
     * @param type {@link #ADDED} or {@link #REMOVED}
     * @param commandID the command ID
     * @param shortcut the shortcut
     */
    public ShortcutEvent(Object source, int type, String commandID, Shortcut shortcut) {
        super(source);
        this.type = type;
        this.commandID = commandID;
        this.shortcut = shortcut;
    }

    /**
     * Returns the type.
     *
     * @return {@link #ADDED} or {@link #REMOVED}
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the command ID.
     *
     * @return the command ID
     */
    public String getCommandID() {
        return commandID;
    }

    /**
     * Returns the shortcut.
     *
     * @return the shortcut
     */
    public Shortcut getShortcut() {
        return shortcut;
    }
}
