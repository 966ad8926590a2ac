/*
 * Adapts the multiple-molecule display to the Markush enumeration plugin. It reads one display
 * parameter and treats the plugin's first result type "count" as the default display. It leaves
 * the clean decision to the plugin and builds a title from the plugin's counts. The title and
 * maximum count read values that the plugin sets when it runs.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

/**
 * MarkushEnumerationPluginDisplay.java
 *
 * <p>
 * A display class for the <code>MarkushEnumerationPlugin</code> that overrides the default title setting
 * </p>
 *
 */
public class MarkushEnumerationPluginDisplay extends MultipleMoleculeDisplay {
    private boolean fusedMultipleMoleculeDisplay;

    @Override
    public void setParameters(Properties p) {
        fusedMultipleMoleculeDisplay = "true".equalsIgnoreCase(p.getProperty("fusedmultiplemoleculedisplay"));
    }

    @Override
    protected boolean isDefaultDisplay() {
        // The plugin puts "count" first only in countonly mode.
        return "count".equals(getPlugin().getResultTypes()[0]);
    }

    @Override
    protected boolean isFusedMultipleMoleculeDisplay() {
        return fusedMultipleMoleculeDisplay;
    }

    @Override
    protected boolean isCleanNeeded() {
        // Cleaning is needed only when the plugin has neither scaffold alignment nor coloring set.
        return ((MarkushEnumerationPlugin) getPlugin()).isCleanNeeded();
    }

    @Override
    protected String getCleaningOptions() {
        return "t2000";
    }

    @Override
    public String getTitle() {
        if (isDefaultDisplay()) {
            return super.getTitle();
        } else {
            try {
                MarkushEnumerationPlugin plugin = (MarkushEnumerationPlugin) getPlugin();
                // The size string is null only for random enumeration, which picks the "random
                // structures" title.
                String size = plugin.getLibrarySizeString();
                if (size != null) {
                    long total = plugin.getStructureCount();
                    // The record maximum is capped by a total that fits a long, e.g. total 12 with
                    // maximum 100 gives "12 out of 12".
                    long displayed = getLimitedResultSource().getRecordCountMax();
                    // -1 means the structure count overflowed
                    if (total != -1 && total < displayed) {
                        displayed = total;
                    }

                    // With a valence filter the shown number is only an upper bound.
                    return super.getTitle() + ": " + (plugin.isFiltered() ? "max. " : plugin.isApproximateCount() ? "~" : "") + displayed + " out of " +
                            (plugin.isApproximateCount() ? "~" : "") + size + " structures";
                } else {
                    return super.getTitle() + ": " + getLimitedResultSource().getRecordCountMax() + " random structures";
                }
            } catch (PluginException ex) {
                // If counting fails, the plain title is shown.
                return super.getTitle();
            }
        }
    }

    @Override
    protected long getMaxCount() throws PluginException {
        return ((MarkushEnumerationPlugin) getPlugin()).getLimitedStructureCount();
    }

}
