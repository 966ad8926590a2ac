package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

/**
 * Moves locants between a structure, its suffixes and its structure-derived endings so each locant
 * numbers the ending it belongs to.
 */
public class NumberingChecker implements Refactoring<Structure>
{

  /**
   * Modifies the tree if locants can be moved to different locations. Iterates through the tree.
   * 
   * @param root root of the parsetree
   * @return true if at least one modifications was made
   */
  public boolean checkTree(Structure root)
  {
    if (root == null)
    {
      return false;
    }

    boolean changed = false;
    // Only a single leading empty suffix is removed here; canReplaceLocant strips any further
    // ones.
    if ((root.suffixCount() > 0) && root.getSuffix(0).getValue().equals(""))
    {
      root.removeSuffix(0);
      changed = true;
    }

    // canReplaceLocant also removes leading empty suffixes, so it changes the tree even when it
    // returns false.
    if (root.getLocantInParent() != null && canReplaceLocant(root) )
    {
      if (root.getParent() == null)
      {
        LocantList locants = root.getLocantInParent();
        root.getSuffix(0).setLocant(locants);
        root.setLocantInParent((LocantList) null);
        changed = true;
      }
      else if (root.isSpaceSeparated() && root.getSuffix(0).getType() != 2)
      {
        LocantList locants = root.getLocantInParent();
        root.getSuffix(0).setLocant(locants);
        root.setLocantInParent((LocantList) null);
        changed = true;
      }
    }
    changed |= searchLocantsForStructureDerivatedSuffixes(root);
    // Only space-separated substituents are visited; others keep their locants untouched.
    for (int i = 0; i < root.substituentCount(); i++)
    {
      if (root.getSubstituent(i).isSpaceSeparated())
      {
        changed |= checkTree(root.getSubstituent(i));
      }
    }
    return changed;
  }
  
  /**
   * <p>Returns true, if the first locant of the locantlist tied to this Structure can be replaced with 
   * the first suffix of the structure.</p>
   * <p>Before checking it removes the empty suffixes.</p>
   * 
   * @param struct a Structure object.
   * @return true, if we can replace
   */
  private static boolean canReplaceLocant(Structure struct) {
    final int suffixCount = struct.suffixCount();
    // Always reads index 0 because each removal shifts the list; the loop bound is the count taken
    // beforehand.
    for (int i = 0; i < suffixCount; i++) {
      if (struct.getSuffix(0).getValue().length()==0) {
        struct.removeSuffix(0);
      } else {
        break;
      }
    }
    Suffix suffix = !struct.getSuffixList().isEmpty() ? struct.getSuffix(0) : null;
    Suffix nextsuffix = (struct.getSuffixList().size() > 1) ? struct.getSuffix(1) : null;
    // The locant list moves to the suffix only when the counts match, e.g. two locants for a
    // suffix with multiplicity 2, and the suffix is not charged, not type 3, and not type 2
    // followed by a salt ending.
    return !struct.getSuffixList().isEmpty()
        && !suffix.hasLocant()
        && suffix.getMultiplicity() == struct.getLocantInParent().size()
        && !suffix.getValue().equals("[O-]") 
        && suffix.getValue().indexOf("+") < 0
        && suffix.getType() != 3
        && !(suffix.getType() == 2 && nextsuffix instanceof SaltEnding);
  }

  /**
   * Checks if the structure has a suffix containing the structure with locant. The locant after that
   * is moved to the ending after the structure.
   * @param root current node of the tree
   * @return true if the locants were moved.
   */
  static boolean searchLocantsForStructureDerivatedSuffixes(Structure root)
  {
    int index0 = root.getFirstRadicalSuffixIndex();
    if (index0 < 0)
    {
      return false;
    }
    Suffix index0Ending = root.getSuffix(index0);
    if (!index0Ending.hasLocant())
    {
      return false;
    }

    IntVector substrEndings = new IntVector();
    for (int i = 0; i < root.suffixCount(); i++)// only count structure endings
    {
      if (root.getSuffix(i).getStructure() != null)
      {
        substrEndings.add(i);
      }
    }
    // Locants are handed out one per structure ending in order, e.g. locants (1,3) with endings at
    // suffix positions 2 and 4 give position 2 locant 1 and position 4 locant 3; a count mismatch
    // leaves everything as is.
    if (index0Ending.getLocant().size() == substrEndings.size())
    {
      for (int i = 0; i < substrEndings.size(); i++)
      {
        root.getSuffix(substrEndings.get(i)).addLocant(index0Ending.getLocant().getLocant(i));
      }
      // The radical suffix is removed after its locants are given out.
      root.removeSuffix(index0Ending);
      return true;
    }
    return false;
  }

}
