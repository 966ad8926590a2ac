/*
 * Collects the display-option actions of a MolPanel, registers each one with this Collaction, and
 * builds Swing menus from them. The constructor creates every action from one shared resource
 * bundle. It keeps the choice groups in rbPropActions and the on/off toggles in flagPropActions,
 * in the same order that setDispOpts decodes the bits of an integer mask. setDispOptsExt reads a
 * second, extended mask for two more toggles. The create*Menu methods place the same action
 * objects into submenus, so a menu item and the mask setters share one selection state.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomPropertiesVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LonePairsAutoCalc;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.RLogicVisibleAction;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.common.swing.action.ValencePropertiesVisibleAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

/**
 * <p>This class contains actions and menus for display options.
 *
 */
public class DispOptsActions extends Collaction implements DispOptConsts {

  /**
   * Maps each entry of COLOR_SCHEMES to the label at the same position in the colorSchemeLabels
   * resource list; getColorSchemeName reads it.
   */
  private static final Hashtable COLOR_SCHEME_NAMES;

  /**
   * One bundle, keyed by this class's name, supplies the texts for every action constructor and
   * menu builder here.
   */
  private static final ResourceBundle RESOURCES =
      BasicActions.getResourceBundle(DispOptsActions.class.getName());

  static {
    COLOR_SCHEME_NAMES = new Hashtable();
    // The label list must have at least as many entries as COLOR_SCHEMES, because the loop below
    // indexes it by the scheme position.
    String[] schemenames = MStringTokenizer.getStringArrayRC(
        "colorSchemeLabels", RESOURCES);
    for (int i = 0; i < COLOR_SCHEMES.length; i++) {
      COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], schemenames[i]);
    }
  }

  /**
   * Groups that each hold one selected index among exclusive choices; the index order must match
   * the mask and offset pairs in setDispOpts.
   */
  private ToggleButtonActionGroup[] rbPropActions;
  private ToggleButtonActionGroup   implicitHActions;
  private ToggleButtonActionGroup   navmodeActions;
  private ToggleButtonActionGroup   colorSchemeActions;
  private ToggleButtonActionGroup   renderingActions;
  private ToggleButtonActionGroup   dispQualityActions;
  private ToggleButtonActionGroup   chiralitySupportActions;

  /**
   * Single on/off toggles; for the first eleven slots the order must match the flagopts array in
   * setDispOpts.
   */
  private ToggleButtonAction[]      flagPropActions;
  private ToggleButtonAction        absLabelVisibleAction;
  private ToggleButtonAction        setColoringEnabledAction;
  private ToggleButtonAction        atomSymbolsVisibleAction;
  private ToggleButtonAction        grinvVisibleAction;
  private ToggleButtonAction        atomNumbersVisibleAction;
  private ToggleButtonAction        atomPropertiesVisibleAction;
  private ToggleButtonAction        atomMappingVisibleAction;
  private ToggleButtonAction        lonePairsVisibleAction;
  private ToggleButtonAction        lonePairsAutoCalcAction;
  private ToggleButtonAction        valencePropertiesVisibleAction;
  private ToggleButtonAction        bondLengthVisibleAction;
  private ToggleButtonAction        rgroupsVisibleAction;
  /**
   * Kept out of flagPropActions, so only setDispOptsExt and its menu item change its state.
   */
  private ToggleButtonAction        rlogicVisibleAcion;
  private ToggleButtonAction        ezVisibleAction;

  /**
   * <p>Constructor. Initializes all the actions. Adds them into this
   * Collaction as well.
   */
  public DispOptsActions(MolPanel panel, int[] modes, String navmodeName) {
    add(navmodeActions = new NavmodeActions(RESOURCES, panel, navmodeName, modes));
    add(implicitHActions = new ImplicitHActions(RESOURCES, panel));
    add(colorSchemeActions = new ColorSchemeActions(RESOURCES, panel));
    add(renderingActions = new RenderingActions(RESOURCES, panel));
    add(dispQualityActions = new DispQualityActions(RESOURCES, panel));
    add(chiralitySupportActions = new ChiralitySupportActions(RESOURCES, panel));

    // Slot i here is decoded from masks[2*i] and masks[2*i+1] in setDispOpts, so reordering this
    // array means reordering those pairs too.
    rbPropActions = new ToggleButtonActionGroup[6];
    rbPropActions[0] = implicitHActions;
    rbPropActions[1] = navmodeActions;
    rbPropActions[2] = colorSchemeActions;
    rbPropActions[3] = renderingActions;
    rbPropActions[4] = dispQualityActions;
    rbPropActions[5] = chiralitySupportActions;

    add(setColoringEnabledAction = new SetColoringEnabledAction(RESOURCES, panel));
    add(atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(RESOURCES, panel));
    add(grinvVisibleAction = new GrinvVisibleAction(RESOURCES, panel));
    add(atomNumbersVisibleAction = new AtomNumbersVisibleAction(RESOURCES, panel));
    add(atomPropertiesVisibleAction = new AtomPropertiesVisibleAction(RESOURCES, panel));
    add(atomMappingVisibleAction = new AtomMappingVisibleAction(RESOURCES, panel));
    add(lonePairsVisibleAction = new LonePairsVisibleAction(RESOURCES, panel));
    // This action is registered and shown in the misc menu, but it is not placed in
    // flagPropActions, so neither mask setter changes it.
    add(valencePropertiesVisibleAction = new ValencePropertiesVisibleAction(RESOURCES, panel));
    add(bondLengthVisibleAction = new BondLengthVisibleAction(RESOURCES, panel));
    add(rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, panel));
    add(ezVisibleAction = new EzVisibleAction(RESOURCES, panel));
    add(absLabelVisibleAction = new AbsLabelVisibleAction(RESOURCES, panel));
    add(lonePairsAutoCalcAction = new LonePairsAutoCalc(RESOURCES, panel));
    add(rlogicVisibleAcion = new RLogicVisibleAction(RESOURCES, panel));

    // Index 11 lies beyond the eleven flag bits that setDispOpts reads, so
    // atomPropertiesVisibleAction is set through setDispOptsExt instead.
    flagPropActions = new ToggleButtonAction[13];
    flagPropActions[0] = setColoringEnabledAction;
    flagPropActions[1] = atomSymbolsVisibleAction;
    flagPropActions[2] = grinvVisibleAction;
    flagPropActions[3] = atomNumbersVisibleAction;
    flagPropActions[4] = atomMappingVisibleAction;
    flagPropActions[5] = lonePairsVisibleAction;
    flagPropActions[6] = bondLengthVisibleAction;
    flagPropActions[7] = rgroupsVisibleAction;
    flagPropActions[8] = ezVisibleAction;
    flagPropActions[9] = absLabelVisibleAction;
    flagPropActions[10] = lonePairsAutoCalcAction;
    flagPropActions[11] = atomPropertiesVisibleAction;
  }

  /**
   * <p>Initializes keyboard accelerators for the navigation mode
   * actions.</p>
   */
  @Override
  public void initAccelerators(JComponent component) {
    // The parent bindings come first. The navigation-mode keys are then mapped with
    // WHEN_IN_FOCUSED_WINDOW, so they fire while any part of the component's window has focus.
    super.initAccelerators(component);
    navmodeActions.initInputMap(component, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * <p>Sets display options according to the specified mask.</p>
   *
   * @param opts Bit mask describing display options.
   */
  public void setDispOpts(int opts) {
    // display options: mask and shift for each group of rbPropActions
    int[] masks = new int[] {
        //ImplicitH
        IMPLICITH_MASK, 0,
        //NavMode
        0, MM_OFFSET,
        //ColorScheme
        COLORS_MASK, COLORS_OFFSET,
        //Rendering
        RENDERING_MASK, RENDERING_OFFSET,
        //DispQuality
        QUALITY_MASK, QUALITY_OFFSET,
        //chirality
        RS_MASK, RS_OFFSET
    };
    // Each group's index is (opts & mask) >> offset. For example, a mask of 0x30 with offset 4 and
    // opts containing 0x20 selects index 2.
    for (int i = 0; i < rbPropActions.length; i++) {
      int mask = masks[2 * i];
      int sel = (opts & mask) >> masks[2 * i + 1];
      // The navigation group has a zero mask, so the loop skips it; its state is set from MM_MODES
      // just below.
      if (mask != 0) {
        rbPropActions[i].setSelectedIndex(sel);
      }
    }
    // misc options
    try {
      // If setValue rejects the mode with IllegalArgumentException, the current navigation mode
      // stays as it is and the remaining flags are still applied.
      navmodeActions.setValue(MM_MODES[(opts & MM_MASK) >> MM_OFFSET]);
    }
    catch (IllegalArgumentException e) {
      // ignored
    }
    // flag bits in the order of flagPropActions
    int[] flagopts = new int[] {
      SET_SCHEME_FLAG,
      ATSYM_FLAG,
      GRINV_FLAG,
      ATNUM_FLAG,
      ATMAP_FLAG,
      LP_FLAG,
      BONDLEN_FLAG,
      RGROUPS_FLAG,
      EZ_FLAG,
      ABS_FLAG,
      LP_AUTO_FLAG
    };

    // Each bit that is present selects its toggle and each bit that is absent clears it, so every
    // one of these eleven toggles is overwritten on every call.
    for (int i = 0; i < flagopts.length; i++) {
      boolean selected = ((opts & flagopts[i]) != 0);
      flagPropActions[i].setSelected(selected);
    }
  }

   /**<p> Sets display options*/
   public void setDispOptsExt(int opts) {
     // Only the RLOGIC_FLAG and ATPROP_FLAG bits of the extended options are read; all other bits
     // are ignored.
     rlogicVisibleAcion.setSelected((opts&RLOGIC_FLAG)!=0);
     // These two toggles are driven only by this extended mask; setDispOpts never changes them.
     atomPropertiesVisibleAction.setSelected((opts&ATPROP_FLAG)!=0);
  }

  /**
   * <p>Gets the name of the specified color scheme.</p>
   *
   * @param colorScheme the color scheme
   *
   * @return Name of the specified color scheme.
   */
  public static String getColorSchemeName(String colorScheme) {
    // An unknown scheme gives null, and a null argument makes Hashtable throw
    // NullPointerException.
    return (String)COLOR_SCHEME_NAMES.get(colorScheme);
  }

  public ToggleButtonActionGroup getNavmodeActions() {
    return navmodeActions;
  }

  public ToggleButtonActionGroup getImplicitHActions() {
    return implicitHActions;
  }

  public ToggleButtonActionGroup getColorSchemeActions() {
    return colorSchemeActions;
  }

  public ToggleButtonActionGroup getRenderingActions() {
    return renderingActions;
  }

  public ToggleButtonActionGroup getDispQualityActions() {
    return dispQualityActions;
  }

  public ToggleButtonActionGroup getChiralitySupportActions() {
    return chiralitySupportActions;
  }

  public ToggleButtonAction getAbsLabelVisibleAction() {
    return absLabelVisibleAction;
  }

  public ToggleButtonAction getSetColoringEnabledAction() {
    return setColoringEnabledAction;
  }

  public ToggleButtonAction getAtomSymbolsVisibleAction() {
    return atomSymbolsVisibleAction;
  }

  public ToggleButtonAction getGrinvVisibleAction() {
    return grinvVisibleAction;
  }

  public ToggleButtonAction getAtomNumbersVisibleAction() {
    return atomNumbersVisibleAction;
  }

  public ToggleButtonAction getAtomPropertiesVisibleAction() {
    return atomPropertiesVisibleAction;
  }

  public ToggleButtonAction getAtomMappingVisibleAction() {
    return atomMappingVisibleAction;
  }

  public ToggleButtonAction getLonePairsVisibleAction() {
    return lonePairsVisibleAction;
  }

  public ToggleButtonAction getValencePropertiesVisibleAction() {
    return valencePropertiesVisibleAction;
  }

  public ToggleButtonAction getLonePairsAutoCalcAction() {
    return lonePairsAutoCalcAction;
  }

  /**This function creates the "hydrogens" submenu*/
  public JMenu createHydrogenMenu(boolean asPopup) {
    // Popup menus get 44-pixel icons; menu-bar menus pass 0.
    int iconsize = asPopup ? 44 : 0;
    JMenu menu = SwingUtil.createMenu(RESOURCES, "hydrogens", !asPopup); //$NON-NLS-1$
    // The component name lets other code find this menu by name.
    menu.setName("hydrogens.view"); //$NON-NLS-1$
    // Fills the menu with one item per choice of the implicit-hydrogen group, so it shares the
    // selection that setDispOpts sets.
    implicitHActions.addTo(menu, 0, iconsize);
    return menu;
  }

  /**This function creates the "stereo" submenu*/
  public JMenu createStereoMenu(boolean asPopup) {
    int iconsize = asPopup ? 44 : 0;
    JMenu menu = SwingUtil.createMenu(RESOURCES, "stereo", !asPopup); //$NON-NLS-1$
    menu.setName("stereo.view"); //$NON-NLS-1$

      // chirality
    JMenu menu_stereo = SwingUtil.createMenu(RESOURCES, "chirality", !asPopup); //$NON-NLS-1$
    // The chirality choices go into a nested submenu; the E/Z and absolute-label toggles are added
    // to the stereo menu itself, after it.
    menu.add(menu_stereo);
    menu_stereo.setName("chirality.stereo.view"); //$NON-NLS-1$
    chiralitySupportActions.addTo(menu_stereo, 0, iconsize);
    ezVisibleAction.addTo(menu, iconsize);
    absLabelVisibleAction.addTo(menu, iconsize);
    return menu;
  }

  /**This function creates the "miscellaneous" submenu*/
  public JMenu createMiscMenu(boolean asPopup) {
    int iconsize = asPopup ? 44 : 0;
    JMenu menu = SwingUtil.createMenu(RESOURCES, "misc", !asPopup); //$NON-NLS-1$
    menu.setName("misc.view"); //$NON-NLS-1$
    // Toggles are split by separators into three blocks: labels and measurements, lone pairs, and
    // R-group, R-logic and valence items.
    atomNumbersVisibleAction.addTo(menu, iconsize);
    atomPropertiesVisibleAction.addTo(menu, iconsize);
    atomMappingVisibleAction.addTo(menu, iconsize);
    grinvVisibleAction.addTo(menu, iconsize);
    bondLengthVisibleAction.addTo(menu, iconsize);
    menu.add(new JSeparator());
    lonePairsVisibleAction.addTo(menu,iconsize);
    menu.add(new JSeparator());
    rgroupsVisibleAction.addTo(menu,iconsize);
    rlogicVisibleAcion.addTo(menu,iconsize);
    valencePropertiesVisibleAction.addTo(menu,iconsize);
    return menu;
  }
  /**
   * <p>Creates the menu belonging to these actions.</p>
   *
   * @return A Menu with name <code>pages</code>.
   */
   public JMenu createMenu() {
    // Delegates with asPopup false, giving the menu-bar form.
    return createMenu(false);
  }

  public JMenu createMenu(boolean asPopup) {
    // Only the menu shell for the pages key is built from RESOURCES; no actions of this class are
    // added to it here.
    return SwingUtil.createMenu(RESOURCES, "pages", !asPopup); //$NON-NLS-1$
  }

}
