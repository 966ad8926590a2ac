package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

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
        return "<?xml version=\"1.0\"?><cml>";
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
        sb.append("><atomArray>");
        boolean is3D = mol.getDim() == 3;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"")
              .append(escape(a.getSymbol())).append('"');
            if (is3D) {
                sb.append(" x3=\"").append(a.getX()).append("\" y3=\"").append(a.getY())
                  .append("\" z3=\"").append(a.getZ()).append('"');
            } else if (mol.getDim() == 2) {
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
            sb.append("/>");
        }
        sb.append("</atomArray><bondArray>");
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int t = b.getType();
            String order = t == MolBond.AROMATIC ? "A" : String.valueOf(t);
            sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a")
              .append(mol.indexOf(b.getAtom1()) + 1).append(" a")
              .append(mol.indexOf(b.getAtom2()) + 1).append("\" order=\"").append(order).append('"');
            int stereo = b.getFlags() & MolBond.STEREO1_MASK;
            if (stereo == MolBond.UP || stereo == MolBond.DOWN) {
                sb.append("><bondStereo>").append(stereo == MolBond.UP ? 'W' : 'H')
                  .append("</bondStereo></bond>");
            } else {
                sb.append("/>");
            }
        }
        sb.append("</bondArray></molecule></MChemicalStruct></MDocument>");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
