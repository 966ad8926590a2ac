/*
 * Writes a molecule as XYZ text: an atom-count line, then a name line that may carry a tab and the
 * numeric Energy property, then one line per atom with a right-aligned symbol and three
 * coordinates. convert runs on the 3D copy from preconvert and builds all output in the inherited
 * stringBuffer, so one instance handles one export at a time.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.ResourceBundle;

public class XYZExport extends MolExportModule
{
	protected void getOptionDescriptors(String lang, String defaultOptions, List result)
	{
		// Passes "H -H" to the base descriptors in place of the caller's defaultOptions.
		super.getOptionDescriptors(lang, "H -H", result);
		ResourceBundle bundle 	= LocaleUtil.getResourceBundle(XYZExport.class.getName(), null);
		getOptionDescriptors(bundle, lang, null, result);
	}

	public Object convert(Molecule mol)
	{
		StringBuffer sb = stringBuffer;
		sb.setLength(0);

		mol = preconvert(mol);

		int numAtoms = mol.getAtomCount();

		sb.append(String.valueOf(numAtoms));
		sb.append("\n");
		sb.append(mol.getName());
		appendEnergy(mol);
		sb.append('\n');

		for (int atno = 0; atno < numAtoms; ++atno)
		{
			MolAtom atom = mol.getAtom(atno);
			String symbol = atom.getSymbol();

			// Left-pads the symbol to three characters; a symbol longer than three makes substring
			// throw.
			sb.append("   ".substring(symbol.length()));
			sb.append(symbol);

			double x = atom.getX();
			double y = atom.getY();
			double z = atom.getZ();

			appendRight(x);
			appendRight(y);
			appendRight(z);

			sb.append("\n");
		}

		return sb.toString();
	}

	private void appendEnergy(Molecule mol)
	{
		StringBuffer sb = stringBuffer;
		Double value = null;

		try
		{
			value = new Double(mol.getProperty("Energy"));
		}
		catch (Exception ex)
		{
		}

		if (value != null)
		{
			sb.append('\t');
			sb.append(value.toString());
		}
	}

	protected Molecule preconvert(Molecule mol)
	{
		Molecule ret = mol;

		mol = super.preconvert(mol);
		// Clones when the base returned the caller's molecule, so setDim and expandSgroups never
		// change the input.
		if (mol == ret)
		{
			mol = ret.cloneMolecule();
		}

		mol.setDim(3);
		mol.expandSgroups();

		return mol;
	}

	private void appendRight(double d)
	{
		double ad = Math.abs(d);
		int i1 = (int)ad;
		int i2 = (int)(100000 * (ad - i1) + 0.5);

		if (i2 == 100000)
		{
			++i1;
		}

		String s = "00000".concat(String.valueOf(i2));
		int length = s.length();

		// For -1.234567, i1 is 1 and i2 is 23457, giving "-1.23457" after a nine-space prefix;
		// keeping the last 15 characters right-aligns the number in a 15-wide field.
		String prefix = (d < 0)? "         -" : "          ";
		s = prefix.concat(String.valueOf(i1).concat(".").concat(s.substring(length - 5, length)));

		length = s.length();
		s = s.substring(length - 15, length);
		stringBuffer.append(s);
	}
}
