package beldetia.sss.search;

import beldetia.enumeration.SelectionUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchUtil implements SearchConstants {

    /**
     * Flag word for exact atoms, no tautomers and vague bond level 0: bits 1, 4, 0x4000 and 0x800,
     * which is 0x4805.
     */
    public static final int DEFAULT_ENUMERATION = getEnumerationOption(false, false, false, 0);
    public static final int SEARCHHIT_CACHE_SIZE = 100;

    /**
     * Calculate enumeration options based on the following parameters:
     *
     * @param exactQueryAtomMatching Exact matching is enforced against all query atoms
     * @param exactBondMatching      Exact bond matching, no vague bond options are added
     * @param tautomerSearch         matches tautomer hydrogens
     * @param vagueBondLevel         How vague the bond matching should be
     * @return Enumeration option
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel) {
		return getEnumerationOption(exactQueryAtomMatching,exactBondMatching,tautomerSearch,vagueBondLevel,false);
    }

	public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel, boolean optimize) {
        // Starts with bit 1 set; exact query atom matching clears it, so that flag is inverted.
        int enOptions = 1;
        if (exactQueryAtomMatching) {
            enOptions &= ~1;
        }
        if (tautomerSearch) {
            enOptions |= 2;
        }

        // Exact bond matching skips every vague bond bit and 0x800, so vagueBondLevel and optimize
        // are then ignored.
        if (!exactBondMatching) {
            // Levels 3 and 4 do not set bit 4, unlike levels 0, 2 and 5; level 1 and out-of-range
            // levels add no level bits but still get 0x800.
            if (vagueBondLevel == 5) {
                enOptions |= 4;
            } else if (vagueBondLevel == 0) {
                enOptions |= 4;
                enOptions |= 0x4000;
            } else if (vagueBondLevel == 2) {
                enOptions |= 4;
                enOptions |= 0x4000;
                enOptions |= 0x40;
            } else if (vagueBondLevel == 3) {
                // 0xc0 is 0x40 plus 0x80; level 2 adds only 0x40.
                enOptions |= 0xc0;
            } else if (vagueBondLevel == 4) {
                enOptions |= 0x140;
            }
			// 0x200 is added only when optimize is set, atom matching is not exact and tautomer
			// search is off.
			if (optimize && !exactQueryAtomMatching && !tautomerSearch) {
				enOptions |= 0x200;
			}
            enOptions |= 0x800;
        }
        return enOptions;
    }

    /** To decide if undefined (atom number 134) RAtoms
     *  (i.e. without rgroup logics or rgroup label) exist in the <i>mol</i>.
     *  RAtoms with any rgroup logics are excluded.
     */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rgmol = (mol instanceof RgMolecule ? (RgMolecule) mol : null);
        // Scans from the last atom and returns on the first undefined R atom found.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (isUndefinedRAtom(mol.getAtom(i), rgmol)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUndefinedRAtom(MolAtom atom, RgMolecule rgmol) {
        // Without an R-group molecule every atom number 134 counts as undefined; otherwise only
        // those whose R-group label has no R-group definition.
        return (atom.getAtno() == 134 && (rgmol == null || rgmol.findRgroupIndex(atom.getRgroup()) == -1));
    }

    /**
     * Converts a <code>groupHit</code> (indexing for R-group and atom list matches) to a simple
     * atom atom map, by extracting from each query matching group the first target atom
     * @param groupHit group map
     * @return map of matching atoms
     */
    public static int[] convertToSingleHit(int groupHit[][]) {
        int[] hit = new int[groupHit.length];

        for(int i=0;i<groupHit.length;i++)
            hit[i] = groupHit[i].length>0?groupHit[i][0]:-2147483643;

        return hit;
    }

    /**
     * Converts a simple atom map to a <code>groupHit</code>
     * @param hit simple map
     * @return <code>groupHit</code> map
     */
    public static int[][] convertToGroupHit(int[] hit) {
        int[][] groupHit = new int[hit.length][];
        for(int i=0;i<hit.length;i++)
            groupHit[i] = hit[i]!=-2147483643?new int[]{hit[i]}:new int[0];
        return groupHit;
    }

    public static String getHitReportHeader(int count) {
        return getHitReportHeader(count,-1);
    }

    public static String getHitReportHeader(int count,int index) {
        // The index is zero based but printed one based, and -1 omits it; for example count 1 and
        // index 0 give "    Query 1 has 1 match:".
        return "    Query "+(index!=-1?(index+1)+" ":"")+"has "+count+(count==1?" match:":" matches:");
    }

    public static void sprintHit(int[] map,int i,StringBuffer sb) {
        sb.append("        Match "+(i+1)+":");
        sb.append("[ ");
        sprint(map,sb);
        sb.append("]");
    }

    public static void sprintGroupHit(int[][] groupmap,int i,StringBuffer sb) {
        sprintHit(convertToSingleHit(groupmap),i,sb);
        boolean g = false;
        // Only groups with more than one target atom are printed; the first gets the "Groups:"
        // label and later ones are aligned below it.
        for(int[] group:groupmap) {
            if(group.length>1) {
                if(!g) {
                    g = true;
                    sb.append("\n         Groups:{ ");
                } else {
                    sb.append("\n                { ");
                }
                sprint(group,sb);
                sb.append("}");
            }
        }
    }

    private static void sprint(int[] map,StringBuffer sb) {
        String si;
        for(int k=0;k<map.length;k++) {
            si = getHitSymbol(map[k]);
            // Left-pads each symbol to width 4 so the columns line up.
            if(si.length()<4) for(int l=0;l<4-si.length();l++) sb.append(" ");
            sb.append(si);
            sb.append(",");
        }
        // Replaces the last comma with a space; with an empty map it overwrites the character
        // appended just before.
        sb.setCharAt(sb.length()-1,' ');
    }

    public static String getHitSymbol(int value) {
        switch(value) {
            case -2147483648: return "-1";
            case -2147483647: return "R";
            case -2147483646: return "M";
            case -2147483645: return "U";
            case -2147483644: return "LP";
            case -2147483643: return "E";
            case -2147483641: return "EXCL";
            default:
                // Atom indices are printed one based, so 0 prints "1"; other negative values move
                // one further from zero, so -3 prints "-4".
                return Integer.toString(value>=0?value+1:value-1);
        }
    }

    public static void selectStereoModel(SearchOptions sOpt, SearchOptions sques,
                                         Integer tableType, boolean existHDSearching)
    {
        // sOpt: the global search options
        // sques: search options to be set
        int model = sOpt.getStereoModel();
        int type = sOpt.getSearchType();
        // Only stereo model 3 is resolved here; any other model leaves sques unchanged.
        if (model == 3)
        {
            // H/D searching takes precedence and always gives model 0; otherwise search type 5
            // with table type 4 also gives 0.
            if (existHDSearching)
            {
                sques.setStereoModel(0);
            }
            else if (type != 5)
            {
                sques.setStereoModel(1);
            }
            else if (tableType != null && tableType.intValue() == 4)
            {
                sques.setStereoModel(0);
            }
            else
            {
                sques.setStereoModel(2);
            }
        }
    }

	public static Molecule getMustFragment(Molecule mol) {
		return mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;
	}

    public static boolean hasMarkushQueryAtom(MoleculeGraph m) {
		// Checks the root and every R-group member recursively, then also scans this graph's own
		// atoms.
		if (m instanceof RgMolecule) {
			RgMolecule rgm = (RgMolecule)m;
			if (hasMarkushQueryAtom(rgm.getRoot())) {
				return true;
			}
			final int rgCount = rgm.getRgroupCount();
			for (int rgInd = 0; rgInd < rgCount; rgInd++) {
				final int rgMemberCount = rgm.getRgroupMemberCount(rgInd);
				for (int rgMemberInd = 0; rgMemberInd < rgMemberCount; rgMemberInd++) {
					if (hasMarkushQueryAtom(rgm.getRgroupMemberG(rgInd, rgMemberInd))) {
						return true;
					}
				}
			}
		}
        int n = m.getAtomCount();
        for(int i = 0; i < n; i++) {
            String aliasstr = m.getAtom(i).getAliasstr();
            if (aliasstr != null) {
                if (StructureSearch.getSpecialPseudoIndex(aliasstr) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <pre>
     * removes selected homology query atoms
     * removes also special pseudo atoms
     * </pre>
     */
    public static Molecule removeAllHomologies(Molecule target) {
        boolean has = false;
        for (int i = 0; i < target.getAtomCount() && !has; i++) {
            MolAtom atom = target.getAtom(i);
            String alias = atom.getAliasstr();
            // The || binds loosely, so a special pseudo alias matches even when the atom is not a
            // selected homology pseudo atom.
            if (alias != null && atom.isPseudo() && HomologyConstants.isHomology(alias) && SelectionUtil.isSelected(atom)
            || StructureSearch.getSpecialPseudoIndex(alias) != -1) {
                has = true;
            }
        }

        // Returns the same instance when nothing matches, so callers must not expect a copy.
        if (!has) {
            return target;
        }

        Molecule m = target.cloneMolecule();

        // Atoms are collected first and removed afterwards so removal does not shift indices
        // during the scan.
        List<MolAtom> toRemove = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            String alias = atom.getAliasstr();
            if (alias != null && atom.isPseudo() && HomologyConstants.isHomology(alias) && SelectionUtil.isSelected(atom)
            || StructureSearch.getSpecialPseudoIndex(alias) != -1) {
                toRemove.add(atom);
            }
        }

        for (MolAtom atom : toRemove) {
            m.removeAtom(atom);
        }

        return m;
    }

    /**
     * Get the atom stereo value given the atom parity
     * @param atom
     * @param parity from Molecule's ATOM's parity constants
     * @return constant for molecule.getAtomStereo()
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch(parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3:
                // Parity 3 gives 64 only when some bond has stereo value 48 seen from this atom;
                // otherwise it gives 0.
                int c = atom.getBondCount();
                int i = 0;
                while (i < c && atom.getBond(i).getStereo1(atom) != 48) {
                    i++;
                }
                if (i==c) {
                    return 0;
                }
                return 64;
            default:
                return 0;
        }
    }

    /**
    * @param q bond type of the query edge
    * @param t bond type of the target edge
    * @return true if bond type of the query is compatible with the target type
    */
	public static final boolean areMatchingBondTypes(int q,int t) {		
		// Query type 0 matches any target; 5 matches 1 or 2, 6 matches 1 or 4, 7 matches 2 or 4;
		// other types need equality.
		return q == 0 ||
					(q != 5 && q != 6 && q != 7 && q == t) ||
					(q == 5 && (t == 1 || t == 2)) ||
					(q == 6 && (t == 1 || t == 4)) ||
					(q == 7 && (t == 2 || t == 4));
    }

    /**
    * @param q bond type of the query edge
    * @param t bond type of the target edge
    * @return true if bond type of the query is compatible with the target type
    */
    protected static final boolean areMatchingBondTypes(int q, int t,boolean exactmatch) {
        if (exactmatch) {
            // Exact mode needs equal types, so even query type 0 matches only 0.
            return (t == q);
        }
        return areMatchingBondTypes(q,t);
    }

    public static String toString(int[][] path) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");

        sb.append("\n");

        for (int[] ts : path) {
            sb.append(Arrays.toString(ts));
            sb.append("\n");
        }

        sb.append(")");

        return sb.toString();
    }

}
