package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Fills the label and text components of a record's cell in a view: the record label, and the
 * texts shown under the structure in this order: the molecule name, the generated (IUPAC) name,
 * the SMILES and the selected data fields. The text components of cell i are numbered
 * i * (number of texts shown) + k.
 */
public class CellFiller {

    private final ViewHandler viewHandler;
    private SDFColoring sdfColoring;
    private boolean singleCellLabelShown;
    private boolean molNameShown;
    private boolean genNameShown;
    private boolean smilesShown;
    private boolean fieldsShown;
    /**
     * Never null: the setter turns null into an empty array, so getTexts can read its length
     * without a check.
     */
    private String[] selectedFields = new String[0];

    /**
     * @param viewHandler the view whose cells are filled
     */
    public CellFiller(ViewHandler viewHandler) {
        this.viewHandler = viewHandler;
    }

    /** @return the coloring of atoms by a data field, or null */
    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    /** @param c the coloring of atoms by a data field, or null */
    public void setSDFColoring(SDFColoring c) {
        sdfColoring = c;
    }

    /** @param b whether a lone cell gets its label too */
    public void setSingleCellLabelShown(boolean b) {
        singleCellLabelShown = b;
    }

    /** @return whether the molecule name is shown */
    public boolean isMolNameShown() {
        return molNameShown;
    }

    /** @param b whether the molecule name is shown */
    public void setMolNameShown(boolean b) {
        molNameShown = b;
    }

    /** @return whether the generated name is shown */
    public boolean isGenNameShown() {
        return genNameShown;
    }

    /** @param b whether the generated name is shown */
    public void setGenNameShown(boolean b) {
        genNameShown = b;
    }

    /** @return whether the SMILES is shown */
    public boolean isSMILESShown() {
        return smilesShown;
    }

    /** @param b whether the SMILES is shown */
    public void setSMILESShown(boolean b) {
        smilesShown = b;
    }

    /** @return whether the data fields are shown */
    public boolean getFieldsShown() {
        return fieldsShown;
    }

    /** @param b whether the data fields are shown */
    public void setFieldsShown(boolean b) {
        fieldsShown = b;
    }

    /** @return the names of the data fields shown */
    public String[] getSelectedFields() {
        return selectedFields;
    }

    /** @param f the names of the data fields shown */
    public void setSelectedFields(String[] f) {
        selectedFields = f != null ? f : new String[0];
    }

    /**
     * Fills a record's cell: colors its atoms by the data field of the coloring, and sets its
     * label and texts.
     * @param i the record
     * @param doc its document
     * @param cellLabel the label
     * @param size the number of records; a lone record gets a label only if asked
     */
    public void fillCellInViewApp(int i, MDocument doc, String cellLabel, int size) {
        // A null document leaves the cell's label and texts as they were.
        if (doc == null) {
            return;
        }
        // Only a Molecule main graph is colored; other graphs are drawn without the coloring.
        if (sdfColoring != null && doc.getMainMoleculeGraph() instanceof Molecule) {
            sdfColoring.perform(doc);
        }
        // With one record and no lone label asked for, the label component is not touched at all.
        if (singleCellLabelShown || size > 1) {
            viewHandler.setL(i, cellLabel);
        }
        String[] texts = getTexts(doc);
        for (int k = 0; k < texts.length; ++k) {
            // The stride is the number of texts, which depends only on the flags and the field
            // count, never on the document, so every cell uses the same stride. For example, with
            // 3 texts, cell 2 fills components 6, 7 and 8.
            viewHandler.setT(i * texts.length + k, texts[k]);
        }
    }

    /**
     * Returns the texts shown under a structure, in the order of the text components.
     * @param doc the document
     * @return the texts
     */
    String[] getTexts(MDocument doc) {
        // The field text takes a slot only if at least one field is selected. With no fields
        // selected, turning fieldsShown on does not change the stride.
        boolean fields = fieldsShown && selectedFields.length != 0;
        String[] t = new String[(molNameShown ? 1 : 0) + (genNameShown ? 1 : 0) + (smilesShown ? 1 : 0)
                                + (fields ? 1 : 0)];
        Molecule mol = doc.getPrimaryMolecule();
        int k = 0;
        if (molNameShown) {
            // A missing primary molecule still fills its slot, with an empty string, so the text
            // count stays the same.
            t[k++] = mol != null ? mol.getName() : "";
        }
        if (genNameShown) {
            t[k++] = genName(mol);
        }
        if (smilesShown) {
            t[k++] = smiles(mol);
        }
        if (fields) {
            StringBuilder sb = new StringBuilder();
            for (String f : selectedFields) {
                String v = mol != null ? mol.getProperty(f) : null;
                // Missing or blank values are skipped. If all are blank, the slot holds "" and is
                // kept.
                if (v != null && v.trim().length() != 0) {
                    // One line per field, as "logP: 2.1\nMW: 180".
                    sb.append(sb.length() != 0 ? "\n" : "").append(f).append(": ").append(v.trim());
                }
            }
            t[k++] = sb.toString();
        }
        return t;
    }

    private static String genName(Molecule mol) {
        // Without the license the slot stays empty instead of failing.
        if (mol == null || !LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
            return "";
        }
        try {
            return mol.exportToFormat("name");
        } catch (Exception e) {
            // A failed conversion shows its error message in place of the name.
            return innermostMessage(e);
        }
    }

    private static String smiles(Molecule mol) {
        if (mol == null) {
            return "";
        }
        try {
            return MFileFormatUtil.convertToSmilingFormat(mol)[0];
        } catch (Exception e) {
            return innermostMessage(e);
        }
    }

    private static String innermostMessage(Throwable t) {
        String m = null;
        // Each cause overwrites the message, so the last cause's message is returned even when
        // outer ones have one.
        for (; t != null; t = t.getCause()) {
            m = t.getMessage();
        }
        return m;
    }
}
