package beldetia.marvin.util.codeassist.toolbar.actions;

/**
 * An action of the tool bar of the code assistant; its code assist factory is stored in it under
 * "AlchemistCodeAssistFactory_Instance".
 */
public interface CodeAssistAction {
}
