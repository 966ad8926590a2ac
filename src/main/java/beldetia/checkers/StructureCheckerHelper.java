package beldetia.checkers;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the structure checkers and fixers.
 */
public final class StructureCheckerHelper {

    private static final String DEFAULT_ABBREVGROUPS = "/beldetia/checkers/resource/abbrevgroups.txt";

    private StructureCheckerHelper() {
    }

    /**
     * Reads the default abbreviated groups. Each line of the resource holds an abbreviation and
     * the SMILES of its group, whose first atom is the one that bonds to the rest of a molecule.
     * @return each abbreviation with a molecule whose only atom (index 0) is the contracted group
     * @throws IOException if the resource can't be read
     */
    public static Map<String, Molecule> getDefaultAbbrevgroups() throws IOException {
        InputStream in = StructureCheckerHelper.class.getResourceAsStream(DEFAULT_ABBREVGROUPS);
        if (in == null) {
            throw new IOException("Missing resource " + DEFAULT_ABBREVGROUPS);
        }
        Map<String, Molecule> groups = new HashMap<String, Molecule>();
        // The charset is given explicitly, so the platform default doesn't affect how
        // abbreviations are read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // After trimming, whitespace runs separate the fields. A blank line yields one
                // empty field and is skipped, and fields after the second are ignored.
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 2 || fields[0].startsWith("#")) {
                    continue;
                }
                Molecule group = MolImporter.importMol(fields[1]);
                // Every atom goes into the superatom group, so the contracted group is a single
                // atom.
                SuperatomSgroup sgroup = new SuperatomSgroup(group);
                for (int i = 0; i < group.getAtomCount(); i++) {
                    sgroup.add(group.getAtom(i));
                }
                sgroup.setSubscript(fields[0]);
                // The group is added to the molecule before it is contracted.
                group.addSgroup(sgroup, true);
                sgroup.contract(0);
                // A repeated abbreviation replaces the earlier one, so the last line wins.
                groups.put(fields[0], group);
            }
        } finally {
            // Closes the reader even when a SMILES can't be imported.
            reader.close();
        }
        return groups;
    }
}
