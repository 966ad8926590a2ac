package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Writes molecules as Marvin documents (MRV), the CML-based XML form: a <code>cml</code> root
 * holding one <code>MDocument</code> per molecule, with its atoms (element, 2D or 3D coordinates,
 * charge, isotope, radical, map number) and bonds (order and wedge). This is the plain part of
 * the format that the image exporters embed as the molecule source. The document is written
 * on one line: the PNG writer keeps such a text in the compressed <code>zTXt</code> chunk that
 * the PNG importer reads, while a text with line feeds goes to an <code>iTXt</code> chunk.
 */
public class MrvExport extends MolExportModule {

    /** The radical attribute values by radical code; also read by {@link MrvImport}. */
    static final String[] RADICALS = {null, "monovalent", "divalent", "trivalent", null,
                                              null, "divalent1", null, null, null, "divalent3"};

    /**
     * Opens the document.
     * @return the XML header and the opening <code>cml</code> tag
     */
    public Object open(String options, MPropertyContainer mpc) throws MolExportException {
        super.open(options, mpc);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><cml>");
        if (guiProperties != null && guiProperties.size() > 0) {
            sb.append("<MarvinGUI>");
            for (String key : guiProperties.getKeys()) {
                sb.append("<property title=\"").append(escape(key)).append("\"><scalar>")
                  .append(escape(guiProperties.get(key).convertToString())).append("</scalar></property>");
            }
            sb.append("</MarvinGUI>");
        }
        return sb.toString();
    }

    /** The window settings written with the molecules, or null. */
    private MPropertyContainer guiProperties;

    /**
     * Sets the window settings (display options) written at the start of the document.
     * @param gpc the settings, or null
     */
    public void setGlobalGUIProperties(MPropertyContainer gpc) {
        guiProperties = gpc;
    }

    /**
     * Closes the document.
     * @return the closing <code>cml</code> tag
     */
    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    /**
     * Writes a molecule.
     * @param mol the molecule
     * @return its MDocument element
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        StringBuilder sb = new StringBuilder();
        sb.append("<MDocument><MChemicalStruct><molecule molID=\"m1\"");
        String name = mol.getName();
        if (name != null && name.length() > 0) {
            sb.append(" title=\"").append(escape(name)).append('"');
        }
        sb.append('>');
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            appendGraph(sb, rg.getRoot(), rg.getDim());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append('"');
                String range = rg.getRlogicRange(i);
                if (range != null && !range.equals(">0")) {
                    sb.append(" rlogicRange=\"").append(escape(range)).append('"');
                }
                sb.append('>');
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    sb.append("<molecule molID=\"m").append(i + 2).append('_').append(j + 1)
                      .append("\">");
                    appendGraph(sb, rg.getRgroupMember(i, j), rg.getDim());
                    sb.append("</molecule>");
                }
                sb.append("</Rgroup>");
            }
        } else {
            appendGraph(sb, mol, mol.getDim());
        }
        sb.append("</molecule></MChemicalStruct></MDocument>");
        return sb.toString();
    }

    /**
     * Writes the atoms and bonds of a graph; R-group attachment point atoms become the
     * attachmentPoint attribute of the atom they stand on, text atom properties (such as the
     * labels of the supergraph) <code>label</code> elements of the atom.
     */
    private static void appendGraph(StringBuilder sb, Molecule mol, int dim) {
        sb.append("<atomArray>");
        boolean is3D = dim == 3;
        int n = 0;
        int[] ids = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            ids[i] = ++n;
            sb.append("<atom id=\"a").append(n).append("\" elementType=\"")
              .append(a.getAtno() == MolAtom.RGROUP ? "R" : escape(a.getSymbol())).append('"');
            if (a.getAtno() == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append('"');
            }
            int attach = 0;
            for (int k = 0; k < a.getLigandCount(); k++) {
                if (a.getLigand(k).getAtno() == MolAtom.ATTACH_POINT) {
                    attach |= a.getLigandOrder(a.getLigand(k));
                }
            }
            if (attach != 0) {
                sb.append(" attachmentPoint=\"").append(attach == 3 ? "both" : String.valueOf(attach))
                  .append('"');
            }
            if (is3D) {
                sb.append(" x3=\"").append(a.getX()).append("\" y3=\"").append(a.getY())
                  .append("\" z3=\"").append(a.getZ()).append('"');
            } else if (dim == 2) {
                sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append('"');
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append('"');
            }
            int rad = a.getRadical();
            if (rad > 0 && rad < RADICALS.length && RADICALS[rad] != null) {
                sb.append(" radical=\"").append(RADICALS[rad]).append('"');
            }
            if (a.getAtomMap() > 0) {
                sb.append(" mrvMap=\"").append(a.getAtomMap()).append('"');
            }
            StringBuilder labels = new StringBuilder();
            for (String key : a.propertyKeySet()) {
                if (a.getProperty(key) instanceof String) {
                    labels.append("<label dictRef=\"").append(escape(key)).append("\" value=\"")
                          .append(escape((String) a.getProperty(key))).append("\"/>");
                }
            }
            sb.append(labels.length() == 0 ? "/>" : ">" + labels + "</atom>");
        }
        sb.append("</atomArray><bondArray>");
        for (int i = 0, nb = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getAtom1().getAtno() == MolAtom.ATTACH_POINT
                    || b.getAtom2().getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            int t = b.getType();
            String order = t == MolBond.AROMATIC ? "A" : String.valueOf(t);
            sb.append("<bond id=\"b").append(++nb).append("\" atomRefs2=\"a")
              .append(ids[mol.indexOf(b.getAtom1())]).append(" a")
              .append(ids[mol.indexOf(b.getAtom2())]).append("\" order=\"").append(order).append('"');
            int stereo = b.getFlags() & MolBond.STEREO1_MASK;
            if (stereo == MolBond.UP || stereo == MolBond.DOWN) {
                sb.append("><bondStereo>").append(stereo == MolBond.UP ? 'W' : 'H')
                  .append("</bondStereo></bond>");
            } else {
                sb.append("/>");
            }
        }
        sb.append("</bondArray>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
