package beldetia.marvin.view.swing;

/**
 * Makes the table support of a view panel.
 */
public class TableSupportCreator {

    /**
     * Only the static factory makes table supports, so nothing creates an instance of this class.
     */
    private TableSupportCreator() {
    }

    /**
     * Makes the table support that shows the molecules of a document source in a panel.
     * @param viewPanel the panel
     * @return the table support
     */
    public static TableSupport create(ViewPanel viewPanel) {
        return new TableSupport(viewPanel);
    }
}
