/*
 * Builds the MarvinSpace right-click menu and turns each menu choice into a call on the given
 * GraphicScene. The constructor creates three top-level items, a separator and four submenus
 * (Show, Hide, Fade, Delete), and gives every item a distinct action command string. One shared
 * anonymous listener is registered on all seventeen items and picks the scene operation by
 * comparing that string. Best fit, zoom to pocket and extend selection run at once inside the
 * listener, while every show, hide, fade and delete call is queued with
 * SwingUtilities.invokeLater.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.monitor.Label;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * PopUp menu of MarvinSpace. Constructor of the class creates the whole menu.
 * The selection of the menu items generates certain events in
 * case of all the menu items. The event management process is also built
 * into this class. The functions available in the actual menu:
 * <ul>
 *  <li>Best fit</li>
 *  <li>Zoom to pocket</li>
 *  <li>Extend selection to residues</li>
 *  <li>Show all components, monitors, labels or faded components</li>
 *  <li>Hide selected or unselected components, all monitors, all labels</li>
 *  <li>Fade selected or unselected components</li>
 *  <li>Delete selected components</li>
 *  <li>Delete unselected components</li>
 *  <li>Delete unselected monitors</li>
 *  <li>Delete all labels</li>
 * </ul>
 *
 * <p>Light weight popups are switched off for the menu and its submenus.
 */
public class JMSpacePopupMenu extends JPopupMenu{

    /**
     * Creates a new instance of JMSpacePopupMenu;
     * @param graphicScene a <code>GraphicScene</code> which executes the menu item
     *              managed commands.
     */
    public JMSpacePopupMenu(final GraphicScene graphicScene){
        super();

        // A heavyweight popup gets its own native window, so it can appear above heavyweight AWT
        // components, which would otherwise paint over a lightweight popup.
        setLightWeightPopupEnabled(false);

        JMenuItem itemBestFit=new JMenuItem("Best fit");
        // The action command, not the visible label, is what the listener matches, so this string
        // must equal the one tested in the dispatch chain exactly; an item whose command matches
        // no branch does nothing when chosen.
        itemBestFit.setActionCommand("ResetView");
        JMenuItem itemZoomPocket=new JMenuItem("Zoom to pocket");
        itemZoomPocket.setActionCommand("ZoomPocket");
        JMenuItem itemExtendSelection=
            new JMenuItem("Extend selection to residues");
        itemExtendSelection.setActionCommand("ExtendSelection");

        JMenu menuHide=new JMenu("Hide");
        // Each JMenu shows its items in its own JPopupMenu, so the heavyweight setting made on
        // this popup does not carry over and has to be repeated for every submenu.
        menuHide.getPopupMenu().setLightWeightPopupEnabled(false);
        JMenuItem itemHideSelected=new JMenuItem("Selected");
        itemHideSelected.setActionCommand("HideSelected");
        JMenuItem itemHideUnselected=new JMenuItem("Unselected");
        itemHideUnselected.setActionCommand("HideUnselected");
        JMenuItem itemHideAllMonitors=new JMenuItem("All Monitors");
        itemHideAllMonitors.setActionCommand("HideAllMonitors");
        JMenuItem itemHideAllLabels=new JMenuItem("All Labels");
        itemHideAllLabels.setActionCommand("HideAllLabels");

        JMenu menuFade=new JMenu("Fade");
        menuFade.getPopupMenu().setLightWeightPopupEnabled(false);
        JMenuItem itemFadeSelected=new JMenuItem("Selected");
        // The Hide and Fade submenus both label their items "Selected" and "Unselected", so only
        // the action commands tell them apart in the listener.
        itemFadeSelected.setActionCommand("FadeSelected");
        JMenuItem itemFadeUnselected=new JMenuItem("Unselected");
        itemFadeUnselected.setActionCommand("FadeUnselected");

        JMenu menuDelete=new JMenu("Delete");
        menuDelete.getPopupMenu().setLightWeightPopupEnabled(false);
        JMenuItem itemDeleteSelected=
            new JMenuItem("Selected Components");
        itemDeleteSelected.setActionCommand("DeleteSelected");
        JMenuItem itemDeleteUnselected=
            new JMenuItem("Unselected Components");
        itemDeleteUnselected.setActionCommand("DeleteUnselected");
        JMenuItem itemDeleteUnselectedMonitors=
            new JMenuItem("Unselected Monitors");
        itemDeleteUnselectedMonitors.setActionCommand("DeleteUnselectedMonitors");
        JMenuItem itemDeleteLabels=new JMenuItem("All Labels");
        itemDeleteLabels.setActionCommand("DeleteLabels");

        JMenu menuShow=new JMenu("Show");
        menuShow.getPopupMenu().setLightWeightPopupEnabled(false);
        JMenuItem itemShowAllComponents=new JMenuItem("All Components");
        itemShowAllComponents.setActionCommand("ShowAllComponents");
        JMenuItem itemShowAllMonitors=new JMenuItem("All Monitors");
        itemShowAllMonitors.setActionCommand("ShowAllMonitors");
        JMenuItem itemShowAllLabels=new JMenuItem("All Labels");
        itemShowAllLabels.setActionCommand("ShowAllLabels");
        JMenuItem itemShowFaded=new JMenuItem("Faded");
        itemShowFaded.setActionCommand("ShowFaded");

        // The order of these add calls is the order shown on screen: the three view and selection
        // actions, a separator, then Show, Hide, Fade and Delete.
        add(itemBestFit);
        add(itemZoomPocket);
        add(itemExtendSelection);
        addSeparator();

        add(menuShow);
        // Filling a submenu after it has been added to this popup is fine, because the whole tree
        // is complete before the constructor returns and the menu can be shown.
        menuShow.add(itemShowAllComponents);
        menuShow.add(itemShowAllMonitors);
        menuShow.add(itemShowAllLabels);
        menuShow.add(itemShowFaded);

        add(menuHide);
        menuHide.add(itemHideSelected);
        menuHide.add(itemHideUnselected);
        menuHide.add(itemHideAllMonitors);
        menuHide.add(itemHideAllLabels);

        add(menuFade);
        menuFade.add(itemFadeSelected);
        menuFade.add(itemFadeUnselected);

        add(menuDelete);
        menuDelete.add(itemDeleteSelected);
        menuDelete.add(itemDeleteUnselected);
        menuDelete.add(itemDeleteUnselectedMonitors);
        menuDelete.add(itemDeleteLabels);

        // A single listener serves every item; adding a new item means setting its command, adding
        // a matching branch below and registering the listener on it.
        ActionListener eventListener;

        eventListener=new ActionListener(){
                //--------------------ACTION LISTENER------------------------
                public void actionPerformed(ActionEvent e){

                    // Every registered item had its command set above, so getActionCommand is not
                    // null here, and a command that matches none of the branches falls through
                    // with no effect.
                    if(e.getActionCommand().equals("ResetView")){
                        // Unlike the show, hide, fade and delete branches, this call and the zoom
                        // below run directly on the event thread before the listener returns.
                        graphicScene.getEventHandler().resetView();

                    }else if(e.getActionCommand().equals("ZoomPocket")){
                        graphicScene.getEventHandler().zoomToPocket();

                    }else if(e.getActionCommand().equals("ExtendSelection")){
                        // With no active cell there is nothing to extend, so the branch quietly
                        // does nothing.
                        GraphicCell cell=graphicScene.getActiveCell();
                        if(cell!=null){
                            // The cell's iterator is raw, so each element is cast to
                            // GraphicComponent by hand.
                            Iterator iter=cell.getComponentIterator();
                            while(iter.hasNext()){
                                GraphicComponent gc=(GraphicComponent)
                                                    iter.next();
                                // Only macromolecule components hold visualizers; any other
                                // component type in the cell is skipped.
                                if(gc instanceof MacroMoleculeComponent){
                                    MacroMoleculeComponent mgc=
                                        (MacroMoleculeComponent)gc;
                                    // A macromolecule component's own iterator yields its
                                    // visualizers, walked here in a second, nested loop.
                                    Iterator iterVisualizers=
                                        mgc.getComponentIterator();
                                    while(iterVisualizers.hasNext()){
                                        MacroMoleculeComponent.MoleculeVisualizer mv=
                                            (MacroMoleculeComponent.MoleculeVisualizer)
                                        iterVisualizers.next();
                                        // Only polymer visualizers take part in extending the
                                        // selection; other visualizers of the same molecule stay
                                        // as they are.
                                        if(mv instanceof PolymerVisualizer){
                                            ((PolymerVisualizer)mv).
                                                extendSelectionToResidues();
                                        }
                                    }
                                }
                            }
                        }
                    
                    }else if(e.getActionCommand().equals("ShowAllComponents")){
                        // invokeLater queues the scene change on the event dispatch thread to run
                        // after the current event, including the menu action, has finished, and
                        // this branch returns at once.
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.showAllComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("ShowAllMonitors")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.showAllMonitors();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("ShowAllLabels")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Passing Label.class makes this a show call for the Label
                                    // type, in place of the no-argument form used for all
                                    // components.
                                    graphicScene.showAllComponents(
                                        Label.class);
                                }
                            });    
                    }else if(e.getActionCommand().equals("ShowFaded")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Brings back components that an earlier Fade choice dimmed.
                                    graphicScene.showFaded();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("HideAllMonitors")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.hideAllMonitors();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("HideAllLabels")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Hide-all for labels also goes through the class-argument
                                    // form with Label.class, mirroring the Show All Labels branch.
                                    graphicScene.hideAllComponents(Label.class);
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("HideSelected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Hide Selected and Hide Unselected split the scene by the
                                    // current selection; both keep the components, unlike the
                                    // Delete branches.
                                    graphicScene.hideSelectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("HideUnselected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.hideUnselectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("FadeSelected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Fade Selected and Fade Unselected differ only in which side
                                    // of the current selection is faded.
                                    graphicScene.fadeSelectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("FadeUnselected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.fadeUnselectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("DeleteSelected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Delete Selected Components removes the selected components
                                    // from the scene, while the next branch removes everything not
                                    // selected.
                                    graphicScene.removeSelectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("DeleteUnselected")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    graphicScene.removeUnselectedComponents();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("DeleteUnselectedMonitors")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Only monitors outside the current selection are removed
                                    // here; selected monitors remain.
                                    graphicScene.removeUnselectedMonitors();
                                }
                            });    
                    
                    }else if(e.getActionCommand().equals("DeleteLabels")){
                        SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    // Remove-all is called with Label.class, so this branch
                                    // deletes labels only, matching the All Labels item of the
                                    // Delete submenu.
                                    graphicScene.removeAllComponents(Label.class);
                                }
                            });                                            
                    }
                }
            };

        //-----------------------ADDING INTO LISTENERS--------------------------

        itemBestFit.addActionListener(eventListener);
        // Every item needs this registration; an item created and added to a menu but not
        // registered would show up and do nothing.
        itemZoomPocket.addActionListener(eventListener);
        itemExtendSelection.addActionListener(eventListener);
        
        // The four Show items share the same listener as the rest.
        itemShowAllComponents.addActionListener(eventListener);
        itemShowAllMonitors.addActionListener(eventListener);
        itemShowAllLabels.addActionListener(eventListener);
        itemShowFaded.addActionListener(eventListener);
        
        // The Hide items are registered in two groups, monitors and labels first, then
        // selection-based hiding.
        itemHideAllMonitors.addActionListener(eventListener);
        itemHideAllLabels.addActionListener(eventListener);

        itemHideSelected.addActionListener(eventListener);
        itemHideUnselected.addActionListener(eventListener);

        itemFadeSelected.addActionListener(eventListener);
        itemFadeUnselected.addActionListener(eventListener);

        // The four Delete items finish the registrations, giving seventeen in all, one for each
        // item created above.
        itemDeleteSelected.addActionListener(eventListener);
        itemDeleteUnselected.addActionListener(eventListener);
        itemDeleteUnselectedMonitors.addActionListener(eventListener);
        itemDeleteLabels.addActionListener(eventListener);
    }
}
