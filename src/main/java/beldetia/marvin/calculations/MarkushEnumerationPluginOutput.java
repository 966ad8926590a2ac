package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * MarkushEnumerationPluginOutput.java
 *
 * <p>
 * An output class for the <code>MarkushEnumerationPlugin</code>. The
 * parameters are the same as for the output mode method.
 * <ul>
 * <li><b>type</b>: comma separated list of (case insensitive) strings,
 * possible strings:<br>
 * <ul>
 * <li><b>structures</b>: if only this attribute is used, the output will be
 * the enumerated structures. For each structures one output line in the form
 * of <code>SMARTS number number ...</code> where number is the number of
 * the generic atoms with correct hydrogen count (e. g. after preparing for
 * display the written out numerators are in increasing order), i. e. using
 * this option the enumerated structures can be retrieved in <code>SMARTS</code>
 * format as a prefilter (regarding valence, hydrogen count, total structure
 * charge, etc.) enumeraing does not occur.<br>
 * </li>
 * <li>
 * <b>count</b> means the count of the whole set (structure count or library
 * size, count of the enumerated structures). (You can not use this
 * option with random enumeration).<br>
 * </li>
 * <li><b>allcount</b>: means the count of all the combination (structure
 * count or library size, count of the enumerated structures, disregarding
 * valence filtering). <br>
 * </li>
 * </ul>
 * Any of these three strings can appear in any order. <br>
 * </li>
 * <li><b>mode</b>: In case of counting, if this parameter is not set or not
 * set to large, the count is going to be displayed if it is smaller than the
 * Maximum <i>long</i> value (approximately 9 * 10<sup>18</sup>).
 * The parameter value options for the count mode:
 * <ul>
 * <li><b>large</b>: the exact number of structures will be returned as a
 * <code>BigInteger</code> (this might take much time).</li>
 * <li><b>magnitude</b>: The exact number of structures will not be counted.
 * The order of magnitude of the number of structures will be returned as an
 * <code>Integer</code>.</li>
 * <li><b>string</b>: the size of the library size is given by approximating
 * the number of structures less than the <code>long</code> range as string,
 * e.g. if the number of structures is 1.234.567.890.123.456.789 it will give
 * the 1234567890123456789 (~ 10^18).
 * </ul>
 * </li>
 * <li><b>calctype</b>: options:
 * <ul>
 * <li><b>countonly</b>: equivalent with the short syntax <code>m count
 * large</code></li>
 * <li><b>random</b>: random enumeration (equivalent with parameter <b>random</b>
 * true). If the enumeration is random and a filter is set, the number of
 * returned structures will probably be less than the specified maximum number</li>
 * </ul>
 * </li>
 * <li><b>random</b>: random enumeration (equivalent with calctype set to
 * <code>random</code>), options: <code>true</code>, <code>false</code>, the
 * default is <code>false</code>. If the enumeration is random and a filter is
 * set, the number of returned structures will probably be less than the
 * specified maximum number</li>
 * <li><b>num</b>: the number of enumerated structures. The default value is
 * infinite (-1), i. e. upto the numbers set with the other parameters</li>
 * <li><b>max</b>: the maximum number of enumerated structures. The default
 * value is infinite (-1), i. e. all combinations. In the case of random
 * enumeration this is the same as <b>num</b>, given for the convencience</li>
 * <li><b>atoms</b>: the generic atom indexes (Remark: they start from 1)
 * separated by comma e. g. <code>atoms="1,2,3,4"</code>. </li>
 * <li><b>code</b>: whether the Markush enumeration code is put on the
 * molecule as property or not, options <code>true</code>, <code>false</code>,
 * the default value is <code>false</code>.</li>
 * <li><b>structureid</b>: the given structureID string will be the preface
 * of the random enumerated structureID's, e. g. <code>structureid = "test"</code>
 * the results will get IDs like <code>test00001</code>. <code>code</code>
 * doesn't need to be set in this case.</li>
 * <li><b>scaffold</b>: the scaffold of the Markush structure will be shown,
 * options <code>true</code>, <code>false</code>, the default value is
 * <code>false</code> (clean needed!)</li>
 * <li><b>rgroups</b>: the R group definitions of the Markush structure will
 * be shown, options <code>true</code>, <code>false</code>, the default
 * value is <code>false</code> (clean needed!)</li>
 * <li><b>coloring</b>: color the generic attributes in accordance with their
 * location:
 * <ul>
 * <li><b>none</b>: no highlighting (default)</li>
 * <li><b>scaffold</b>: the features in the scaffold are highlighted (the
 * same as <b>scaffold=true</b>)</li>
 * <li><b>rgroups</b>: the features in the r-groups are highlighted (the same
 * as <b>rgroups=true</b>)</li>
 * <li><b>all</b>: both scaffold and r-groups are highlighted (the same as
 * <b>coloring=scaffold,rgroups</b>)
 * </ul>
 * The intensity of the colors indicate the frequency of generic features (RGB
 * colors: <code>(255 - n, 255 - n, 255)</code> for the scaffold, <code>
 * (255, 255 - n, 255 - n)</code> for the r-groups where n is the number of
 * generic features).
 * </li>
 * <li><b>alignscaffold</b>: if the scaffold is found in the Markush
 * structure, then that scaffold will be aligned for every structure, i. e. has
 * the same coordinates (clean needed!), options <code>true</code>,
 * <code>false</code>, default:<code>false</code>.</li>
 * <li><b>enumhomology</b>: whether the homologies (following each other at
 * least 3 identical generic atom; ethyl, propyl, butyl are all possible
 * replacements in the case of [!#1!#1!#1*]) will be enumerated or not; options
 * <code>true</code>, <code>false</code>, default:<code>false</code>. (the
 * result is more conservative with this parameter set, its source is the
 * fuzziness of the standard representation and the common generic notation,
 * this problem can arise only in case of defining the number of the atom's
 * heavy atom neighbours with its exact valence, e.g. <code>[#6&v1&x2]</code>,
 * or <code>[#6&v1X3]</code> instead of <code>[#6X1X3]</code>)</li>
 * <li><b>valencecheck</b>: whether the valence is checked for all structures
 * and no structures containing atoms with valence violation are returned;
 * options <code>true</code>, <code>false</code>, default: <code>false</code>.</li>
 * </ul>
 * Examples for calling this plugin:<br>
 * <ol>
 * <li><code>java StdMarkushEnum -input tests/test_calculations/test.mol
 *       -calctype count -output out.txt </code> <br>
 *       (this is the short form of the command
 *       <code>java StdMarkushEnum -input tests/test_calculations/test.msf
 *         -calctype MarkushEnum -output out.txt -param type=count,mode=string </code>
 *       ) <br>
 * </li>
 * <li><code>java StdMarkushEnum -input tests/test_calculations/test.msf
 *         -param type=structures -output out.msf -param random=true,num=4</code>
 *       </li>
 * <li>The following commands return two different kind of counts
 * <ol>
 * <li><code>java StdMarkushEnum -input my/test.msf -output count.txt -param type=count,mode=string,atoms=1,26,27,28,29,30
 *           </code> </li>
 * <li><code>java StdMarkushEnum -input my/test.msf -output allcount.txt -param type=allcount,atoms=1,26,27,28,29,30
 *           </code> </li>
 * </ol>
 * </li>
 * <p>
 * In <code>countonly</code> mode (coded as <code>calctype = 0</code>) only the <code>mode</code>,
 * <code>enumhomology</code>, <code>valencecheck</code> and <code>atoms</code> parameters are used.
 * If no <code>calctype</code> is set or it is not set to <code>countonly</code>,
 * than the filtering according to the <code>valencecheck</code> parameter allows to count/return
 * only the real feasible structures. (In case the <code>valencecheck</code> 
 * parameter is set to <code>true</code> then the total combinatorial number 
 * (disregarding the valence filtering) is given 
 * together with the number of the <code>possible</code> structures.) 
 * The total number of combinations is given always by the <code>allcount</code> specified externally for the ouput plugin 
 * even this parameter is set inside the Plugin to <code>countonly</code>.) Options inside <b>countonly</b> mode:
 * <ul>
 * <li>For the <b>mode</b> parameters we give different returns:
 * <ul>
 * <li><b>large</b>: the exact number of structures will be returned as a
 * <code>BigInteger</code> (this might take much time)</li>
 * <li><b>magnitude</b>: The exact number of structures will not be counted.
 * The order of magnitude of the number of structures will be returned as an
 * <code>Integer</code>.</li>
 * <li><b>string</b>: the size of the library size is given by approximating
 * the number of structures less than the <code>long</code> range as string,
 * e.g. if the number of structures is 1.234.567.890.123.456.789 it will give
 * the 1234567890123456789 (~ 10^18)</li>
 * <li>all other options for <code>mode</code> parameter will result the
 * number of structures smaller than the <code>long</code> range. If a
 * larger count would occur <code>-1</code> is returned instead of the number.
 * (This might take a lot of time.)</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * </ol>
 * </p>
 *
 */
public class MarkushEnumerationPluginOutput extends MultipleMoleculeOutput {

    private boolean magnitude = false;

    private int cleanDim = 0;
    private String cleanOpts = "t2000";


    @Override
    public void setParameters(Properties p) throws PluginException {
        super.setParameters(p);
        // Independent of "mode". It only adds the magnitude suffix in getCountString.
        magnitude = "true".equalsIgnoreCase(p.getProperty("magnitude"));
        // Format: first character is the dimension digit, the second is skipped, and the rest are
        // options. "2" keeps "t2000", "2x" gives null options, "2:abc" gives "abc". A non-digit
        // first character throws NumberFormatException. Both fields are reset on every call.
        String clean = p.getProperty("clean");
        cleanDim = 0;
        cleanOpts = "t2000";
        if (clean != null) {
            final int L = clean.length();
            if (L > 0) {
                cleanDim = Integer.parseInt(clean.substring(0, 1));
                if (L > 2) {
                    cleanOpts = clean.substring(2);
                } else if (L == 2) {
                    cleanOpts = null;
                }
            }
        }
    }


    @Override
    protected void exportMolecule(Molecule m) throws PluginException {
        // Dimension 0 means no cleaning.
        if (cleanDim != 0) {
            m.clean(cleanDim, cleanOpts);
        }

        try {
            exporter.write(m);
        } catch (IOException ex) {
            throw new PluginException(ex);
        }
    }

    @Override
    protected String getCountString() throws PluginException {
        // Always uses the exact BigInteger count, whatever the plugin's count mode.
        final String str = ((MarkushEnumerationPlugin) plugin).countEnumerations().toString();
        // Example: "1234567" has length 7, giving "1234567 (~ 10^6)". Counts under 100000 (five
        // digits or fewer) get no suffix.
        final int L = str.length();
        // an L-digit number is of the order 10^(L-1)
        return str + (magnitude && L > 5 ? " (~ 10^" + (L - 1) + ")" : "");
    }

    @Override
    public String getResult(Molecule mol) throws PluginException {
        // Only the first result type decides between count and structure output.
        return getResult(mol, "count".equalsIgnoreCase((String) plugin.getResultTypes()[0]) ? TYPE_COUNT : TYPE_STRUCTURES);
    }

}
