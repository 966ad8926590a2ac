package beldetia.marvin.uif.model;

/**
 * A separator line in a menu, pop-up or tool bar.
 */
public class Separator extends DefaultItem {

    private static final long serialVersionUID = 1L;

    private static final String PREFIX = "separator-";

    /**
     * Creates a separator.
     *
     * @param id the ID of the separator, unique within its group
     */
    public Separator(String id) {
        // Separators carry no display properties.
        super(id, null);
    }

    /**
     * Creates a separator whose ID is not yet used in the given group.
     *
     * @param group the group the separator is meant for
     * @return the new separator
     */
    public static Separator createSeparatorFor(ItemGroup group) {
        // Candidates run separator-1, separator-2, … up to the first one the group's indexOf does
        // not find; with a null group separator-1 is returned at once.
        int i = 0;
        String id;
        do {
            id = PREFIX + (++i);
        } while (group != null && group.indexOf(id) != -1);
        return new Separator(id);
    }

    /**
     * Returns {@code true}.
     *
     * @return {@code true}
     */
    @Override
    public boolean isSeparator() {
        return true;
    }
}
