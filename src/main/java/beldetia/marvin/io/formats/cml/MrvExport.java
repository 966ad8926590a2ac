package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.mdl.MolfileUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

/**
 * Writes molecules as Marvin documents (MRV), the CML-based XML form: a <code>cml</code> root
 * holding one <code>MDocument</code> per molecule, with its atoms (element, 2D or 3D coordinates,
 * charge, isotope, radical, map number), bonds (order and wedge) and S-groups. This is the plain
 * part of the format that the image exporters embed as the molecule source. The document is written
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
        // The header carries no encoding and no line feed, so the document text stays on one line.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><cml>");
        // The MarvinGUI element is written only for a nonempty settings container.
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
        // The line feed comes after the closing tag, outside the one-line document.
        return "</cml>\n";
    }

    /**
     * Writes a molecule; one without coordinates is written as a copy cleaned to 2D.
     * @param mol the molecule
     * @return its MDocument element
     */
    public Object convert(Molecule mol) throws MolExportException {
        if (mol.getDim() == 0) { // a copy is cleaned to 2D, so that wedges keep the stereo
            mol = mol.cloneMolecule();
            mol.clean(2, "");
        }
        mol = preconvert(mol, true, 1, false);
        StringBuilder sb = new StringBuilder();
        // Each molecule is its own MDocument, so the molID m1 repeats from document to document.
        sb.append("<MDocument><MChemicalStruct><molecule molID=\"m1\"");
        String name = mol.getName();
        if (name != null && name.length() > 0) {
            sb.append(" title=\"").append(escape(name)).append('"');
        }
        sb.append('>');
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            // The S-groups of the whole molecule are written with the atom numbers of the root
            // graph; R-group members get no S-groups.
            appendSgroups(sb, mol, rg.getRoot(), appendGraph(sb, rg.getRoot(), rg.getDim()));
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append('"');
                String range = rg.getRlogicRange(i);
                // ">0" is left out as the plain range; the reader sets a range only when the
                // attribute is there.
                if (range != null && !range.equals(">0")) {
                    sb.append(" rlogicRange=\"").append(escape(range)).append('"');
                }
                sb.append('>');
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    // Member IDs name the group and the member: the second member of the first
                    // group is m2_2.
                    sb.append("<molecule molID=\"m").append(i + 2).append('_').append(j + 1)
                      .append("\">");
                    appendGraph(sb, rg.getRgroupMember(i, j), rg.getDim());
                    sb.append("</molecule>");
                }
                sb.append("</Rgroup>");
            }
        } else {
            appendSgroups(sb, mol, mol, appendGraph(sb, mol, mol.getDim()));
        }
        sb.append("</molecule></MChemicalStruct></MDocument>");
        return sb.toString();
    }

    /**
     * Writes the atoms and bonds of a graph; R-group attachment point atoms become the
     * attachmentPoint attribute of the atom they stand on, text atom properties (such as the
     * labels of the supergraph) <code>label</code> elements of the atom.
     * @return the number in the atom ID of each atom
     */
    private static int[] appendGraph(StringBuilder sb, Molecule mol, int dim) {
        sb.append("<atomArray>");
        boolean is3D = dim == 3;
        int n = 0;
        int[] ids = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Attachment point atoms are not written and keep id 0; they reappear as the
            // attachmentPoint of their neighbour.
            if (a.getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            // IDs run from 1 without gaps over the written atoms: for C, attachment point, O they
            // are a1 and a2.
            ids[i] = ++n;
            sb.append("<atom id=\"a").append(n).append("\" elementType=\"")
              .append(a.getAtno() == MolAtom.RGROUP ? "R" : escape(a.getSymbol())).append('"');
            if (a.getAtno() == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append('"');
            }
            int attach = 0;
            for (int k = 0; k < a.getLigandCount(); k++) {
                if (a.getLigand(k).getAtno() == MolAtom.ATTACH_POINT) {
                    // Ligand orders 1 and 2 are or-ed, so an atom with both attachment points gets
                    // 3, written as "both".
                    attach |= a.getLigandOrder(a.getLigand(k));
                }
            }
            if (attach != 0) {
                sb.append(" attachmentPoint=\"").append(attach == 3 ? "both" : String.valueOf(attach))
                  .append('"');
            }
            // Dimensions other than 2 and 3 write no coordinates.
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
            // A radical code outside the table or on a null entry is not written.
            if (rad > 0 && rad < RADICALS.length && RADICALS[rad] != null) {
                sb.append(" radical=\"").append(RADICALS[rad]).append('"');
            }
            if (a.getAtomMap() > 0) {
                sb.append(" mrvMap=\"").append(a.getAtomMap()).append('"');
            }
            StringBuilder labels = new StringBuilder();
            // Only String-valued properties are written; others are dropped.
            for (String key : a.propertyKeySet()) {
                if (a.getProperty(key) instanceof String) {
                    labels.append("<label dictRef=\"").append(escape(key)).append("\" value=\"")
                          .append(escape((String) a.getProperty(key))).append("\"/>");
                }
            }
            sb.append(labels.length() == 0 ? "/>" : ">" + labels + "</atom>");
        }
        sb.append("</atomArray><bondArray>");
        // Bonds to attachment points are skipped; bond IDs count only the written bonds.
        for (int i = 0, nb = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getAtom1().getAtno() == MolAtom.ATTACH_POINT
                    || b.getAtom2().getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            int t = b.getType();
            // The order is the bond type as a number, aromatic as "A"; MrvImport parses it back
            // the same way.
            String order = t == MolBond.AROMATIC ? "A" : String.valueOf(t);
            sb.append("<bond id=\"b").append(++nb).append("\" atomRefs2=\"a")
              .append(ids[mol.indexOf(b.getAtom1())]).append(" a")
              .append(ids[mol.indexOf(b.getAtom2())]).append("\" order=\"").append(order).append('"');
            // Only the up and down wedges of the first stereo field are written, as W and H.
            int stereo = b.getFlags() & MolBond.STEREO1_MASK;
            if (stereo == MolBond.UP || stereo == MolBond.DOWN) {
                sb.append("><bondStereo>").append(stereo == MolBond.UP ? 'W' : 'H')
                  .append("</bondStereo></bond>");
            } else {
                sb.append("/>");
            }
        }
        sb.append("</bondArray>");
        return ids;
    }

    /**
     * Writes the S-groups of a molecule as <code>molecule</code> elements in its own: the type
     * (<code>role</code>, its molfile name), atoms, subscript (<code>title</code>), connectivity,
     * parent group, <code>expanded</code> for a group shown expanded, attachment atoms
     * (<code>attach</code>, atom:code), multiplier and repeating
     * atoms, data fields, and the brackets (<code>MBracket</code>) with their points.
     * @param ids the number in the atom ID of each atom of the graph
     */
    private static void appendSgroups(StringBuilder sb, Molecule mol, Molecule graph, int[] ids) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // S-group IDs are sg plus index + 1, the numbering parentRef also uses.
            sb.append("<molecule molID=\"sg").append(i + 1).append("\" role=\"")
              .append(MolfileUtil.SGROUP_TYPENAMES[sg.getType()]).append('"');
            attr(sb, "atomRefs", atomRefs(sg.getAtomArray(), graph, ids, false));
            // Attachment atoms are written as ID:code, such as "a3:1 a5:2".
            attr(sb, "attach", atomRefs(sg.getAtomArray(), graph, ids, true));
            attr(sb, "title", sg.getSubscript());
            attr(sb, "connect", sg.getConnectivity() == 0 ? null : String.valueOf(sg.getConnectivity()));
            attr(sb, "parentRef", sg.getParentSgroup() == null ? null
                    : "sg" + (mol.indexOf(sg.getParentSgroup()) + 1));
            // Only Expandable groups in the expanded state get the flag; MrvImport contracts
            // superatom groups without it.
            attr(sb, "expanded", sg.getXState() == Sgroup.XSTATE_X && sg instanceof Expandable ? "true" : null);
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup m = (MultipleSgroup) sg;
                MolAtom[] rep = new MolAtom[m.getRepeatingUnitAtomCount()];
                for (int k = 0; k < rep.length; k++) {
                    rep[k] = m.getRepeatingUnitAtom(k);
                }
                attr(sb, "mult", String.valueOf(m.getMultiplier()));
                attr(sb, "patoms", atomRefs(rep, graph, ids, false));
            }
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                attr(sb, "fieldName", d.getFieldName());
                // Every data field is written, defaults included.
                attr(sb, "fieldType", String.valueOf(d.getFieldType()));
                attr(sb, "fieldData", d.getData());
                attr(sb, "units", d.getUnits());
                attr(sb, "context", d.getContext());
                attr(sb, "queryType", d.getQueryCode());
                attr(sb, "queryOp", d.getQueryOp());
                attr(sb, "x", String.valueOf(d.getX()));
                attr(sb, "y", String.valueOf(d.getY()));
                attr(sb, "detached", String.valueOf(d.isDataDetached()));
                attr(sb, "absolute", String.valueOf(d.isAbsolutePlacement()));
                attr(sb, "unitsShown", String.valueOf(d.isUnitDisplayed()));
                attr(sb, "chars", String.valueOf(d.getDisplayedChars()));
                attr(sb, "lines", String.valueOf(d.getDisplayedLines()));
                attr(sb, "tag", String.valueOf(d.getTag()));
                attr(sb, "pos", String.valueOf(d.getPos()));
            }
            sb.append('>');
            for (MBracket b : sg.getBrackets()) {
                // Any bracket type but round is written as SQUARE.
                sb.append("<MBracket type=\"").append(b.getType() == MBracket.T_ROUND ? "ROUND" : "SQUARE")
                  .append("\">");
                for (int k = 0; k < b.getPointCount(); k++) {
                    DPoint3 p = b.getPoint(k).getLocation();
                    sb.append("<MPoint x=\"").append(p.x).append("\" y=\"").append(p.y).append("\"/>");
                }
                sb.append("</MBracket>");
            }
            sb.append("</molecule>");
        }
    }

    /** The IDs of atoms of a graph, or with attach true those of the attachment atoms with their codes. */
    private static String atomRefs(MolAtom[] atoms, Molecule graph, int[] ids, boolean attach) {
        StringBuilder r = new StringBuilder();
        for (MolAtom a : atoms) {
            int j = graph.indexOf(a);
            // Atoms outside the graph are skipped, so each index j is valid in ids of that graph.
            if (j >= 0 && (!attach || a.getAttach() != 0)) {
                r.append(r.length() == 0 ? "a" : " a").append(ids[j]);
                if (attach) {
                    r.append(':').append(a.getAttach());
                }
            }
        }
        // Null, not an empty string, so attr leaves the attribute out.
        return r.length() == 0 ? null : r.toString();
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String escape(String s) {
        // & goes first so the entities added after it are not escaped again; a line feed becomes
        // &#10; so it keeps the document on one line and survives XML attribute-value
        // normalization, which would turn a literal one into a space.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;");
    }
}
