package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Molecule/numeric file generator for pKa plugin.
 */
public class pKaPluginOutput extends CalculatorPluginOutput {

    /**
     * Both counts default to 2 when the "na" or "nb" parameter is absent.
     */
    private static int DEF_NA = 2;
    private static int DEF_NB = 2;

    private int na = DEF_NA;
    private int nb = DEF_NB;

    /**
	 * Sets all control parameters necessary for the proper function of the getResult method:
	 * the number of acidic and basic pKa values to write, read from the "na" and "nb" parameters.
	 */
    public void setOutputParameters(Object[] properties) throws PluginException
	{
        boolean acidic = false;
        boolean basic  = false;

        // "pKa" turns on both kinds; a kind that is not requested gets a count of zero, so its
        // columns vanish.
        for (int i = 0; i < properties.length; i++) {
            String prop = properties[i].toString();
            if (prop.equalsIgnoreCase("acidic")) {
                acidic = true;
            }
            if (prop.equalsIgnoreCase("basic")) {
                basic = true;
            }
            if (prop.equalsIgnoreCase("pKa")) {
                acidic = true;
                basic  = true;
            }
        }

        if (acidic) {
		    String prop = params.getProperty("na");
            if (prop != null)
		        na = Integer.parseInt(prop);
        }
		else 
            na = 0;

        if (basic) {
		    String prop = params.getProperty("nb");
            if (prop != null)
		        nb = Integer.parseInt(prop);
        }
		else
            nb = 0;
    }

    /**
	 * Returns the text that should be written first into the file: 
	 * the headers of the fields to which the result will be written.
     */ 
    public String getHeader()
    {
        StringBuffer sb = new StringBuffer();

	    // No leading separator before the first pKa header, acidic or basic.
	    // E.g. na=1, nb=1 gives apKa1,bpKa1,atoms with separator ",".
	    for (int i = 1; i <= na; i++)
	    {
	        if (i > 1) sb.append(separator);
	        sb.append("apKa"+i);
	    }
	    for (int i = 1; i <= nb; i++)
	    {
	        if (i > 1 || na > 0) sb.append(separator);
	        sb.append("bpKa"+i);
	    }
        sb.append(separator);
        sb.append("atoms");

	    return new String(sb);
	}

    /**
	 * Returns the acidic and basic macro pKa values followed by the
	 * comma-separated (1-based) indexes of the corresponding atoms.
     */
	public String getResult(Molecule mol) throws PluginException
	{
		// Arrays sized to the counts; the plugin fills them, and NaN marks a missing value.
		double[] aVal = new double[na];
		int[] aAtoms = new int[na];
		double[] bVal = new double[nb];
		int[] bAtoms = new int[nb];
		((pKaPlugin)plugin).getMacropKaValues(-1, aVal, aAtoms);
		((pKaPlugin)plugin).getMacropKaValues(1, bVal, bAtoms);
		StringBuffer sb = new StringBuffer();
        StringBuffer atoms = new StringBuffer();

		for (int i = 0, cnt = na+nb; i < cnt; ++i)
		{
			if (i > 0)
			{
				sb.append(separator );
			}

			// A NaN value leaves an empty field but keeps its separator, so columns stay aligned
			// with the header; its atom is left out of the atom list.
			if (i < na)
			{
				if (!Double.isNaN(aVal[i]))
				{
					sb.append(plugin.format(aVal[i]));
        			// Atom indexes are written 1-based.
        			atoms.append(aAtoms[i] + 1);
        			atoms.append(",");
                }
			}
			else
			{
				if (!Double.isNaN(bVal[i - na]))
				{
					sb.append(plugin.format(bVal[i - na]));
			        atoms.append(bAtoms[i - na] + 1);
		            atoms.append(",");
                }
			}
		}

	    String molecule_atoms = new String(atoms);
		if (molecule_atoms.length() > 0)
		{
		    // Drops the trailing comma; e.g. atoms 3 and 7 give "4,8".
		    molecule_atoms = molecule_atoms.substring(0, molecule_atoms.length() - 1);
		}
		sb.append(separator );
		sb.append(molecule_atoms );

		return new String(sb);
	}

    /**
	 * Runs the plugin and returns the result given by a "type:field" specification
	 * (type defaults to "acidic").
     */
	public double getSpecResult(Molecule mol, String spec) throws PluginException
	{
		Calculator.runPlugin(plugin, mol);

		String type = "acidic";
		// Without a colon j is -1, so the whole spec becomes the field and the type stays
		// "acidic".
		int j = spec.indexOf(":");
		if (j != -1)
		{
			type = spec.substring(0, j);
		}

		String field = spec.substring(j + 1);
		Double ret = (Double)plugin.getResult(type, field);
		// Throws if the result is not a Double; a null result causes a NullPointerException.
		return ret.doubleValue();
	}
}
