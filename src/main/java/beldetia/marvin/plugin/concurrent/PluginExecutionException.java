/*
 * An ExecutionException that also carries a CalculatorPlugin. Either constructor sets the plugin
 * along with the cause and an optional message, and getPlugin returns it unchanged.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

import java.util.concurrent.ExecutionException;

public class PluginExecutionException extends ExecutionException {
    /**
     * Both constructors assign this, so it stays null only when a null plugin is passed in.
     */
    private CalculatorPlugin plugin = null;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable th) {
        super(th);
        this.plugin = plugin;
    }

    public PluginExecutionException(CalculatorPlugin plugin, String str, Throwable th) {
        super(str, th);
        this.plugin = plugin;
    }

    /**
     * The plugin that threw the exception.
     */
    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}
