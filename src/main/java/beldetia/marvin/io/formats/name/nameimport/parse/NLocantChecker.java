package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

import java.util.HashMap;
import java.util.Map;

/**
 * Moves substituents carrying amine (aza) locants and atom or stereo locants to the node that the
 * locant really numbers, so later steps see them under the right parent.
 */
public class NLocantChecker implements Refactoring<Structure>
{
  /** 
   * Utility method. Iterates through the tree, stops at the first
   * location where it can modify the tree. After modification ends.
   * Modifications can be different kind and more than one kind of modification is possible
   * on a tree at the same time.
   * @param root the root of the tree
   * @return true if found some locant that can be refactored
   */
  public boolean checkTree(Structure root)
  {
    if (root == null)
    {
      return false;
    }

    // Every pass runs even after an earlier one changed the tree, because the result is OR-ed
    // rather than short-circuited; the caller can repeat checkTree until it returns false.
    boolean changed = false;
    changed |= addLigandToAmineChild(root);
    changed |= addLigandToAmineParent(root);
    changed |= removeLigandFromAmin(root);
    changed |= replaceAtomLocants(root);
    changed |= replaceStereoLocant(root);

    return changed;
  }

  /**
   * moves children with amine numbering from the root to its amide children
   * 
   * @param root root of the tree
   */
  private static boolean addLigandToAmineChild(Structure root)
  {
    boolean changed = false;
    if (ParserUtil.isAmide(root) || ParserUtil.isBenzAmide(root))
    {
      return changed;
    }
    // Keys are amide locant values, or for an amide child without a locant the number of amides
    // seen so far, so the first unlocanted amide gets key 0, the second key 1.
    final Map map = new HashMap();
    int firstAmideIndex = -1;
    for (int i = 0; i < root.substituentCount(); i++)
    {
      Structure substr = root.getSubstituent(i);
      Locant locant = substr.getLocantInParent() != null ? substr.getLocantInParent().getLocant(0) : null;
      if (ParserUtil.isAmide(substr) || ParserUtil.isBenzAmide(substr))
      {
        Integer index = substr.getLocantInParent() == null ? new Integer(map.size()) : new Integer(substr.getLocantInParent().getLocant(0).getValue());
        map.put(index, substr);
        if (firstAmideIndex < 0)
        {
          firstAmideIndex = index.intValue();
        }
      }
      else if (locant instanceof AzaLocant && !map.isEmpty())
      {
        //if this ligand is at aminegroup as substituent
        Structure newParent = (Structure) map.get(new Integer(((AzaLocant)locant).getParent()));
        // When the aza locant names no known amide, the ligand goes to the first amide found.
        if (newParent == null)
        {
          newParent = (Structure) map.get(new Integer(firstAmideIndex));
        }
        if (newParent != null)
        {
          root.removeSubstituent(i);
          newParent.addSubstituent(substr);
          // The removal shifts later siblings left, so the index is stepped back to revisit the
          // same position.
          i--;
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * moves children with amine numbering from non-amide children of amides to the amide parent
   * 
   * @param root root of the tree
   */
  private static boolean addLigandToAmineParent(Structure root)
  {
    boolean changed = false;
    if (!root.isRoot && ParserUtil.isAmide(root.getParent()) && !ParserUtil.isAmide(root))
    {
      int i = 0;
      while (i < root.substituentCount())
      {
        Structure substr = root.getSubstituent(i);
        if (substr.getLocantInParent() != null && substr.getLocantInParent().getLocant(0) instanceof AzaLocant)
        {
          root.removeSubstituent(i);
          root.getParent().addSubstituent(substr);
          changed = true;
        }
        else
        {
          i++;
        }
        // The recursion runs on the node just handled, even when it has already been moved to the
        // amide parent.
        changed |= addLigandToAmineParent(substr);
      }
    }
    else
    {
      for (int i = 0; i < root.substituentCount(); i++)
      {
        changed |= addLigandToAmineParent(root.getSubstituent(i));
      }
    }
    return changed;
  }

  /**
   * modifies the amide numbering to match the textstructure
   * 
   * @param structure
   */
  private static boolean removeLigandFromAmin(Structure structure)
  {
    String suffixval = structure instanceof SimpleStructure ? ((SimpleStructure)structure).getName() : null;
    boolean changed = false;
    if (ParserUtil.isAmide(structure, false) && structure.substituentCount() > 0)
    {
      // Names containing "acet" or "acryl" are skipped and keep their amide numbering as is.
      if (suffixval == null || (suffixval.indexOf("acet") < 0 && suffixval.indexOf("acryl") < 0))
      {
        //if there are no name ending then use the first substituent in the tree after the suffix as locant == 1.
        Structure nameParent = structure.getSubstituent(0);
        for (int i = 1; i < structure.substituentCount(); i++)
        {
          Structure substitutent = structure.getSubstituent(i);
          // A child whose locant belongs to this amide's own numbering stays where it is.
          if (substitutent.hasLocant() && structure.hasLocant(substitutent.getLocantInParent().getLocant(0)))
          {
            continue;
          }
          // A repeat of the first substituent ends the scan, unless it is phenyl.
          if (ParserUtil.isSameStructure(nameParent, substitutent) && !isPhenyl(substitutent))// ha kozvetlenul ez utan tobb azonos resztedo lett
          {
            break;
          }
          //NLocantParser mar megtette amit le kellett, ezert ha az aminenak beirtak a helyiertekeit es nem tudom, hogy mire, akkor ne toljam amidhoz
          
          if(!substitutent.hasLocant() || substitutent.getLocantInParent().getLocant(0) instanceof AzaLocant )
          {
            continue;
          }
          //mas esetek maradtak
          structure.removeSubstituent(i--);
          nameParent.addSubstituent(substitutent);
          changed = true;
          if (nameParent.substituentCount() == 0)
          {
            i++;
          }
        }
      }
    }
    return changed;
  }

  private static boolean isPhenyl(Structure structure)
  {
    if (! (structure instanceof SimpleStructure))
    {
      return false;
    }
    return (((SimpleStructure) structure).getName()).equals("phen");
  }

  /**
   * atomlocants like 2H are valid if they however they point to a location in a ligand,
   * then they need to be reparented to that ligand
   * @param root root of the tree
   */
  private static boolean replaceAtomLocants(Structure root)
  {
    boolean changed = false;
    // Aza locants are also atom locants, so they are excluded explicitly and left to the amine
    // passes.
    boolean isAtomLocant = root!=null && root.getParent() != null && root.getLocantInParent()!=null
      && root.getLocantInParent().getLocant(0) instanceof AtomLocant && !(root.getLocantInParent().getLocant(0) instanceof AzaLocant);
    AtomLocant atomLocant = isAtomLocant ? (AtomLocant) root.getLocantInParent().getLocant(0) : null;
    Structure parent = isAtomLocant ? root.getParent() : null;
    Structure parentsParent = isAtomLocant ? root.getParent().getParent() : null;
    // If the parent lacks the named atom, the node moves up one level; it is not descended into in
    // the same pass.
    if (isAtomLocant && parentsParent != null && !parent.hasAtom(atomLocant.toString()))
    {
      parent.removeSubstituent(root);
      parentsParent.addSubstituent(root);
      changed = true;
    }
    else if (isAtomLocant && parentsParent == null && !parent.hasAtom(atomLocant.getAtomSymbol(), true))
    {
      throw new NameImportException("Invalid numbering: " + atomLocant.toString());
    }
    else
    {
      for (int i = 0; i < root.substituentCount(); i++)
      {
        changed |= replaceAtomLocants(root.getSubstituent(i));
      }
    }
    return changed;
  }

  /**
   * stereoletter can be placed in the tree by a pattern matcher. It may need to be
   * refactored to other place.
   * 
   * @param root root of the tree
   */
  private static boolean replaceStereoLocant(Structure root)
  {
    boolean changed = false;
    for (int i = 0; i < root.getStereoLocants().size(); i++)
    {
      StereoNumber number = (StereoNumber) root.getStereoLocants().getLocant(i);
      if (number.getLocant() instanceof AzaLocant && !ParserUtil.isAmide(root)
          && ParserUtil.isAmide(root.getParent()))
      {
        root.getParent().addStereoLocant(number);
        // The post-decrement compensates for the removal so the next stereo locant is not skipped.
        root.getStereoLocants().removeLocant(i--);
        changed = true;
      }
    }
    for (int i = 0; i < root.substituentCount(); i++)
    {
      changed |= replaceStereoLocant(root.getSubstituent(i));
    }
    return changed;
  }

}
