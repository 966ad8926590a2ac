package beldetia.sss.search.rg;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public interface RgSearcher {

  /** Changes target. */
  public void setTarget(Molecule target, int[] excludedTargetAtoms);

  /**
   * Searches for the next hit.
   *
   * @return <code>null</code> if there is no more hit
   */
  public SearchHit findNext() throws SearchException;

}
