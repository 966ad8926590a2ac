/*
 * Builds and drives the ribbon drawing of a macromolecule component, with one RibbonVisualizer for
 * each protein with more than three CA-CO entries and for each nucleic acid with backbone atoms.
 * Every ribbon shares the list that setGL, draw, label gathering, property changes and removal
 * walk in turn. Draw property strings are turned into the numeric codes the visualizers take. The
 * bounding box is taken from the macromolecule component.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * The secondary structure of the polymers of a macromolecule, drawn as ribbons (one
 * {@link RibbonVisualizer} a chain). Its draw properties begin with "SecondaryStructure.":
 * DrawType (None, Wire, Trace, Tube, PipeAndPlank, RibbonLines, RibbonFlat, CartoonSquare,
 * Cartoon), ColorType (Constant, Residue, Chain, SecondaryStructure, Rainbow, B-factor) and
 * Quality.
 */
public class SecondaryStructureComponent extends GraphicComponent {

    /**
     * The array position is the draw type code passed to setDrawType, so "None" is 0 and "Cartoon"
     * is 8; reordering changes the codes.
     */
    private static final String[] DRAW_TYPES = {"None", "Wire", "Trace", "Tube", "PipeAndPlank",
        "RibbonLines", "RibbonFlat", "CartoonSquare", "Cartoon"};

    private final MacroMoleculeComponent mmc;
    private final List<RibbonVisualizer> ribbons = new ArrayList<RibbonVisualizer>();

    /**
     * Makes the ribbons of the polymers of a macromolecule.
     * @param mmc the macromolecule component
     */
    public SecondaryStructureComponent(MacroMoleculeComponent mmc) {
        this.mmc = mmc;
        modifiesOrigin = false;
        name = "Secondary structure of " + mmc.getName();
        // chain counts every polymer, and rainbow is the running count of CA atoms of earlier
        // proteins, used as each ribbon's palette offset.
        int chain = 0;
        int rainbow = 0;
        MacroMolecule.ComponentIterator it = mmc.getMacroMolecule().getIterator();
        while (it.hasNext()) {
            MacroMolecule.Component c = it.next();
            RibbonVisualizer r = null;
            if (c instanceof MacroMolecule.Protein) {
                MacroMolecule.Protein p = (MacroMolecule.Protein) c;
                int n = p.getCAlphaAtomIterator().getCount();
                // A protein without a ribbon still advances both counters below, so later chains
                // keep their numbers and rainbow colors.
                if (p.getCAlphaAtomIterator().getCaCoCount() > 3) {
                    r = new RibbonVisualizer(p, this);
                    r.setRainbowPalette(rainbow, mmc.getRainbowPalette());
                }
                // With proteins of 50 and 30 CA atoms, the second starts at offset 50; a protein
                // of one CA atom adds nothing.
                rainbow += n > 1 ? n : 0;
            } else if (c instanceof MacroMolecule.NucleicAcid
                    && ((MacroMolecule.NucleicAcid) c).getBackboneAtomIterator().getCount() > 0) {
                r = new RibbonVisualizer((MacroMolecule.NucleicAcid) c, this);
            }
            if (c instanceof MacroMolecule.Polymer) {
                if (r != null) {
                    r.setChainNumber(chain);
                    r.setBFactorPalette(mmc.getBFactorPalette());
                    ribbons.add(r);
                }
                // This is incremented for skipped polymers too, so chain numbers follow the
                // chain's position in the macromolecule.
                chain++;
            }
        }
        boundingBox = mmc.getBoundingBox();
    }

    /** @return the macromolecule component */
    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    @Override
    public void setGL(GL gl, GLU glu) {
        super.setGL(gl, glu);
        for (RibbonVisualizer r : ribbons) {
            r.setGL(gl, glu);
        }
    }

    @Override
    public void draw() {
        if (gl == null || !visible) {
            return;
        }
        for (RibbonVisualizer r : ribbons) {
            r.draw();
        }
    }

    @Override
    public ComponentElement[] getLabelInformation(String type) {
        List<ComponentElement> l = new ArrayList<ComponentElement>();
        for (RibbonVisualizer r : ribbons) {
            for (ComponentElement e : r.getLabelInformation(type)) {
                l.add(e);
            }
        }
        return l.toArray(new ComponentElement[0]);
    }

    @Override
    public void setDrawProperty(String key, String value) {
        // 19 is the length of "SecondaryStructure.", so "SecondaryStructure.DrawType" becomes
        // "DrawType".
        String k = key.startsWith("SecondaryStructure.") ? key.substring(19) : key;
        // Unprefixed keys are ignored, apart from a bare "Quality", which is applied like the
        // prefixed one.
        if (k.equals(key) && !key.equals("Quality")) {
            return;
        }
        storeDrawProperty(key, value);
        for (RibbonVisualizer r : ribbons) {
            if (k.equals("DrawType")) {
                for (int t = 0; t < DRAW_TYPES.length; ++t) {
                    // Spaces are removed and case is ignored, so "Ribbon Flat" selects 6; a value
                    // matching no name leaves the draw type unchanged.
                    if (DRAW_TYPES[t].equalsIgnoreCase(value.replace(" ", ""))) {
                        r.setDrawType(t);
                    }
                }
            } else if (k.equals("ColorType")) {
                // Any unrecognized value, "CPK" included, falls through to 2.
                r.setColorType(value.equalsIgnoreCase("Residue") ? 3 : value.equalsIgnoreCase("Chain") ? 4
                        : value.equalsIgnoreCase("SecondaryStructure") ? 5
                        : value.equalsIgnoreCase("Rainbow") ? RibbonVisualizer.RAINBOW_MODE
                        : value.equalsIgnoreCase("B-factor") ? RibbonVisualizer.B_FACTOR_MODE : 2);
            } else if (k.equals("Quality")) {
                // "low" gives 1, "high" gives 3, anything else 2.
                r.setQuality(value.equalsIgnoreCase("low") ? 1 : value.equalsIgnoreCase("high") ? 3 : 2);
            }
        }
    }

    @Override
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        for (RibbonVisualizer r : ribbons) {
            r.onRemove();
        }
        // Clearing after onRemove leaves later draw and label calls with no ribbons.
        ribbons.clear();
    }
}
