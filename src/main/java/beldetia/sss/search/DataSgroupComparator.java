package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the data S-groups attached to the query and target atoms of a hit. In general
 * matching (1) each data of a query atom must be found on its target atom; in exact matching
 * (2) the two atoms must carry the same data. Data are the same when their field names and
 * values are. Only the data whose field name starts with one of the given prefixes (separated
 * by commas) count; with no prefixes all count.
 */
public class DataSgroupComparator extends MolComparator {

    /**
     * Only 2 selects exact matching; any other value gives general matching.
     */
    private final int matching;
    private final String[] prefixes;

    /**
     * Creates the comparator.
     * @param matching 1 general, 2 exact matching
     * @param prefixes the field name prefixes of the data that count, null or empty for all
     */
    public DataSgroupComparator(int matching, String prefixes) {
        this.matching = matching;
        // A blank string means no filter. Each prefix is trimmed when compared, so "A, B" acts
        // like "A,B".
        this.prefixes = prefixes == null || prefixes.trim().length() == 0 ? null
                : prefixes.split(",");
    }

    @Override
    public boolean compareAtoms(int queryAtom, int targetAtom) {
        // An implicit hydrogen maps to -1 and so carries no data.
        int q = getOrigQueryAtom(queryAtom);
        int t = getOrigTargetAtom(targetAtom);
        List<DataSgroup> qList = dataOf(query, q);
        List<DataSgroup> tList = dataOf(target, t);
        return areCompatibleLists(qList, tList, matching == 2);
    }

    private List<DataSgroup> dataOf(Molecule mol, int atomIndex) {
        List<DataSgroup> list = new ArrayList<DataSgroup>();
        if (mol == null || atomIndex < 0) {
            return list;
        }
        MolAtom atom = mol.getAtom(atomIndex);
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof DataSgroup && sg.contains(atom) && counts((DataSgroup) sg)) {
                list.add((DataSgroup) sg);
            }
        }
        return list;
    }

    private boolean counts(DataSgroup sg) {
        if (prefixes == null) {
            return true;
        }
        // A missing field name is compared as "", which only an empty prefix matches.
        String name = sg.getFieldName() == null ? "" : sg.getFieldName();
        for (String p : prefixes) {
            if (name.startsWith(p.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the data of a query item suit those of a target item.
     * @param qList the query data
     * @param tList the target data
     * @param isExactMatch true if the two must be the same, false if the query data must be
     * among the target data
     * @return true if they suit
     */
    public static boolean areCompatibleLists(List<DataSgroup> qList, List<DataSgroup> tList,
            boolean isExactMatch) {
        // With equal counts, and each query datum taking a distinct target datum, the two lists
        // pair off one to one.
        if (isExactMatch && qList.size() != tList.size()) {
            return false;
        }
        // Marks target data already paired, so two equal query data need two equal target data.
        boolean[] used = new boolean[tList.size()];
        for (DataSgroup q : qList) {
            boolean found = false;
            // Taking the first unused equal datum is enough: sameness is an equality, so any equal
            // candidate serves as well as another.
            for (int j = 0; j < tList.size() && !found; j++) {
                if (!used[j] && same(q, tList.get(j))) {
                    used[j] = true;
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(DataSgroup a, DataSgroup b) {
        return equal(a.getFieldName(), b.getFieldName()) && equal(a.getData(), b.getData());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
