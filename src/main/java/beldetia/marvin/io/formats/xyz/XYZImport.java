/*
 * Reads XYZ text into a Molecule, one record per readMol call. readLine loads currentLine and
 * resets currentColumn, and readws, findWordEnd and the read* token methods then move that column
 * across whitespace-separated fields. readMol reads the atom count, then the name line with an
 * optional tab-separated energy, then the atom lines. It then derives bonds with the
 * BondsFromCoords object built in setOptions, so setOptions must run before readMol.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class XYZImport extends MolImportModule
{
	private String currentLine;
	private int currentColumn;
	private int lineCount;

	/**
	 * Input stream for reading input.
	 */
	protected MolInputStream istream;

	/**
	 * Algorithm for bond calc.
	 */
	protected BondsFromCoords bondsFromCoords;

	public XYZImport()
	{
	}

	public void setOptions(String options)
	{
		bondsFromCoords = new BondsFromCoords();
		bondsFromCoords.initParser();

		if (options != null)
		{
			int i = 0;
			// Each pass moves on by at least one character, so a character that parseOption does
			// not consume is skipped.
			while (i < options.length())
			{
				char ch = options.charAt(i);
				int i2 = bondsFromCoords.parseOption(options, i);
				if (i2 == i)
				{
					i = i + 1;
				}
				else
				{
					i = i2;
				}
			}
		}
	}

	public void initMolImport(MolInputStream molInputStream) throws IOException
	{
		istream = molInputStream;
	}

	public boolean readMol(Molecule mol) throws IOException
	{
		try
		{
			String s;
			while (true)
			{
				s = readLine();
				if (s == null)
				{
					return false;
				}

				s = s.trim();
				// Lines whose trimmed text starts with '#' are skipped; a blank line leaves the
				// loop and is treated below as the end of input.
				if (s.length() != 0 && s.charAt(0) == '#')
				{
					continue;
				}

				break;
			}

			// an empty line ends the input
			if (s.length() == 0)
			{
				return false;
			}

			// The count is the first token of the line just read, because readLine stored that
			// line in currentLine.
			int nAtoms = readInteger();
			if (nAtoms < 0)
			{
				throw new MolFormatException("Atom count is negative: " + nAtoms);
			}

			s = readLine();
			if (s == null)
			{
				throw new MolFormatException("Cannot read molecule name line in XYZ file");
			}

			String energy = null;

			// extract molecule name
			int index = s.indexOf((int)'\t');
			if (index < 0)
			{
				index = s.length();
			}
			else
			{
				// extract energy
				String s2 = s.substring(index + 1).trim();
				// The energy is stored as written, and only when Double.valueOf accepts it;
				// otherwise the text after the tab is dropped.
				if (s2.length() != 0)
				{
					try
					{
						Double.valueOf(s2);
						energy = s2;
					}
					catch (NumberFormatException nfe)
					{
					}
				}
			}

			String name = s.substring(0, index).trim();
			// Reads the first atom line ahead of the loop; each pass parses the line already held
			// in currentLine.
			s = readLine();

			mol.clearForImport("xyz");
			mol.setName(name);
			if (energy != null)
			{
				mol.setProperty("Energy", energy);
			}
			mol.setDim(3);

			int atomCount = 0;
			String atomLabel[] = new String[1];

			while (s != null)
			{
				int atno = readAtno(atomLabel);
				double x = readCoordinate();
				double y = readCoordinate();
				double z = readCoordinate();

				MolAtom atom = mol.reuseAtom(atno, atomCount);
				atom.setForSpecIsotopeSymbol(atomLabel[0]);
				atom.setXYZ(x, y, z);

				// After the nAtoms-th atom no further line is read, so later lines stay in the
				// stream for the next readMol call.
				if ((atomCount < nAtoms - 1) || (nAtoms < 0))
				{
					s = readLine();
				}
				else
				{
					s = null;
				}

				++atomCount;
			}

			// Reached when the stream ends early: a count of 5 with only 3 atom lines gives
			// atomCount 3 and this error.
			if (nAtoms >= 0 && nAtoms != atomCount)
			{
				throw new MolFormatException("File truncated, only " + atomCount + " atoms be read from " + nAtoms);
			}

			mol.endReuse(atomCount);

			bondsFromCoords.calc(mol);
		}
		catch (NumberFormatException nfex)
		{
			throw new MolFormatException("Invalid number");
		}

		return true;
	}

    public Molecule createMol()
    {
        return new Molecule();
    }

	/**
	 * Moves currentColumn past spaces, tabs, CR and LF, stopping at the end of the line.
	 */
	protected void readws()
	{
		String s = currentLine;
		int i;
		for (i = currentColumn; i < s.length(); ++i)
		{
			char chr = s.charAt(i);
			if (chr != ' ' && chr != '\t' && chr != '\r' && chr != '\n')
			{
				break;
			}
		}
		currentColumn = i;
	}

	/**
	 * Returns the end index of the token at currentColumn without moving the cursor.
	 */
	protected int findWordEnd()
	{
		String s = currentLine;
		int i;
		for (i = currentColumn; i < s.length(); ++i)
		{
			char chr = s.charAt(i);
			if (chr == ' ' || chr == '\t' || chr == '\r' || chr == '\n')
			{
				break;
			}
		}
		return i;
	}

	private int readAtno(String[] atomLabel)
	{
		readws();
		String s = currentLine;
		int mincol = currentColumn;
		int maxcol = findWordEnd();
		int atno = 0;

		// For the token cl3 the tries are Cl, then Cl3, then C, each made only while numOf has
		// returned 0; a blank field gives 0 and a null label.
		if (mincol < maxcol)
		{
			String chr0 = s.substring(mincol, mincol + 1)
					.toUpperCase();
			// Limits the first try to the first two characters of the token.
			int nchar = (maxcol > mincol + 2)? mincol + 2 : maxcol;
			String atomLabel1 = (chr0 + s.substring(mincol + 1, nchar));
			atno = MolAtom.numOf(atomLabel1);
			atomLabel[0] = atomLabel1;

			if (atno == 0) // MN => Mn
			{
				atomLabel[0] = (atomLabel1 = chr0 + s.substring(mincol + 1, maxcol).toLowerCase());
				atno = MolAtom.numOf(atomLabel1);
			}

			if (atno == 0 && (nchar == (mincol + 2))) // fall back to the first letter only
			{
				atomLabel[0] = (atomLabel1 = chr0);
				atno = MolAtom.numOf(atomLabel1);
			}

			currentColumn = maxcol;
		}
		else
		{
			atomLabel[0] = null;
		}

		return atno;
	}

	/**
	 * On a bad or missing token it throws without moving currentColumn.
	 */
	protected int readInteger() throws IOException
	{
		readws();
		int i1 = currentColumn;
		int i2 = findWordEnd();
		if (i1 < i2)
		{
			try
			{
				int result = Integer.valueOf(currentLine.substring(i1, i2)).intValue();
				currentColumn = i2;
				return result;
			}
			catch (NumberFormatException nfex)
			{
				throw new MolFormatException("Cannot read an integer");
			}
		}
		throw new MolFormatException("Integer missing");
	}

	protected double readCoordinate() throws IOException
	{
		return readCoordinate(false);
	}

	/**
	 * With nextline true and no token left, it reads the next line once and retries there without
	 * reading further lines.
	 */
	protected double readCoordinate(boolean nextline) throws IOException
	{
		readws();
		int i1 = currentColumn;
		int i2 = findWordEnd();
		if (i1 < i2)
		{
			try
			{
				double result = Double.valueOf(currentLine.substring(i1, i2)).doubleValue();
				currentColumn = i2;
				return result;
			}
			catch (NumberFormatException nfex)
			{
				throw new MolFormatException("Cannot read a coordinate");
			}
		}
		else if (nextline && readLine() != null)
		{
			return readCoordinate(false);
		}
		throw new MolFormatException("Coordinate missing");
	}

	protected String readLine() throws IOException
	{
		++lineCount;
		currentColumn = 0;
		return currentLine = istream.readLine();
	}

}
