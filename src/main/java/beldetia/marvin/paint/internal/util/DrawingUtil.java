package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers of the drawing code.
 * <p>
 * Written by the molecule I/O part with the bracket methods the molfile
 * export calls; the painter part owns the rest of this class.
 */
public final class DrawingUtil {

    /** Distance of a generated bracket from the atoms, in Angstroms. */
    private static final double BRACKET_MARGIN = 0.5;

    private DrawingUtil() {
    }

    /**
     * Computes a pair of brackets around the atoms of an S-group, left and right of them.
     * @param sgroup the group
     * @return two rows {x1, y1, z1, x2, y2, z2, 0, 0, 0}: the ends of the left and
     *         of the right bracket
     */
    public static double[][] getBracketCoords(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, false));
    }

    /**
     * Computes a pair of brackets around the atoms of a group without looking at its
     * crossing bonds.
     * @param sgroup the group
     * @return the brackets as in {@link #getBracketCoords}
     */
    public static double[][] getSimpleBracketCoords(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, false));
    }

    /**
     * Computes a pair of brackets around the atoms of a group and of its child groups.
     * @param sgroup the group
     * @return the brackets as in {@link #getBracketCoords}
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, true));
    }

    private static List<MolAtom> atomsOf(Sgroup sg, boolean children) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            atoms.add(sg.getAtom(i));
        }
        if (children) {
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                atoms.addAll(atomsOf(sg.getChildSgroup(i), true));
            }
        }
        return atoms;
    }

    private static double[][] bracketsAround(List<MolAtom> atoms) {
        double minx = 0;
        double maxx = 0;
        double miny = 0;
        double maxy = 0;
        double z = 0;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            if (i == 0 || a.getX() < minx) {
                minx = a.getX();
            }
            if (i == 0 || a.getX() > maxx) {
                maxx = a.getX();
            }
            if (i == 0 || a.getY() < miny) {
                miny = a.getY();
            }
            if (i == 0 || a.getY() > maxy) {
                maxy = a.getY();
            }
            z += a.getZ() / atoms.size();
        }
        double x1 = minx - BRACKET_MARGIN;
        double x2 = maxx + BRACKET_MARGIN;
        double y1 = miny - BRACKET_MARGIN;
        double y2 = maxy + BRACKET_MARGIN;
        return new double[][] {
            {x1, y2, z, x1, y1, z, 0, 0, 0},
            {x2, y1, z, x2, y2, z, 0, 0, 0}
        };
    }
}
