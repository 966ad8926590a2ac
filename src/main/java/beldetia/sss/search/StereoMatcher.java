package beldetia.sss.search;

import beldetia.calculations.BicycloStereoRecognizer;
import beldetia.calculations.StereoRecognizer;
import beldetia.common.util.IntVector;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Restricts the search map so that matched stereo centers agree in configuration. Records are kept
 * per stereo type, with index 0 and 1 lists always left empty. Query and target each hold one
 * table with original atom indexes and one with internal indexes.
 */
class StereoMatcher implements MoleculeMatcher {

	/**
	 * Five lists per table, so types 0..4 index directly; type 4 is the bicyclo slot.
	 */
	private static final int STEREO_TYPE_LEN = 5;
	/**
	 * Index for bicyclo stereo record in the tables
	 */
	public static final int BICYCLO_STEREO_INDEX = 4;

	/**
	 * Representation of a stereo center
	 * 
	 *
	 */
	private class StereoRecord {
		/**
		 * The type of stereo center
		 */
		int type;
		/**
		 * Stereo value of the center
		 */
		int value;
		/**
		 * The pillar atoms of the stereo center
		 */
		int[] pillars = null;
		/**
		 * The main ligands of the center
		 */
		int[] ligands = null; 
		/**
		 * the other ligands, may be -1
		 */
		int[] otherLigands = null;
		
		StereoRecord(int type, int value, int[] pillars, int[] ligands, int[] otherLigands) {
			super();
			this.type = type;
			this.value = value;
			this.pillars = pillars;
			this.ligands = ligands;
			this.otherLigands = otherLigands;
		}
		
		/**
		 * Copy constructor
		 * 
		 * @param record
		 */
		StereoRecord(StereoRecord record) {
			// The arrays are cloned because getFixHAtoms and addInitializedLigands overwrite
			// ligand entries in place. Without the clone, the original-index record would share
			// them. A record with a null array here throws.
			this(record.type, record.value, record.pillars.clone(), 
					record.ligands.clone(), record.otherLigands.clone());
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Type:");
			builder.append(type);
			builder.append(" value:");
			builder.append(value);
			builder.append(" pillars:");
			builder.append(Arrays.toString(pillars));
			builder.append(" ligands:");
			builder.append(Arrays.toString(ligands));
			builder.append(" otherLigands:");
			builder.append(Arrays.toString(otherLigands));
			
			return builder.toString();
		} 
		
		
	} // End of inner class StereoRecord
	/**
	 * stereo centers with original indexing of the query, array dimensioned by #center-types
	 */
	private ArrayList<StereoRecord>[] queryStereoOrigIdx = null; 
	/**
	 * stereo centers with internal fast matching indexing of the query 
	 */
	private ArrayList<StereoRecord>[] queryStereoInternalIdx = null;
	/**
	 * stereo centers with original indexing of the target molecule
	 */
	private ArrayList<StereoRecord>[] targetStereoOrigIdx = null;
	/**
	 * stereo centers with internal fast matching of the target molecule
	 */
	private ArrayList<StereoRecord>[] targetStereoInternalIdx = null;
	/**
	 * Both sentinels are negative so that refine can treat any value of zero or more as a real
	 * stereo value.
	 */
	private final int NON_MAPPABLE = -2; // When a center of the target is not matchable 
	private final int MULTIPLE_MAPPING = -1; // When mapped to more than one center in the query/target
	/**
	 * Array of occurrence numbers of atoms as bicyclo pillar atom
	 */
	private int[] occurrenceNumAsBicycloPillar = null;
		
	private StructureSearch searcher = null;
    
    private MolSearchOptions searchOptions;
    
	private beldetia.struc.Molecule query = null;
	private beldetia.struc.Molecule target = null;
	
	private IntVector qHLigands = null;
	private IntVector tHLigands = null;
	
	private static Logger logger = Logger.getLogger(StereoMatcher.class.getName());

    @Override
    public void setSearcher(StructureSearch searcher){
        this.searcher = searcher;
        searchOptions = searcher.getSearchOptions();
    }

	/**
	 * Set the query molecule of the search
	 * 
	 * @param q
	 */
	@Override
	public void setQuery(beldetia.struc.Molecule q) {
		query = q;
		queryStereoOrigIdx = null;
		queryStereoInternalIdx = null;
		qHLigands = null;
	}

	/**
	 * Set the target molecule of the search
	 * 
	 * @param t
	 */
	@Override
	public void setTarget(beldetia.struc.Molecule t) {
		target = t;
		targetStereoOrigIdx = null;
		targetStereoInternalIdx = null;
		tHLigands = null;
	}
	
	/**
	 * Lazily builds the hydrogen list on first use. The stereo definitions are rebuilt before
	 * getFixHAtoms runs, because that method rewrites their ligands and values.
	 */
	private boolean isSpecialH(int atomInd, boolean isQuery) {
		IntVector hAtoms = isQuery ? qHLigands : tHLigands;
		if (hAtoms == null) {
			getStereoDefinitions(isQuery);
			hAtoms = new IntVector();
			
			getFixHAtoms(isQuery, hAtoms);
			if (isQuery) {
				qHLigands = hAtoms;
			} else {
				tHLigands = hAtoms;
			}
		}
		
		return hAtoms.contains(atomInd);
	}

	/**
	 * Leaves in hLigands any hydrogen atoms attached to a pillar, and in the stereocenters swaps stereo-center so that the 
	 * representantive hydrogen atom be the ligand (to be able to remove it from matrices)
	 * @param isQuery true if considering the query
	 * @param hLigands vector containing hydrogen ligands for fixed H match optimization given as return-variable
	 */
	private void getFixHAtoms(boolean isQuery, IntVector hLigands) {
		ArrayList<StereoRecord>[] stereoDefLists = isQuery ? queryStereoOrigIdx : targetStereoOrigIdx;
		beldetia.struc.Molecule mol = isQuery ? query : target;
		// Starts at type 2, since getStereoDefinitions never fills types 0 and 1.
		for (int stereoTypeInd = 2; stereoTypeInd < stereoDefLists.length; stereoTypeInd++) {
			ArrayList<StereoRecord> stereoDefList = stereoDefLists[stereoTypeInd];
			for (StereoRecord record : stereoDefList) {
				for (int ligandInd = 0; ligandInd < record.ligands.length; ligandInd++) {
					if (mol.getAtom(record.ligands[ligandInd]).getAtno() == 1) {
						int ligandPair = record.otherLigands[ligandInd];
						// If the paired ligand is also hydrogen or missing, no swap can move the
						// hydrogen out of the ligand slot, so it is kept as a special hydrogen.
						if (ligandPair == -1 || mol.getAtom(ligandPair).getAtno() == 1) {
							hLigands.add(record.ligands[ligandInd]);
						} else {
							// PairWith H is not restricted, we achieve this by switching StereoCenter
							record.otherLigands[ligandInd] = record.ligands[ligandInd];
							record.ligands[ligandInd] = ligandPair;
							record.value = getSwitchedStereoValue(record);
						}
					} // end of if(H)
					// This check runs once per ligand, so a hydrogen pillar can be added more than
					// once. The contains test in isSpecialH is unaffected by this.
					if (record.type == BICYCLO_STEREO_INDEX) {
						int pillarAtom = record.pillars[0];
						if (mol.getAtom(pillarAtom).getAtno() == 1) {
							hLigands.add(pillarAtom);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the value of the opposite configuration for each type, for example 128 and 64 for
	 * type 2 and 4 and 5 for bicyclo. Any other value falls through to the assertion and is
	 * returned unchanged when assertions are off.
	 */
	private static int getSwitchedStereoValue(StereoRecord record) {
		switch (record.type) {
			case 1:
				if (record.value == 2) return 1;
				else if (record.value == 1) return 2;
				break;
			case 2:
				if (record.value == 128) return 64;
				else if (record.value == 64) return 128;
				break;
			case 3:
				if (record.value == 1) return 2;
				else if (record.value == 2) return 1;
				break;
			case BICYCLO_STEREO_INDEX:
				if (record.value == 4) return 5;
				else if (record.value == 5) return 4;
				break;
			default:
				break;
		}
		assert false: "Illegal stereo type used: " + record.type;
		return record.value;
	}
	/**
	 * Get the stereo definitions of query and target
	 * 
	 * @param isQuery
	 */
	private void getStereoDefinitions(boolean isQuery) {
		beldetia.struc.Molecule mol = isQuery ? query : target;
		int[][] stereoDefs;
		// The recognizer only supplies allene and axial centers, so it is skipped when both are
		// ignored. It is also skipped for 0D molecules, which have no coordinates.
		boolean ignoreRecognizersStereo = searchOptions.isIgnoreAlleneStereo() && searchOptions.isIgnoreAxialStereo();
		if (ignoreRecognizersStereo || mol.getDim() == 0) {
			// don't waste time for getStereoDefinitions() call,
			// syn-anti recognizer is called separately
			stereoDefs = new int[0][0];
		} else {
			StereoRecognizer recognizer = new StereoRecognizer();
			recognizer.calculateStereoAtoms(mol);
			stereoDefs = recognizer.getStereoDefinitions();
		}
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("Stereo definitions, isQuery:" + isQuery + "\n" + SearchUtil.toString(stereoDefs));
		    logger.finest("Molecule in mrv:\n" + mol.toFormat("mrv"));
		}
		@SuppressWarnings("unchecked")
		ArrayList<StereoRecord>[] stereoOrigIdx = new ArrayList[STEREO_TYPE_LEN];
		for (int i = 0; i < STEREO_TYPE_LEN; i++) {
			stereoOrigIdx[i] = new ArrayList<StereoRecord>();
		}
		int type, value;
		for (int [] stereoDef : stereoDefs) {
			type = stereoDef[0];
			value = stereoDef[1];
			// Types of 4 or more are never stored from the recognizer, because the bicyclo slot is
			// filled only by calculateBicycloRecords.
			if (type >= BICYCLO_STEREO_INDEX) {
				assert(false): "Unhandled stereo type returned by StereoRecognizer: " + type;
			} else {
				if (type == 1) {
					continue;
				}
				// A stereo definition is laid out as type, value, two pillars, two ligands and
				// then the paired ligands.
				int[] pillars = new int[]{stereoDef[2], stereoDef[3]};

				// skip centers whose pillars are joined by a double bond
				MolBond bondBetweenPillars = mol.getAtom(stereoDef[2]).getBondTo(mol.getAtom(stereoDef[3]));
				if (bondBetweenPillars != null && bondBetweenPillars.getType() == 2) {
					continue;
				}
				
				if (type == 2 && searchOptions.isIgnoreAlleneStereo()) {
					continue;
				}
				if (type == 3 && searchOptions.isIgnoreAxialStereo()) {
					continue;
				}
				int[] ligands = new int[] {stereoDef[4], stereoDef[5]};
				
				// The paired ligands may hold -1 where a pillar has no second neighbour.
				int[] otherLigands = Arrays.copyOfRange(stereoDef, 6, stereoDef.length);
				
				StereoRecord record = new StereoRecord(type, value, pillars, ligands, otherLigands);
				stereoOrigIdx[type].add(record);
			}
		}
		
		if (!searchOptions.isIgnoreSynAntiStereo()) {
			calculateBicycloRecords(stereoOrigIdx, mol);
		}
		if (isQuery) {
			queryStereoOrigIdx = stereoOrigIdx;
		} else {
			targetStereoOrigIdx = stereoOrigIdx;
		}
	}

	/**
	 * Calculates the stereo descriptors for the given molecule and stores them as StereoRecords in record array of stereo centers.
	 * @param stereoOrigIdx stereo centers with original indexing
	 * @param mol molecule to calculate descriptors
	 */
	private void calculateBicycloRecords(ArrayList<StereoRecord>[] stereoOrigIdx, Molecule mol) {
		BicycloStereoRecognizer bicycloStereoRecognizer = new BicycloStereoRecognizer();
		bicycloStereoRecognizer.calculateDescriptors(mol);
		// Stereo model 2 selects the global descriptors; any other model uses the local ones.
		HashMap<Integer, BicycloStereoDescriptor[]> descriptors = searchOptions.getStereoModel() == 2 ? 
				bicycloStereoRecognizer.getDescriptors() : 
				bicycloStereoRecognizer.getLocalDescriptors();
		
		for (Integer bicycloLigandIndex : descriptors.keySet()) {
			BicycloStereoDescriptor[] bicycloStereoDescriptors = descriptors.get(bicycloLigandIndex);
			
			for (BicycloStereoDescriptor bicycloStereoDescriptor : bicycloStereoDescriptors) {
				int value = bicycloStereoDescriptor.getStereoValue(); 
				// Descriptors with value 6 are not stored as centers.
				if(value == 6){
					continue;
				}

				// A bicyclo record has a single pillar, the key atom, and refine and the pillar
				// count rely on pillars[0].
				int[] pillars = new int[] {bicycloLigandIndex};
				int[] ligands = bicycloStereoDescriptor.getHighBridgeAtomIndexes();
				int[] otherLigands = bicycloStereoDescriptor.getLowBridgeAtomIndexes();
				
				StereoRecord record = new StereoRecord(BICYCLO_STEREO_INDEX, value, pillars, ligands, otherLigands);
				stereoOrigIdx[BICYCLO_STEREO_INDEX].add(record);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("SynAntiRecognizer object: " + bicycloStereoRecognizer.toString());
			logger.fine("Syn-anti stereo centers:" + stereoOrigIdx[BICYCLO_STEREO_INDEX].toString());
		}
	}


	/**
	 * Examines all atom pairs and restricts the map on stereo centers
	 */
	@Override
	public void compareAllAtoms() {
		if (queryStereoOrigIdx == null) {
			getStereoDefinitions(true);
		}
		if (targetStereoOrigIdx == null) {
			getStereoDefinitions(false);
		}
		// The internal tables are rebuilt on every call from the original-index tables, so earlier
		// clearing of records from unmapped atoms does not carry over.
		queryStereoInternalIdx = convert2InternalIndexes(queryStereoOrigIdx, true);
		targetStereoInternalIdx = convert2InternalIndexes(targetStereoOrigIdx, false);
		addInitializedLigands();
		calculateTargetPillarOccurrence(); // must be after convert2InternalIndexes
		restrictMatchOnStereo(queryStereoInternalIdx, targetStereoInternalIdx, false);
		// Search type 2 also requires every target center to come from a query center, so the
		// restriction is applied in the reverse direction as well.
		if (searchOptions.getStereoSearchType() == 2) {
			restrictMatchOnStereo(targetStereoInternalIdx, queryStereoInternalIdx, true);
		}
	}

    /**
     * Count how many times a target atom appears as a bicyclo pillar atom
     */
    private void calculateTargetPillarOccurrence() {
        // Counts are taken over the internal indexes, so the array is sized by
        // searcher.matomLength.
        occurrenceNumAsBicycloPillar = new int[searcher.matomLength];
        for (StereoRecord record : targetStereoInternalIdx[BICYCLO_STEREO_INDEX]) {
            occurrenceNumAsBicycloPillar[ record.pillars[0] ]++;
        }
    }
	
	private void addInitializedLigands() {
		boolean[] isQueryValues = new boolean[]{true, false}; 
		for (boolean isQuery : isQueryValues) {
			ArrayList<StereoRecord>[] stereoRecords = isQuery ? queryStereoInternalIdx : targetStereoInternalIdx;
			StructureSearch structureSearcher = isQuery ? searcher.sub : searcher;
			int[] checkedStereoTypes = new int[]{2, 3};
			for (int stereoType : checkedStereoTypes) {
				for (StereoRecord record : stereoRecords[stereoType]) {
					// The -1 fill is overwritten by the copy on the next line. Only the copied
					// array is what the loop uses.
					int[] otherLigands = new int[record.ligands.length];
					Arrays.fill(otherLigands, -1);
					otherLigands = Arrays.copyOfRange(record.otherLigands, 0, record.otherLigands.length);
					for (int ligandPos = 0; ligandPos < record.ligands.length; ligandPos++) {
						if (otherLigands[ligandPos] == -1) {
							int pillar = record.pillars[ligandPos];
							int[] neighbours = structureSearcher.getNeighbours(pillar);
							for (int neigh : neighbours) {
								// A neighbour whose atomIdxInAtomsArray is -1 fills the empty
								// paired-ligand slot. When several qualify, the last neighbour
								// wins.
								if (structureSearcher.atomIdxInAtomsArray[neigh] == -1) {
									otherLigands[ligandPos] = neigh;
									record.otherLigands = otherLigands;
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * For each stereo type, clears every mapping between the pillars of the query 
	 * stereocenters and those target atoms that are not pillars of a target 
	 * stereocenter of the same type. If switchRoles is true, the roles of the 
	 * two record sets are exchanged when clearing the map.
	 * 
	 * @param queryStereoRecords 	stereo records of the target if switchRoles is true, 
	 * 								or the query in normal case
	 * @param targetStereoRecords 	stereo records of the query if switchRoles is true, or
	 * 								the target in normal case
	 * @param switchRoles			if false searching for query stereocenters in a target 
	 * 								molecule stereocenter (normal search). if true searching
	 * 								for target stereocenters in a query molecule stereocenter
	 */
	private void restrictMatchOnStereo(ArrayList<StereoRecord>[] queryStereoRecords, ArrayList<StereoRecord>[] targetStereoRecords, boolean switchRoles) {
		int i, j;
		// restricting match on stereo atoms
		int targetAtomNum = !switchRoles ? searcher.strAtoms : searcher.qryAtoms; 
		boolean[] hasTargetStereo;
		// For each type, a query pillar may only map to a target atom that is a pillar of a target
		// center of the same type.
		for (i = 2; i < queryStereoRecords.length; i++) {
			// look for atoms in the target that has target stereocenter 
			hasTargetStereo = new boolean[targetAtomNum];
			for (StereoRecord record : targetStereoRecords[i]){
				for (int atom : record.pillars) {
					hasTargetStereo[atom] = true;
				}
			}
			
			for (j = 0; j < targetAtomNum; j++) {
				if (hasTargetStereo[j]) {
					continue;
				}
				// if the atom j has no correspondent target stereocenter, we have to clear all
				// matchings between query stereoatoms and the atom j
				for (StereoRecord queryRecord : queryStereoRecords[i]) { 
					for (int queryPillar: queryRecord.pillars) {
						if (!switchRoles) {
							searcher.map.clearMap(queryPillar, j);
						} else {
							searcher.map.clearMap(j, queryPillar);
						}
					}
				}	
			}
		}
	}
	
	
	/**
	 * Converts an ArrayList of StereoRecords from original indexing to internal indexing
	 * @param stereoOrigIdx The array of an ArrayList of StereoRecords
	 * @param isQuery true if stereoOrigIdx is the query
	 */
	private ArrayList<StereoRecord>[] convert2InternalIndexes(ArrayList<StereoRecord>[] stereoOrigIdx, boolean isQuery) {
	    
		@SuppressWarnings("unchecked")
		ArrayList<StereoRecord>[] result = new ArrayList[stereoOrigIdx.length];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = new ArrayList<StereoRecord>();
		}
		
		for (int stereoTypeInd = 0; stereoTypeInd < stereoOrigIdx.length; stereoTypeInd++) {
			for (StereoRecord record : stereoOrigIdx[stereoTypeInd]) {
				StereoRecord convRecord = new StereoRecord(record);		
				// A record is dropped if any pillar or main ligand has no internal index. Paired
				// ligands may stay negative except on bicyclo records.
				int[] convIndexes = getConvertedIndex(convRecord.pillars, isQuery);
				if (hasMinusIndex(convIndexes)) {
					continue;
				}
				
				convRecord.pillars = convIndexes;
				
				convIndexes = getConvertedIndex(convRecord.ligands, isQuery);
				if (hasMinusIndex(convIndexes)) {
					continue;
				}
				convRecord.ligands = convIndexes;
				
				convIndexes = getConvertedIndex(convRecord.otherLigands, isQuery);
				if (stereoTypeInd == BICYCLO_STEREO_INDEX && hasMinusIndex(convIndexes)) {
					continue;
				}
				convRecord.otherLigands = convIndexes;
				
				result[stereoTypeInd].add(convRecord);
			}
		}	
		return result;
	}
	
	private boolean hasMinusIndex(int[] convIndexes) {
		for (int index : convIndexes) {
			if (index < 0) {
				return true;
			}
		}
		return false;
	}

	private int[] getConvertedIndex(int[] atomIndexes, boolean isQuery) {
		int[] mapperArray = isQuery ? searcher.sub.idxAtomInMatomArray : searcher.idxAtomInMatomArray;
		int[] converted = new int[atomIndexes.length];
		for (int i = 0; i < atomIndexes.length; i++) {
			// -1 is kept as -1, since it marks an absent paired ligand and is not an atom index.
			if (atomIndexes[i] == -1) {
				converted[i] = -1;
			} else {
				converted[i] = mapperArray[atomIndexes[i]];
			}
		}
		
		return converted;
	}


	/**
	 * For each query stereocenter that is not yet matched, it searches for the 
	 * corresponding stereocenter in the target.
	 * 
	 * In case if exactly one pillar and all of the main ligands (and switch-ligands 
	 * if any) of the query stereocenters was mapped, it compares the mapped target 
	 * stereocenter's stereo value with the query's value. If they differ, the map 
	 * between the pillars of the query and target stereocenter is cleared. For 
	 * bicyclo centers the map is cleared only when the target pillar atom has no 
	 * more non-banned stereocenters.
	 *
	 * @return 	true if map matrix was modified.
	 */
	@Override
	public boolean refine() {
		boolean changed = false;
		// Works on a copy so that each refine pass starts from the full count of bicyclo centers
		// per target pillar.
		int[] numOfNonBannedAsPillar = occurrenceNumAsBicycloPillar.clone(); 
		int tVal;
		for (int stereoTypeInd = 2; stereoTypeInd < queryStereoInternalIdx.length; stereoTypeInd++) {
		    
			for (StereoRecord qRecord : queryStereoInternalIdx[stereoTypeInd]) {
				if (areIndexesMatched(qRecord, searcher.depth)) continue; // if is matched don't try to match
				
				for (StereoRecord tRecord : targetStereoInternalIdx[stereoTypeInd]) {
				    
				    tVal = getMatchedTargetStereoValue(qRecord, tRecord);
				    // A mismatch clears the pillar map at once for ordinary centers. A bicyclo
				    // pillar may carry several centers, so its map is cleared only after all of
				    // them are banned. For example, with a count of 2, the second mismatch clears
				    // it.
				    if (tVal >= 0 && tVal != qRecord.value){ // if target stereo matched, it has incorrect configuration
						if (stereoTypeInd != BICYCLO_STEREO_INDEX) {
							eraseMapBetweenPillars(qRecord, tRecord);
							changed = true;
						} else {
							numOfNonBannedAsPillar[tRecord.pillars[0]]--;
							if (numOfNonBannedAsPillar[tRecord.pillars[0]] <= 0) { // atom is ultimate mapped to banned centers
								eraseMapBetweenPillars(qRecord, tRecord);
								changed = true;
							}
						}
					} else if (tVal == NON_MAPPABLE && stereoTypeInd == BICYCLO_STEREO_INDEX) {
						// An unmappable center is counted as banned only when its pillar carries
						// more than one center. The map is cleared only if it is still set.
						if (occurrenceNumAsBicycloPillar[tRecord.pillars[0]] > 1 ) {
							numOfNonBannedAsPillar[tRecord.pillars[0]]--;
							if (	numOfNonBannedAsPillar[tRecord.pillars[0]] <= 0 && 
									searcher.map.getMap(qRecord.pillars[0], tRecord.pillars[0])) {
								eraseMapBetweenPillars(qRecord, tRecord);
								changed = true;
							}
						}						
					}
				}
			}
		}
		return changed;
	}
	
	private void eraseMapBetweenPillars(StereoRecord qRecord, StereoRecord tRecord) {
		for (int qPillar: qRecord.pillars) {
			for (int tPillar: tRecord.pillars) {
				searcher.map.clearMap(qPillar, tPillar);
			}
		}
	}

	/**
	 * @param qRecord Query stereo record
	 * @param tRecord Target stereo record
	 * @return	target stereo value, MULTIPLE_MAPPING, or NON_MAPPABLE
	 */
	private int getMatchedTargetStereoValue(StereoRecord qRecord, StereoRecord tRecord) {
		for (int qPillar: qRecord.pillars) {
			int mappingPossibilities = 0;
			mappingPossibilities += calculateMappingPossibilities(qPillar, tRecord.pillars);
			// Every query pillar must have exactly one candidate among the target pillars; zero or
			// several stops the comparison.
			if (mappingPossibilities != 1) {
				return mappingPossibilities == 0 ? NON_MAPPABLE : MULTIPLE_MAPPING;
			}
		}
		int otherLigandUsageNum = 0;// number mapping switch ligands
		int otherLigandUsageForQLigand;
		
		for (int qLigand : qRecord.ligands) {
			// check if only one mapping
			int mappingPossibilities = 0;
			mappingPossibilities += calculateMappingPossibilities(qLigand, tRecord.ligands);
			otherLigandUsageForQLigand = calculateMappingPossibilities(qLigand, tRecord.otherLigands);			
			mappingPossibilities += otherLigandUsageForQLigand;
			// for one query main ligand more than 1 sum is fail, exactly one is OK
			otherLigandUsageNum += otherLigandUsageForQLigand;
			if (mappingPossibilities != 1) {
				return mappingPossibilities == 0 ? NON_MAPPABLE : MULTIPLE_MAPPING;
			}
		}

		if (isSwitchNeeded(otherLigandUsageNum, qRecord)) {
			return getSwitchedStereoValue(tRecord);
		} else {
			return tRecord.value;
		}
	}
	
	/**
	 * @param qAtom
	 * @param targetAtoms
	 * @return the number of target atoms left in the search that 
	 * 		atom qAtom can map to
	 */
	private int calculateMappingPossibilities(int qAtom, int[] targetAtoms) {		
		int mappingPossibilities = 0;
		for (int tAtom: targetAtoms) {
			if (tAtom != -1 && searcher.map.getMap(qAtom, tAtom)) {
				mappingPossibilities++;
			}
		}
		return mappingPossibilities;			
	}

	/**
	 * @param otherLigandUsageNum Number referenced other ligands
	 * @param qRecord Stereo record of the query
	 * @return if other ligands are referenced and switch is needed
	 */
	private boolean isSwitchNeeded(int otherLigandUsageNum, StereoRecord qRecord) {
	
		if (qRecord.type == BICYCLO_STEREO_INDEX) { // bicyclo centers switch if any other ligand is used
			return otherLigandUsageNum > 0;
		} else {
			// Ordinary centers flip once for exactly one paired ligand. Two paired ligands cancel
			// out, so no flip is made.
			return otherLigandUsageNum == 1;
		}
	}
	
	/**
	 * Stereocenter is already matched if all pillar and ligand indexes are below depth - 1.
	 * 
	 * @param qRecord
	 * @param depth
	 * @return if the given qRecord has already been matched
	 */
	private static boolean areIndexesMatched(StereoRecord qRecord, int depth) {
		for (int pillar : qRecord.pillars) {
			// Internal indexes below depth - 1 are already fixed, so a center whose pillars and
			// ligands are all below that has been checked.
			if (pillar >= depth - 1) {
				return false;
			}
		}
		for (int ligand : qRecord.ligands) {
			if (ligand >= depth - 1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isSpecialQueryH(int atomInd) {
		return isSpecialH(atomInd, true);
	}
	
	@Override
	public boolean isSpecialTargetH(int atomInd) {
		return isSpecialH(atomInd, false);
	}
}
