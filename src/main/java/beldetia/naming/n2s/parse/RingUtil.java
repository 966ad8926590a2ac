package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;

/**
 * A class for stripped SMILES manipulation used in cycle.
 * 
 */
public class RingUtil {

  /**
   * Append an atom to the smiles and its number to the numbering string
   * @param smiles the smiles string
   * @param numbering string form of the atom numbering
   * @param atomic the atom to append
   * @param atomNumber number of the appended atom
   */
  public static void appendAtom(StringBuffer smiles, StringBuffer numbering, String atomic, int atomNumber) {
    smiles.append(atomic);
    // Each number ends with ';', e.g. after atoms 1 and 2 the numbering ends "1;2;".
    numbering.append(Integer.toString(atomNumber) + ";");
    return;
  }

  /**
   * Append an atom to the smiles and its number to the numbering
   * @param smiles the smiles string
   * @param numbering int form of the atom numbering
   * @param atomic the atom to append
   * @param atomNumber number of the appended atom
   */
  protected static void appendAtom(StringBuffer smiles, IntVector numbering, String atomic, int atomNumber) {
    smiles.append(atomic);
    numbering.add(atomNumber);
    return;
  }

  /**
   * Append a bridge between those atoms given by their numbering
   * @param rootSmiles string form of the main cycle
   * @param rootNumbering string form of atom numbering of the cycle
   * @param firstAtomNumber number of the first anchor atom
   * @param secondAtomNumber number of the second anchor atom
   * @param bridgeSize number of atoms as chain
   * @param ringLabel label of that new ring
   * @param bridgeAtom the type of the bridge atom
   * @param bridgeIndex number of the first bridge atom
   */
  public static void appendBridge(StringBuffer rootSmiles, StringBuffer rootNumbering, int firstAtomNumber,
      int secondAtomNumber, int bridgeSize, int ringLabel, String bridgeAtom, int bridgeIndex) {
    // Anchors are found as 1-based atom positions in the SMILES, or -1 when the number is absent.
    int firstAtom = getIndexInString(rootSmiles.toString(), rootNumbering.toString(), firstAtomNumber);
    int secondAtom = getIndexInString(rootSmiles.toString(), rootNumbering.toString(), secondAtomNumber);

    // Ring-closure labels above 9 need the '%' form, e.g. 12 becomes "%12".
    String ringPostfix = "" + ringLabel;
    if (ringLabel > 9) {
      ringPostfix = "%" + ringLabel;
    }

    StringBuffer bridgeNumbering = new StringBuffer();

    StringBuffer group = new StringBuffer();

    // With bridgeSize 0 the two anchors are bonded directly by a shared ring-closure label.
    if (bridgeSize == 0) {
      // simple bridge
      group = new StringBuffer(ringPostfix);
    }
    else {
      // complex bridge
      group.append("(");
      // Bridge atoms are numbered consecutively from bridgeIndex.
      for (int i = 0; i < bridgeSize; i++) {
        appendAtom(group, bridgeNumbering, bridgeAtom, bridgeIndex++);
      }
      // Example: bridgeSize 2, label 3 and atom "C" give "(CC3)" after the first anchor, plus "3"
      // after the second.
      group.append(ringPostfix).append(')');
    }

    // The closure at the second anchor goes in first. The group adds bridge atoms that would shift
    // the position of a second anchor lying after the first.
    insertString(rootSmiles, new StringBuffer(ringPostfix), secondAtom);
    insertString(rootSmiles, group, firstAtom);
    // Bridge numbers go right after the first anchor's entry, matching where the bridge atoms
    // landed in the SMILES.
    insertString(rootNumbering, bridgeNumbering, firstAtom);

  }
  /**
   * Append a bridge between those atoms given by their numbering
   * @param rootSmiles string form of the main cycle
   * @param rootNumbering int form of atom numbering of the cycle
   * @param firstAtomNumber number of the first anchor atom
   * @param secondAtomNumber number of the second anchor atom
   * @param bridgeSize number of atoms as chain
   * @param ringLabel label of that new ring
   * @param bridgeAtom the type of the bridge atom
   * @param bridgeIndex number of the first bridge atom
   */
  protected static void appendBridge(StringBuffer rootSmiles, IntVector rootNumbering, int firstAtomNumber,
      int secondAtomNumber, int bridgeSize, int ringLabel, String bridgeAtom, int bridgeIndex) {
    // Same steps as the string-numbered version, with the numbering held as integers.
    int firstAtom = getIndexInString(rootSmiles.toString(), rootNumbering, firstAtomNumber);
    int secondAtom = getIndexInString(rootSmiles.toString(), rootNumbering, secondAtomNumber);

    String ringPostfix = "" + ringLabel;
    if (ringLabel > 9) {
      ringPostfix = "%" + ringLabel;
    }

    IntVector bridgeNumbering = new IntVector();

    StringBuffer group = new StringBuffer();

    if (bridgeSize == 0) {
      // simple bridge
      group = new StringBuffer(ringPostfix);
    }
    else {
      // chain bridge
      group.append("(");
      for (int i = 0; i < bridgeSize; i++) {
        appendAtom(group, bridgeNumbering, bridgeAtom, bridgeIndex++);
      }
      group.append(ringPostfix).append(')');
    }

    // The closure goes in before the group, for the same reason as in the string version.
    insertString(rootSmiles, new StringBuffer(ringPostfix), secondAtom);
    insertString(rootSmiles, group, firstAtom);
    insertAtomNumbering(rootNumbering, bridgeNumbering, firstAtom);
  }

  /**
   * Append a bridge between those atoms given by their numbering. This is the
   * extended of the standard appendBridge(...) This version is usefull in case where
   * we have a skeletal approach of the atom. Here the smiles string is placed after the
   * given anchor atom.
   * @param smiles string form of the main cycle
   * @param numbering string form of atom numbering of the cycle
   * @param firstAtomNumber number of the first anchor atom
   * @param secondAtomNumber number of the second anchor atom
   * @param ringGroupCount number of atoms as chain
   * @param ringLabel label of that new ring
   * @param atomic the alternating types of the bridge atoms
   * @param atomicStartIndex index of the type of the first bridge atom
   * @param bridgeIndex number of the first bridge atom
   */
  public static void appendBridge(StringBuffer smiles, StringBuffer numbering, int firstAtomNumber,
      int secondAtomNumber, int ringGroupCount, int ringLabel, String[] atomic, int atomicStartIndex,
      int bridgeIndex) {
    // Same steps as the plain bridge, except bridge atom types alternate between atomic[0] and
    // atomic[1] from atomicStartIndex.
    int firstAtom = getIndexInString(smiles.toString(), numbering.toString(), firstAtomNumber);
    int secondAtom = getIndexInString(smiles.toString(), numbering.toString(), secondAtomNumber);

    String l = "" + ringLabel;
    if (ringLabel > 9) {
      l = "%" + ringLabel;
    }

    StringBuffer ring = new StringBuffer();
    StringBuffer ringNumbering = new StringBuffer();

    if (ringGroupCount == 0) {
      ring = new StringBuffer(l);
    }
    else {
      ring.append("(");
      // atomicStartIndex is the index of the first atom. We want to have alternate bridge atoms: i%2
      for (int i = 0; i < ringGroupCount; i++) {
        // Only atomic[0] and atomic[1] are used. Example: start 1 with 3 atoms gives atomic[1],
        // atomic[0], atomic[1].
        appendAtom(ring, ringNumbering, atomic[(atomicStartIndex + i) % 2], bridgeIndex++);
      }
      ring.append(l).append(')');
    }
    // The closure goes in before the ring group so the second anchor's position stays valid.
    insertString(smiles, new StringBuffer(l), secondAtom);
    insertString(smiles, ring, firstAtom);
    insertString(numbering, ringNumbering, firstAtom);
  }

  /**
   * Append a bridge between those atoms given by their numbering. This is an
   * extended version of the standard appendBridge(...). This version is useful in
   * case where we have a skeletal approach of the atom. Here the smiles string is
   * placed after the given anchor atom.
   * @param smiles string form of the main cycle
   * @param numbering int form of atom numbering of the cycle
   * @param firstAtomNumber number of the first anchor atom
   * @param secondAtomNumber number of the second anchor atom
   * @param ringGroupCount number of atoms as chain
   * @param ringLabel label of that new ring
   * @param atomic the alternating types of the bridge atoms
   * @param atomicStartIndex index of the type of the first bridge atom
   * @param bridgeIndex number of the first bridge atom
   */
  protected static void appendBridge(StringBuffer smiles, IntVector numbering, int firstAtomNumber,
      int secondAtomNumber, int ringGroupCount, int ringLabel, String[] atomic, int atomicStartIndex,
      int bridgeIndex) {
    // Integer-numbered form of the alternating bridge.
    int firstAtom = getIndexInString(smiles.toString(), numbering, firstAtomNumber);
    int secondAtom = getIndexInString(smiles.toString(), numbering, secondAtomNumber);

    String l = "" + ringLabel;
    if (ringLabel > 9) {
      l = "%" + ringLabel;
    }

    StringBuffer ring = new StringBuffer();
    IntVector ringNumbering = new IntVector();

    if (ringGroupCount == 0) {
      ring = new StringBuffer(l);
    }
    else {
      ring.append("(");
      // atomicStartIndex is the index of the first atom. We want to have alternate bridge atoms: i%2
      for (int i = 0; i < ringGroupCount; i++) {
        appendAtom(ring, ringNumbering, atomic[(atomicStartIndex + i) % 2], bridgeIndex++);
      }
      ring.append(l).append(')');
    }

    insertString(smiles, new StringBuffer(l), secondAtom);
    insertString(smiles, ring, firstAtom);

    insertAtomNumbering(numbering, ringNumbering, firstAtom);
  }

  /**
   * Return the index in the smiles string the given atom is. 
   * @param smiles the smiles string
   * @param numbering this is the string form of the array
   * @param ordinal the atom number to look for
   * @return the index in smiles string
   */
  private static int getIndexInString(String smiles, String numbering, int ordinal) {
    // The first two characters are dropped before splitting on ';'. Each remaining entry must
    // parse as an integer, or a NumberFormatException is thrown.
    String[] shortNumbering = numbering.substring(2).split(";");
    for (int i = 0; i < shortNumbering.length; i++) {
      if (new Integer(shortNumbering[i]).intValue() == ordinal) {
        // Positions are 1-based, matching insertString where 0 means before the first atom.
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Return the index in the smiles string the given atom is. 
   * @param smiles the smiles string
   * @param numbering the atom numbering
   * @param ordinal the atom number to look for
   * @return the index in smiles string
   */
  private static int getIndexInString(String smiles, IntVector numbering, int ordinal) {
    // Returns the 1-based position of the first entry equal to ordinal, or -1.
    for (int i = 0; i < numbering.size(); i++) {
      if (numbering.get(i) == ordinal) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Insert the new elements into the given array starting at the given index
   * @param oldArray
   * @param newArray
   * @param indexInString
   */
  private static void insertAtomNumbering(IntVector oldArray, IntVector newArray, int indexInString) {
    // New numbers go in consecutively from indexInString, keeping their order.
    for (int i = 0; i < newArray.size(); i++) {
      oldArray.add(indexInString + i, newArray.get(i));
    }
    return;
  }

  /**
   * Insert another string at a particular location
   * @param mainString
   * @param otherString
   * @param indexInString index of the location but located before an atom: i an atom: index == 0 means the begin of smiles
   */
  private static void insertString(StringBuffer mainString, StringBuffer otherString, int indexInString) {
    int numberingIndex = -1;
    // The buffer kind is told by ';': numbering strings contain it, SMILES strings are taken not
    // to.
    if (mainString.indexOf(";") > -1) {
      // numbering string separated by ';'
      numberingIndex = indexOf(mainString, ';', indexInString) + 1;
    }
    else { // smiles string
      // Insertion point is just after the indexInString-th atom element (counted from 1, while
      // getLastIndexOfElement counts from 0).
      numberingIndex = UtilLegacy.getLastIndexOfElement(mainString.toString(), indexInString - 1) + 1;
      //skip the postfixes of the atom (ring closures, etc.):
      for (; numberingIndex > 0 && (mainString.charAt(numberingIndex - 1) == ')' || mainString.charAt(numberingIndex - 1) == '('); numberingIndex--);
    }
    mainString.insert(numberingIndex, otherString);
  }

  /**
   * Return the index in the String where the nth occurence of the given char
   * @param sb
   * @param ch
   * @param n
   * @return index of the nth occurrence
   */
  private static int indexOf(StringBuffer sb, char ch, int n) {
    // Returns the index of the n-th occurrence of ch, or -1 if there are fewer.
    int index = 0;
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == ch) {
        ++index;
      }
      if (index == n)
        return i;
    }
    return -1;
  }

  /**
   * Turns dictionary form with bracketed, id-tagged atoms such as [C:1] into plain SMILES plus a "
   * |$...$|" map of the ids. Input with "|$" and no "_R" after it is returned unchanged.
   */
  public static String dictFormatToSmiles(String smiles) {
    int smilesEnd = smiles.indexOf("|$");
    if (smilesEnd > -1 && smiles.indexOf("_R", smilesEnd) < 0) {
      return smiles;
    }
    String optional = "";
    int startOfSmiles;
    // Everything from " |" on is set aside and re-appended after the converted atoms.
    if ((startOfSmiles = smiles.indexOf(" |")) > -1) {
      optional = smiles.substring(startOfSmiles);
      smiles = smiles.substring(0, startOfSmiles);
    }
    StringBuffer toParse = new StringBuffer(smiles);
    StringBuffer smilesAtoms = new StringBuffer();
    StringBuffer smilesNumbering = new StringBuffer(" |$");
    StringBuffer atom;
    while ((atom = remFirstAtom(toParse)) != null) {
      StringBuffer newAtom = new StringBuffer();
      int returnId = convertAtomToSmiles(atom, newAtom);
      smilesAtoms.append(newAtom);
      if (returnId > 0) {
        smilesNumbering.append(returnId);
      }
      // Atoms without an id still get an empty slot, so map entries stay aligned with atom order.
      smilesNumbering.append(";");
    }
    smilesAtoms.append(optional);
    // Drops the trailing ';'.
    smilesNumbering.deleteCharAt(smilesNumbering.length() - 1);
    // " |$" is 3 characters. The map is skipped only when nothing follows it, e.g. a single atom
    // without an id.
    if (smilesNumbering.length() > 3) {
      smilesAtoms.append(smilesNumbering).append("$|");
    }
    return smilesAtoms.toString();
  }
  /**
   * Remove the first atom from the StringBuffer. In the case of stripped SMILES returns e.g. [CH2:1]
   * @param toParse
   * @return the first token
   */
  private static StringBuffer remFirstAtom(StringBuffer toParse) {
    if (toParse.length() == 0)
      return null;
    StringBuffer atom = new StringBuffer();
    boolean atomContinue = false;
    for(int i = 0; i < toParse.length(); i++) {
      if (toParse.charAt(i) == '[') {
        if (atomContinue) {
          atom.append(toParse.substring(0, i));
          toParse.delete(0, i);
        }
        else {
          int closeBra = toParse.indexOf("]");
          atom.append(toParse.substring(0, closeBra + 1));
          toParse.delete(0, closeBra + 1);
        }
        return atom;
      }
      else if (Character.isUpperCase(toParse.charAt(i))
          || (Character.isLowerCase(toParse.charAt(i)) && (i == 0 || !Character
              .isUpperCase(toParse.charAt(i - 1))))) {
        // split processed atoms
        if (atomContinue) {
          atom.append(toParse.substring(0, i));
          toParse.delete(0, i);
          return atom;
        }
        else {
          atomContinue = true;
        }
      }
    }
    atom.append(toParse);
    toParse.delete(0, toParse.length());
    return atom;
  }
  /**
   * Convert the given atom to suitable SMILES atom<br>
   * <pre>[C:1] => C</pre>
   * @param atom
   * @param newAtom receives the converted atom
   * @return returnId
   */
  private static int convertAtomToSmiles(StringBuffer atom, StringBuffer newAtom) {
    int returnId = 0;
    String[] knownSymbols = new String[] { "B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I" };
    boolean knownAtom = false;
    char cd = ' ';
    if (atom.indexOf(":") < 0) {
      //no indexing
      newAtom.append(atom);
    }
    else {
      int startHydro = atom.indexOf("[");
      int startId    = atom.indexOf(":");
      int endHydro   = atom.indexOf("]");
      String elResonance = atom.substring(startHydro + 1, startId);
      String atomicLabel;
      if(elResonance.startsWith("=") || elResonance.startsWith("#")){
        cd = elResonance.charAt(0);
        atomicLabel = elResonance.substring(1);
      }
      else {
        atomicLabel = elResonance;
      }
      String id = atom.substring(startId + 1, endHydro);
      // The id text between ':' and ']' is converted by UtilLegacy.stringToLocant.
      returnId = UtilLegacy.stringToLocant(id);
      // now check whether has brackets
      for(int i = 0; i < knownSymbols.length; i++){
        if(atomicLabel.equalsIgnoreCase(knownSymbols[i])){
          knownAtom = true;
        }
      }
      if (cd != ' ') {
        atomicLabel = cd + atomicLabel;
      }
      if(knownAtom){
        // remove the brackets
        newAtom.append(atom.substring(0, startHydro)).append(atomicLabel)
            .append(atom.substring(endHydro + 1, atom.length()));
      }
      else{
        // put atom in brackets
        newAtom.append(atom.substring(0, startHydro)).append("[").append(atomicLabel).append("]")
            .append(atom.substring(endHydro + 1, atom.length()));
      }
    }
    return returnId;
  }
  
  /**
   * Highest parent index over both halves of every entry, or 0 for an empty list. Every entry must
   * be a ComplexLocant.
   */
  protected static int getMaxParent(LocantList locStr) {
    // bridge positions
    int maxParent = 0;
    for (int locIndex = 0; locIndex < locStr.size(); locIndex++) {
      ComplexLocant lstr = (ComplexLocant) locStr.getLocant(locIndex);
      int maxFirstParent = Math.max(lstr.getFirstLocant().getParent(), maxParent);
      maxParent = Math.max(lstr.getSecondLocant().getParent(), maxFirstParent);
    }
    return maxParent;
  }

}
/* EOF */
