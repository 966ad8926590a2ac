package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Handles several actions and state of the dialog.
 * 
 */
public final class LRUModel {

    /** Data model of the choosable characters. */
    private final CharacterModel model;

    /** The owner component. */
    private final Component component;
    
    /** The maximal number of symbols to show. */
    private final int maxActionCount;

    /** The actions of the recently inserted symbols. */
    private Collection<Action> actions;

    /** Opens a new dialog with the UI to choose general purpose symbols. */
    private Action moreSymbolsAction;

    /**
     * Constructs a new {@code LRUModel} object.
     * 
     * @param model
     *            data model of the choosable characters
     * @param component
     *            the owner component
     * @param maxActionCount
     *            the maximal number of symbols to show
     */
    public LRUModel(CharacterModel model, Component component, int maxActionCount) {
        this.model = model;
        this.component = component;
        this.maxActionCount = maxActionCount;
        
        initSwingModels();
    }
    
    /**
     * Initializes the Swing based models, like actions.
     */
    private void initSwingModels() {
        this.moreSymbolsAction = new MoreSymbolsAction();
        
        actions = new ArrayList<Action>();
        for (Symbol s : head(model.getSymbols(), maxActionCount)) {
            actions.add(new SymbolAction(s));
        }
    }
    
    /**
     * Returns the first {@code maxCount} element of the {@code collection}.
     * 
     * @param <E> the type of the elements
     * @param collection the collection to traverse
     * @param maxCount maximal length of the sub collection
     * 
     * @return the first {@code maxCount} elements of the collection
     */
    private static <E> Collection<E> head(Collection<E> collection, int maxCount) {
        // Returns the collection itself when it is short enough, otherwise a copy of its first
        // maxCount elements.
        if (collection.size() <= maxCount) {
            return collection;
        }
        else {
            return new ArrayList<E>(collection).subList(0, maxCount);
        }
    }

    /**
     * Opens the symbols dialog.
     */
    protected void openSymbolsDialog() {
        // Opens the full dialog over the same CharacterModel, so its selection and recent list are
        // shared.
        new SymbolsDialog(SwingUtilities.getWindowAncestor(component), new SymbolsPM(model)).open();
    }

    protected void insert(Symbol s) {
        model.setSymbol(s);
        model.insert();
    }

    public Action[] getSymbolActions() {
        return actions.toArray(new Action[actions.size()]);
    }

    public Action getMoreSymbolsAction() {
        return moreSymbolsAction;
    }

    private class MoreSymbolsAction extends AbstractAction {

        public MoreSymbolsAction() {
            super("More Symbols...");
            putValue(SMALL_ICON, new ImageIcon(
                    LRUModel.class.getResource("/beldetia/icons/marvin/font/symbol16.png")));
            putValue(MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(SHORT_DESCRIPTION, "Insert Symbol");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            openSymbolsDialog();
        }
    }

    private class SymbolAction extends AbstractAction {

        private final Symbol symbol;

        public SymbolAction(Symbol symbol) {
            this.symbol = symbol;
            // The font family is inserted unquoted, so a family name containing spaces may not be
            // applied in the HTML.
            putValue(NAME, "<html><font face=" + symbol.getFontFamily() 
                            + " style=\"font-size:12px\">" 
                            + Symbol.newString(symbol.getCharacter()) 
                            + "</font>"
                            + "</html>");
            putValue(SHORT_DESCRIPTION, symbol.toString());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            insert(symbol);
        }
    }
}
