package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brings molecules to one standard form by a list of tasks done in order. The configuration
 * names the tasks separated by "..", a task optionally prefixed by the group it belongs to
 * ("query:aromatize"); a task with no group is done in every group. The tasks:
 * <ul>
 * <li><code>aromatize</code> (<code>aromatize:b</code> for the basic method),</li>
 * <li><code>dearomatize</code>,</li>
 * <li><code>removeexplicith</code>: explicit hydrogens become implicit,</li>
 * <li><code>addexplicith</code>: implicit hydrogens become explicit atoms,</li>
 * <li><code>clean</code>: a new 2D layout.</li>
 * </ul>
 * With the atom index maps switched on, the old-to-new and new-to-old atom index maps of the
 * last standardized molecule can be asked.
 */
public class Standardizer {

    private static final String[] TASKS = {"aromatize", "dearomatize", "removeexplicith",
        "addexplicith", "clean"};

    private final List<String[]> tasks = new ArrayList<String[]>();
    private final Set<String> inactive = new HashSet<String>();
    private String activeGroup = null;
    private boolean atomIndexQuery = false;
    private int[] oldToNew;
    private int[] newToOld;

    /**
     * Creates a standardizer.
     * @param config the tasks, separated by ".."
     * @throws StandardizerException if a task is unknown
     */
    public Standardizer(String config) {
        // Items are split on ".." or on line breaks. Blank items, such as the one after a trailing
        // "..", are skipped.
        for (String item : config.split("\\.\\.|\\n")) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }
            String group = null;
            String task = item;
            int c = item.indexOf(':');
            // A prefix is a group only if it is not itself a task name. So in "aromatize:b" the
            // "b" stays the option of aromatize. A colon at position 0 gives no group.
            if (c > 0 && !isTask(item.substring(0, c))) {
                group = item.substring(0, c);
                task = item.substring(c + 1);
            }
            String option = "";
            c = task.indexOf(':');
            if (c > 0) {
                option = task.substring(c + 1);
                task = task.substring(0, c);
            }
            // The task name is stored in lower case because standardize matches it with equals.
            // The group keeps its case and is matched exactly.
            task = task.toLowerCase();
            if (!isTask(task)) {
                throw new StandardizerException("Unknown standardizer task: " + item);
            }
            // The layout is {group, task, option}. A null group means the task runs in every
            // group, and the option is "" when none is given.
            tasks.add(new String[] {group, task, option});
        }
    }

    private static boolean isTask(String s) {
        for (String t : TASKS) {
            if (t.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the group of tasks done besides those of no group.
     * @param group the group name, null for none
     */
    public void setActiveGroup(String group) {
        activeGroup = group;
    }

    /**
     * Names tasks that are left out until cleared.
     * @param names task names separated by ".." or commas
     * @throws SearchException if a name is not a task
     */
    public void setInactiveTasks(String names) throws SearchException {
        for (String n : names.split("\\.\\.|,")) {
            if (n.trim().length() > 0) {
                if (!isTask(n.trim())) {
                    throw new SearchException("Unknown standardizer task: " + n.trim());
                }
                // Names are stored in lower case to match the task names kept by the constructor.
                inactive.add(n.trim().toLowerCase());
            }
        }
    }

    /**
     * Makes every task active again.
     */
    public void clearInactiveTasks() {
        inactive.clear();
    }

    /**
     * Switches the atom index maps on or off.
     * @param b true to record them
     */
    public void setAtomIndexQuery(boolean b) {
        atomIndexQuery = b;
    }

    /**
     * Gets the new index of each atom of the last molecule, -1 for removed atoms.
     * @return the map, null if not recorded
     */
    public int[] getOldToNew() {
        return oldToNew;
    }

    /**
     * Gets the old index of each atom of the last molecule, -1 for added atoms.
     * @return the map, null if not recorded
     */
    public int[] getNewToOld() {
        return newToOld;
    }

    /**
     * Standardizes a molecule in place.
     * @param mol the molecule
     */
    public void standardize(Molecule mol) {
        // Atom objects are recorded before any task runs, since tasks may add, remove or reorder
        // atoms. The maps are built by object identity afterwards.
        MolAtom[] before = null;
        if (atomIndexQuery) {
            before = new MolAtom[mol.getAtomCount()];
            for (int i = 0; i < before.length; i++) {
                before[i] = mol.getAtom(i);
            }
        }
        for (String[] t : tasks) {
            // A grouped task runs only when its group equals the active group. With no active
            // group, only ungrouped tasks run.
            if ((t[0] != null && !t[0].equals(activeGroup)) || inactive.contains(t[1])) {
                continue;
            }
            if ("aromatize".equals(t[1])) {
                mol.aromatize("b".equalsIgnoreCase(t[2]) ? Molecule.AROM_BASIC : Molecule.AROM_GENERAL);
            } else if ("dearomatize".equals(t[1])) {
                mol.dearomatize();
            } else if ("removeexplicith".equals(t[1])) {
                mol.implicitizeHydrogens(0);
            } else if ("addexplicith".equals(t[1])) {
                mol.hydrogenize(true);
            } else if ("clean".equals(t[1])) {
                mol.clean(2, null);
            }
        }
        if (atomIndexQuery) {
            // The map is keyed by identity, so an atom is found again as the same object whatever
            // its equals does.
            Map<MolAtom, Integer> oldIndex = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < before.length; i++) {
                oldIndex.put(before[i], i);
            }
            oldToNew = new int[before.length];
            // Old atoms that are no longer in the molecule keep -1.
            java.util.Arrays.fill(oldToNew, -1);
            newToOld = new int[mol.getAtomCount()];
            for (int i = 0; i < newToOld.length; i++) {
                Integer o = oldIndex.get(mol.getAtom(i));
                // Atoms that were not there before, such as added hydrogens, map to -1.
                newToOld[i] = o == null ? -1 : o;
                if (o != null) {
                    oldToNew[o] = i;
                }
            }
        } else {
            // The maps are cleared here so the getters never return those of an earlier molecule.
            oldToNew = null;
            newToOld = null;
        }
    }
}
