/*
 * Serializes a Molecule into molfile-family text: V2000 and V3000 ctabs, RXN reactions, RGfiles,
 * and SDfile or RDfile records with their data fields. The "cs" format variants let simple atoms
 * and bonds be written in a compact base-64 form. open resets the options and returns the RDfile
 * header, and parseOption reads the scale, version, precision and cleaning options. convert is
 * then called once per molecule: it prepares the molecule, adds data Sgroups for several features,
 * chooses V2 or V3, and dispatches to the append methods. All append methods write into the
 * inherited stringBuffer and share the mapp6 flag, xyzScale, the tmpsbuf scratch buffer and
 * lineStartIndex, which V3 line wrapping needs.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.EnhStereoConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Export module for molfile-family formats. convert stores its working state in instance fields
 * (buffers, scale, version, compression flag), so two convert calls on one instance cannot
 * overlap.
 */
public class MolExport extends MolExportModule
	implements StereoConstants {

    /**
     * Set by the P option. appendCoordV3 then writes V3 coordinates as Java's full double text
     * instead of at most four fraction digits. open resets it.
     */
    private boolean useMaxPrecision = false;
	
	/**
	 * The molecule last passed to convert, kept as given. The output is built from the result of
	 * preconvert, not from this reference.
	 */
	private Molecule molecule = null;
	
	/// whether values are currently written in the compressed base-64 form
	private boolean mapp6;
	
	/// exchange buffer for Strings
	// where buf3.toString() would be necessary otherwise
	private StringBuffer tmpsbuf = new StringBuffer();
	
	/// the date when the export is started
	private Date date;
	
	/// scaling factor for coordinates
	// 1.54A (average bond length) corresponds 1.0
	private double xyzScale;
	
	/**
	 * True once a b option has set xyzScale. appendCtab and the V3 reaction path then keep the
	 * option's value instead of applying their own default scale.
	 */
	private boolean xyzScaleSet;
	
	/// version set explicitly
	private boolean versionSet;
	
	/// if true, always write v3
	// otherwise, the export version may depend on molecule
	private boolean version3;
	
	/// the current chunk is v3
	private boolean version3this;
	
	/// current line start index in the buffer
	private int lineStartIndex;
	
	/**
	 * Sgroup subtype names, indexed by Sgroup.getSubType(). The static block fills slots 1 to 3,
	 * and the writers index it only with a nonzero subtype.
	 */
	static private final String[] SGROUP_SUBTYPES = new String[4];
	
	/**
	 * Sgroup connectivity names, indexed by Sgroup.getConnectivity(). The writers read it only for
	 * a nonzero connectivity.
	 */
	static private final String[] SGROUP_CONNECTIVITIES = new String[4];
	
	/**
	 * Set by V3ea or V3ec. convert then runs EnhStereoConverter before choosing the version, and
	 * absStereo records whether the 'a' form was given.
	 */
	private boolean convertToEnhStereo = false;
	private boolean absStereo = false;
	/**
	 * Set by the omitClean0D option, which keeps convert from giving 0D molecules 2D coordinates.
	 */
	private boolean omitClean0D = false;
	
	/// constructor
	public MolExport() {
		super();
		// The timestamp is taken once per instance, so the RDfile $DATM line and every header this
		// instance writes show the same time.
		date = new Date();
		date.setTime(System.currentTimeMillis());
	}
	
	/**
	* Create the descriptors of the options for MolExport
	* @param module name of the module
	* @param format format in which the export should happen
	* @param options the list to append the options to
	*/
	protected void getOptionDescriptors(String module, String format, List options) {
		// The superclass descriptors come first, followed by those from the resource bundle named
		// after this class.
		super.getOptionDescriptors(null, null, options);
		
		getOptionDescriptors(
			LocaleUtil.getResourceBundle(MolExport.class.getName(), null),
			module, null, options);
	}
	
	/**
	* Opens the export
	* @param format format in which the export should happen
	* @return the RDF file header, or null for other formats
	*/
	public Object open(String format) throws MolExportException {
		// The option fields are reset before super.open, so values left by an earlier export on
		// this instance do not carry over into this one.
		xyzScale = 1.0;
		xyzScaleSet = false;
		versionSet = false;
		version3 = false;
		useMaxPrecision = false;
		
		super.open(format);
		
		String formatarg = getFormat();
		
		// Only rdf and csrdf produce a file header; every other format, and a missing format,
		// returns null.
		if ((formatarg == null) ||
		(!formatarg.equals("rdf") && !formatarg.equals("csrdf"))) {
			return null;
		}
		
		// write the DataHeader to the browsebuffer
		StringBuffer buf = stringBuffer;
		buf.setLength(0);
		
		buf.append("$RDFILE 1\n");
		
		// $DATM is followed by MM/DD/YY HH:MM with each field zero-padded to two digits. getYear()
		// counts from 1900, so % 100 keeps the last two digits: 124 gives 24.
		buf.append("$DATM    ");
		appendRight(date.getMonth() + 1, 2, '0');
		buf.append('/');
		appendRight(date.getDate(), 2, '0');
		buf.append('/');
		appendRight(date.getYear() % 100, 2, '0');
		buf.append(' ');
		appendRight(date.getHours(), 2, '0');
		buf.append(':');
		appendRight(date.getMinutes(), 2, '0');
		
		buf.append('\n');
		
		return buf.toString();
	}
	
	
	/** Parse an option value and set the coresponding member value.
	    @param  opts The complete option string.
	    @param  idx The index where the actual option string starts.
	    @return Index pointing on the character that follows the current option.
	    @exception IllegalArgumentException if the current option is not valid. */
	protected int parseOption(String opts, int idx)
		throws IllegalArgumentException {
			// Superclass options are tried first. If the index is unchanged, the superclass did
			// not recognise anything at this position.
			int idx2 = super.parseOption(opts, idx);
			
			if (idx2 != idx) {
				// parsed by superclass
				return idx2;
			}
			
			char first = opts.charAt(idx);
			
			if (first == 'b') {
				// Scans the characters after 'b' while they are digits or dots. The scan stops at
				// the first other character, or at the end of the string, and that position is
				// returned as the end of the option.
				for (idx2 = idx + 1; idx2 < opts.length(); ++idx2) {
					char ch = opts.charAt(idx2);
					
					if (ch < '0' || ch > '9') {
						if (ch != '.') {
							break;
						}
					}
				}
				
				String head = opts.substring(idx + 1, idx2);
				
				try {
					double b = Double.valueOf(head).doubleValue();
					
					// Coordinates are later multiplied by xyzScale, so "b2.0" gives a scale of 2.0
					// / 1.54 ≈ 1.2987 and turns a 1.54-long bond into 2.0. "b0" restores a scale
					// of 1. Text that fails to parse, such as "b1.2.3", is still consumed but
					// leaves the scale unchanged.
					xyzScale = (b == 0.0) ? 1.0 : (b / 1.54);
					xyzScaleSet = true;
				}
				catch (NumberFormatException nfe) {
					// ignore
				}
				
				return idx2;
			}
			
			// An explicit V2 fixes versionSet. From then on, convert throws for a molecule that
			// requires V3 instead of silently switching to V3.
			if ((idx2 = nextOpt(opts, idx, "V2")) > idx) {
				versionSet = true;
				version3 = false;
			}
			else if ((idx2 = nextOpt(opts, idx, "V3e")) > idx) {
				versionSet = true;
				version3 = true;
				
				idx = idx2;
				if(idx >= opts.length())
					throw new IllegalArgumentException("export option V3e requires an argument");
				
				char conv = opts.charAt(idx);
				if(conv != 'a' && conv != 'c')
					throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" + conv + ", must be V3ec or V3ea.");
				
				convertToEnhStereo = true;
				absStereo = conv == 'a';
				
				idx2 = idx+1;
			}
			else if ((idx2 = nextOpt(opts, idx, "V3")) > idx) {
				versionSet = true;
				version3 = true;
			}
			else if (first == 'P') {
				useMaxPrecision = true;
				
				idx2 = idx + 1;
			}
            else if ((idx2 = nextOpt(opts, idx, "omitClean0D")) > idx) {
                omitClean0D = true;
            }
            else {
                // Returning the unchanged start index tells the caller that nothing was parsed at
                // this position.
                idx2 = idx;
            }
			idx = idx2;
			
			return idx;
	}
	
	
	/// Appends the reaction registry tag of a registry number property string.
	private void getRegValue(String s, StringBuffer buf) {
		// Only registry numbers starting with RI or RE append anything. For example, "RI42"
		// appends " $RIREG 42"; any other prefix leaves buf unchanged.
		if (s.startsWith("RI"))
			buf.append(" $RIREG " + s.substring(2));
		else if (s.startsWith("RE"))
			buf.append(" $REREG " + s.substring(2));
	}
	
	
	/**
	* @param molecule Molecule to export
	* @return A properly formatted graphics string, with the format type in the header.
	*/
	public Object convert(Molecule molecule) throws MolExportException {
		this.molecule = molecule;
		// The shared buffer is emptied at the start, so the returned string holds only this
		// molecule's record.
		stringBuffer.setLength(0);
		
		RgMolecule rgmol = null;
		RxnMolecule rxnmol = null;
		int reads = 0;
		
		String format = getFormat();
		if (format == null) {
			format = "mol";
		}
		
		// The result of preconvert, not the argument, is what gets written. A 0D molecule is
		// cleaned to 2D coordinates unless omitClean0D is set or V3 was requested explicitly.
		Molecule mol = preconvert(molecule, true, 1, true);
        if(!omitClean0D){
            if(mol.getDim() == 0 && (!versionSet || !version3)){
                    mol.clean(2, "");
            }
        }
		// One AttachmentConverter is built from the prepared molecule. It is passed to every ctab
		// writer, including the writers for R-group members and reaction components.
		AttachmentConverter ac = new AttachmentConverter(mol);
		
		// These conversions add data Sgroups for page settings, multicenter groups, coordinate
		// bonds and group charges before anything is counted, so the writers' Sgroup counts
		// include them. Coordinate bonds are turned into ANY bonds at this point.
		convertPageSettingsToData(mol);
		convertMultiCenterSgroupsToData(mol);
		convertCoordinateBondsToData(mol);
		convertChargeLocationToData(mol);
		
		// Enhanced stereo must be converted before isV3recommended runs, because that method reads
		// the atoms' stereo group types.
		if (convertToEnhStereo) {
			EnhStereoConverter.convert(mol, absStereo);
		}
		
		// select version
		version3this = version3;
		if (isV3recommended(mol) && !version3) {
			if (versionSet) {
				if (isV3required(mol)) {
					throw new MolExportException("molecule cannot be represented in V2 format");
				}
			}
			else {
				version3this = true;
			}
		}
		
		// reads becomes nonzero for the rgf and csrgf formats, and below for R-group molecules
		// that have at least one R-group. A nonzero value selects RGfile output or the R-group
		// handling.
		reads |= (format.equals("rgf") || format.equals("csrgf") ? 1 : 0);
		
		// A reaction is handled first. An RgMolecule whose root is a reaction keeps both rgmol and
		// rxnmol, so its R-groups can be appended after the reaction.
		if (mol instanceof RxnMolecule) {
			rxnmol = (RxnMolecule)mol;
		}
		else if (mol instanceof RgMolecule) // without RxnMolecule
		{
			rgmol = (RgMolecule)mol;
			
			Molecule root = rgmol.getRoot();
			if (root instanceof RxnMolecule) {
				rxnmol = (RxnMolecule)root;
			}
			
			reads |= (rgmol.getRgroupCount() != 0 ? 1 : 0);
			
			if (reads != 0) { // R-Group Fragment
				if (rxnmol != null && !versionSet) {
					// Without an explicit version, a reaction carrying R-groups is written in V3.
					version3this = true;
				}
			}
			else {
				// An RgMolecule without R-groups, in a non-RGfile format, is written as a plain
				// molecule.
				rgmol = null;
			}
		}
		else if (reads != 0) {
			// A plain molecule exported as rgf is copied into a fresh RgMolecule with
			// clonelesscopy, so that it can go through appendRgf.
			rgmol = new RgMolecule();
			mol.clonelesscopy(rgmol);
		}
		
		// In RDfile output, toWriteCtabBlock drops to 0 when a registry reference replaces the
		// structure block.
		int rd = (format.equals("rdf") || format.equals("csrdf") ? 1 : 0);
		
		int toWriteCtabBlock = 1;
		
		if (rd != 0) {
			StringBuffer buf = stringBuffer;
			String regno = mol.getProperty("$REGNO");
			
			// The structure is replaced by a registry line when the molecule is empty, or when one
			// of its valid properties holds the molecule itself or its R-group root. The loop
			// stops at the first such property.
			if (regno != null) {
				Molecule r = (mol instanceof RgMolecule) ?
				((RgMolecule)mol).getRoot() : null;
				
				// Check for recursion here.
				
				MPropertyContainer props = mol.properties();
				
				if (mol.isEmpty()) {
					toWriteCtabBlock = 0;
				}
				else {
					for (int i = 0;
					(i < props.size()) && (toWriteCtabBlock != 0);
					++i) {
						MProp mprop = props.get(props.getKey(i));
						
						if (props.isValid(mprop)) {
							Object propval = mprop.getPropValue();
							
							if ((propval == mol) || (propval == r)) {
								toWriteCtabBlock = 0;
							}
						}
					}
				}
				
				if (toWriteCtabBlock == 0) {
					// The first two letters of the registry number select the tag, and the
					// remaining characters follow it: "MI123" gives "$MIREG 123". An unknown
					// prefix sets toWriteCtabBlock back to 1, so the full record is written
					// instead.
					if (regno.startsWith("MI")) {
						buf.append("$MIREG ");
					}
					else if (regno.startsWith("ME")) {
						buf.append("$MEREG ");
					}
					else if (regno.startsWith("RI")) {
						buf.append("$RIREG ");
					}
					else if (regno.startsWith("RE")) {
						buf.append("$REREG ");
					}
					else {
						toWriteCtabBlock = 1;
					}
				}
				if (toWriteCtabBlock == 0) {
					buf.append(regno.substring(2));
					buf.append('\n');
				}
			}
			
			if (toWriteCtabBlock != 0) {
				// The record header is $RFMT for reactions and $MFMT otherwise. RI and RE registry
				// numbers add their tag on the same line.
				this.stringBuffer.append((rxnmol != null) ?
					"$RFMT" : "$MFMT");
				if (regno != null) {
					getRegValue(regno, this.stringBuffer);
				}
				
				this.stringBuffer.append("\n");
			}
		}
		
		if (toWriteCtabBlock != 0) {
			/// a reaction
			if (rxnmol != null) {
				// In V3, a reaction (with any R-groups) is written by appendRxnV3. In V2, a
				// reaction that has R-groups or is exported as rgf becomes an RGfile; any other
				// reaction becomes a V2 RXN.
				if (getMolfileVersion() == 3) {
					if (!xyzScaleSet) {
						// The V3 reaction path uses a scale of 1 unless the b option set one.
						// Unlike appendCtab, it does not pick a default based on the geometry.
						xyzScale = 1.0;
					}
					appendRxnV3(rxnmol, xyzScale, rgmol, ac);
				}
				else if (reads != 0) {
					appendRgf(rgmol, format, ac);
				}
				else {
					appendRxnV2(rxnmol, format, ac);
				}
			}
			/// the MOL format for an RgMolecule with no RxnMolecule root
			else if (rgmol != null && getMolfileVersion() < 3) {
				appendRgf(rgmol, format, ac);
			}
			/// the MOL format for a single molecule
			else {
				// Everything else goes through appendHeader and appendCtab, including V3 R-group
				// molecules; appendCtab adds their RGROUP blocks.
				appendHeader(mol);
				appendCtab(mol, format, ac);
			}
		}
		
		if (rd != 0 || format.equals("sdf") || format.equals("cssdf")) {
			// Data fields follow the structure for rdf, csrdf, sdf and cssdf; for the SDF formats
			// a $$$$ terminator is added as well.
			appendRDForSDFProps(mol);
		}
		
		return this.stringBuffer.toString();
	}
	
	/** Determine what molfile version should be used
	 */
	protected int getMolfileVersion() {
		// Reflects convert's choice for the molecule currently being written, which can differ
		// from the version option.
		return version3this ? 3 : 2;
	}
	
    /** Check if the given molecule contains features that are better
     * represented in v3 format. Enhanced stereo must be converted before
     * calling this method.
     * @return true if v3 format is recommended
     */
	private static boolean isV3recommended(Molecule mol) {
		// Stereo groups, R-groups attached to a reaction root, and R-group numbers above 999 make
		// V3 recommended, because the V2 writers emit only R-group numbers 1 to 999 and have no
		// stereo group lines.
		if (isV3required(mol)) {
			return true;
		}
		
		MoleculeGraph mg = mol.getGraphUnion();
		
		for (int i = 0; i < mg.getAtomCount(); ++i) {
			if (mg.getAtom(i).getStereoGroupType() != 0) {
				return true;
			}
		}
		
		if (mol instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule)mol;
			
			if ((rgmol.getRoot() instanceof RxnMolecule) &&
			(rgmol.getRgroupCount() != 0)) {
				return true;
			}
			
			for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
				if (rgmol.getRgroupId(i) > 999) {
					return true;
				}
			}
			
			mg = rgmol.getGraphUnion();
			
			for (int i = 0; i < mg.getAtomCount(); ++i) {
				MolAtom atom = mg.getAtom(i);
				
				if ((atom.getAtno() == MolAtom.RGROUP) &&
				(atom.getRgroup() > 999)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
    /** Check if the given molecule must be represented in v3 format.
     * @return true if v3 format is required by the molecule itself
     */
	private static boolean isV3required(Molecule mol) {
		// The V2 counts line writes atom and bond counts in three-character fields, so 999 is the
		// largest count it can represent.
		if ((mol.getAtomCount() > 999) ||
		(mol.getBondCount() > 999)) {
			return true;
		}
		
		return false;
	}
	
	
	/// appends the header of a molfile representing molecule mol
	private void appendHeader(Molecule mol) {
		StringBuffer buf = stringBuffer;
		
		// The header is three lines. The first is the name. The second holds the program tag,
		// MMDDYYHHmm, the dimension digit followed by "D" (dim 2 writes "2D"), and the energy. The
		// third is the comment.
		buf.append(mol.getName());
		
		int dim = mol.getDim();
		
		buf.append("\n  Mrv0541 ");
		// appendDate also clears mapp6, so any two-argument appendRight call made afterwards
		// writes plain decimal text.
		appendDate(100, 2);
		buf.append((char)('0' + dim));
		buf.append("D");
		buf.append("          ");
		
		appendEnergy(mol);
		
		buf.append('\n');
		
		appendComment(mol.getComment());
	}
	
	private void appendEnergy(Molecule mol) {
		StringBuffer t = stringBuffer;
		
		Double e = null;
		
		// The Energy property is parsed as a Double; a missing or non-numeric value leaves the
		// energy field empty.
		String s = mol.getProperty("Energy");
		try {
			if (s != null) e = new Double(s);
		}
		catch (NumberFormatException nfe) {}
		
		if (e != null) {
			String s2 = e.toString();
			// Output is skipped when the number's text has no '.'. Otherwise the integer part is
			// right-aligned in six characters and the fraction is cut or zero-padded to five
			// digits without rounding. "12.3" gives "    12.30000", and "-0.123456" gives "
			// -0.12345".
			int idx = s2.indexOf('.');
			
			if (idx < 0) return;
			
			String s3 = s2.substring(0, idx);
			
			// An integer part of 1000000 or more writes nothing at all.
			if (Integer.parseInt(s3) < 1000000) {
				for (int i = 0; i < 6 - s3.length(); ++i) {
					t.append(' ');
				}
				
				t.append(s3);
				t.append('.');
				
				int e2; // end index in s
				int padding; // zero padding after the decimal point
				
				if (s2.length() - idx - 1 >= 5) {
					e2 = idx + 6;
					padding = 0;
				}
				else {
					e2 = s2.length();
					padding = 5 - (s2.length() - idx - 1);
				}
				
				t.append(s2.substring(idx + 1, e2));
				for (int i = 0; i < padding; ++i) {
					t.append('0');
				}
			}
		}
	}
	
	
	/// appends the date to the browsebuffer
	private void appendDate(int yearMod, int width) {
		char c = '0';
		
		// Clearing mapp6 makes the two-argument appendRight calls that follow, such as the RXN
		// counts line, write padded decimals instead of base-64.
		mapp6 = false;
		
		// Writes MMDDYYHHmm with no separators, zero-padded. yearMod and width control the year
		// field: 100 and 2 give two digits, 10000 and 4 give a four-character field.
		appendRight(date.getMonth() + 1, 2, c);
		appendRight(date.getDate(), 2, c);
		appendRight(date.getYear() % yearMod, width, c);
		appendRight(date.getHours(), 2, c);
		appendRight(date.getMinutes(), 2, c);
	}
	
	
	/** Appends the ctab part of a molecule
	    @param graph the molecule that should be appended as a ctab
	    @param format the output format
	    @param ac AttachmentConverter converting attachment points */
	private void appendCtab(Molecule graph, String format,
		AttachmentConverter ac)
		throws MolExportException {
			// Compact output is possible only in the cs formats. appendCtabV2 then decides
			// separately for each atom and each bond whether to use it.
			boolean mapp6t = (format.equals("csmol")) ||
			(format.equals("cssdf")) ||
			(format.equals("csrdf")) ||
			(format.equals("csrgf")) ||
			(format.equals("csrxn"));
			
			int atoms = graph.getAtomCount();
			int bonds = graph.getBondCount();
			
			// Default scale: V3 output and non-2D geometry keep coordinates as stored. 2D V2
			// output multiplies by 15/28, so x = 2.8 is written as 1.5. The field persists, so
			// each ctab recomputes it unless the b option fixed it.
			if (!xyzScaleSet) {
				xyzScale = ((getMolfileVersion() >= 3) ||
					(graph.getDim() != 2)) ? 1 : (15.0 / 28.0);
			}
			
			if (getMolfileVersion() == 3) {
				// A V3 ctab is preceded by a V2-style counts line with zero counts and the V3000
				// marker; the real counts follow in the COUNTS line. Members of an R-group
				// molecule are then written with compress set to true, which restricts which
				// Sgroups are written.
				stringBuffer.append(
					"  0  0  0     0  0            999 V3000\n");
				appendCtabV3(graph, atoms, bonds, xyzScale, false, ac);
				
				if (graph instanceof RgMolecule) {
					appendRgroupBlockV3((RgMolecule)graph, xyzScale, true, ac);
				}
			}
			else {
				appendCtabV2(graph, atoms, bonds, xyzScale, mapp6t, ac);
			}
			
			// appendCtab ends every ctab it writes with M END, in both versions.
			appendMEnd(graph);
	}
	
	
	/**
	 * Writes a V2000 ctab. A counting pass sizes one index array per property block. A writing
	 * pass then outputs the counts, atom and bond lines and fills those arrays, and the property
	 * blocks are printed from the arrays. The counting conditions and the filling conditions must
	 * stay identical, or an array would overflow or keep empty slots.
	 */
	private void appendCtabV2(Molecule graph, int atoms, int bonds,
		double xyzScale, boolean mapp6t,
		AttachmentConverter ac) {
			StringBuffer buf = this.stringBuffer;
			
			int qatoms = 0; // number of query atoms
			int charges = 0; // number of atoms with nonzero charge
			int radicals = 0; // number of atoms with nonzero radical
			int isotopes = 0; // number of atoms with nonzero mass
			int specials = 0; // number of atoms with a SMARTS-only property
			int rgrmembers = 0; // number of rgroup members
			int lincount = 0;
			int subcount = 0; // substitution count
			int rbcount = 0; // ring bond count
			int unsatcount = 0;
			// Atoms with a single attachment point go on the APO line; attrgcnt counts them while
			// A_at is being filled.
			ArrayList attlist = ac.getAtomListForSimpleAttachment(); // attachments
			int attcnt = attlist.size();
			int attrgcnt = 0; // attachment rgroup count
			int ctuBondCount = 0;
			for (int i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				int atno = ma.getAtno();
				
				if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
					++qatoms;
				}
				
				if (ma.getCharge() != 0) {
					++charges;
				}
				if (ma.getRadical() != 0) {
					++radicals;
				}
				if (ma.getMassno() != 0 && !ma.isSpecIsotopeSymbolUsed()) {
					++isotopes;
				}
				if (hasSMARTSOnlyProps(ma)) {
					++specials;
				}
				if (atno == MolAtom.RGROUP) {
					int rgr = ma.getRgroup();
					if (rgr > 0 && rgr < 1000) {
						++rgrmembers;
					}
				}
				
				if (ma.isLinkNode()) {
					++lincount;
				}
				
				if (ma.getQPropAsInt("s") != -1) {
					++subcount;
				}
				if (ma.getQPropAsInt("rb") != -1) {
					++rbcount;
				}
				if (ma.getQPropAsInt("u") != -1) {
					++unsatcount;
				}
			}
			for (int i = 0; i < bonds; ++i) {
				MolBond mb = graph.getBond(i);
				if ((mb.getFlags() & MolBond.CTUNSPEC) != 0) {
					++ctuBondCount;
				}
			}
			
			// The arrays are sized by the counting pass. The optional ones stay null when their
			// count is zero, and every later use of them is guarded by that same count.
			int[] A_ch = new int[charges];
			int[] A_ra = new int[radicals];
			int[] A_ha = new int[isotopes];
			int[] R_ra = new int[rgrmembers];
			int[] R_ba = new int[rgrmembers];
			int[] A_su = new int[subcount];
			int[] A_rb = new int[rbcount];
			int[] A_un = new int[unsatcount];
			int[] linatoms = lincount != 0 ? new int[lincount] : null;
			int[] A_sm = specials != 0 ? new int[specials] : null;
			int[] B_ctu = ctuBondCount != 0 ? new int[ctuBondCount] : null;
			int[] A_at = attcnt != 0 ? new int[attcnt] : null;
			
			char c = '0';
			
			int i = 0;
			int maxrg = 0;
			
			// The counts line holds the atom, bond and list-atom counts in three-character fields,
			// then the chiral flag taken from isAbsStereo.
			appendRight(atoms, 3);
			appendRight(bonds, 3);
			appendRight(qatoms, 3);
			buf.append("  0  ");
			buf.append((graph.isAbsStereo()) ? '1' : '0');
			buf.append("  0            999 V2000\n");
			
			int j = 0;
			int ctuJ = 0;
			int k = 0;
			int lk = 0;
			int sk = 0;
			int s3 = 0;
			int in = 0;
			int rd = 0;
			int uk = 0;
			int bk = 0;
			for (i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				
				int charge = ma.getCharge();
				int parity = graph.getLocalParity(i);
				int valence = ma.getValenceProp();
				int atomMap = ma.getAtomMap();
				int reactstereo = ma.getReactionStereo();
				int massno = ma.getMassno();
				int atno = ma.getAtno();
				boolean stereoCare = ma.getStereoCare();
				boolean hCountImportant = isImplicitHcountImportant(ma);
				
				// An atom line is compressed only in cs formats, and only when the atom has no
				// valence, no significant implicit H count, no stereo care, no atom map, no
				// reaction stereo, and an atomic number of at most 109. The compact line carries
				// only coordinates, atomic number and parity.
				mapp6 =
					mapp6t &&
					valence == -1 &&
					!hCountImportant &&
					!stereoCare &&
					(atomMap == 0) &&
					(reactstereo == 0) &&
					(atno <= 109);
				
				double x, y, z;
				
				x = ma.getX();
				y = ma.getY();
				z = ma.getZ();
				
				if (charge != 0) {
					A_ch[j++] = i;
				}
				if (ma.getRadical() != 0) {
					A_ra[in++] = i;
				}
				if (massno != 0 && !ma.isSpecIsotopeSymbolUsed()) {
					A_ha[k++] = i;
				}
				if (hasSMARTSOnlyProps(ma)) {
					A_sm[sk++] = i;
				}
				
				// R atoms numbered 1 to 999 are recorded with their number for the RGP lines, and
				// maxrg tracks the largest such number.
				if (atno == MolAtom.RGROUP) {
					int atomrg = ma.getRgroup();
					if (atomrg > 0 && atomrg < 1000) {
						R_ra[rd] = i;
						if (atomrg > maxrg) {
							maxrg = atomrg;
						}
						R_ba[rd++] = atomrg;
					}
				}
				if (attlist.contains(ma)) {
					A_at[attrgcnt++] = i;
				}
				if (ma.isLinkNode()) {
					linatoms[lk++] = i;
				}
				if (ma.getQPropAsInt("s") != -1) {
					A_su[s3++] = i;
				}
				if (ma.getQPropAsInt("rb") != -1) {
					A_rb[bk++] = i;
				}
				if (ma.getQPropAsInt("u") != -1) {
					A_un[uk++] = i;
				}
				
				// Coordinates are scaled before being written, in both the compact and the decimal
				// form.
				x *= xyzScale;
				y *= xyzScale;
				z *= xyzScale;
				
				appendRight(x);
				appendRight(y);
				
				// A compact atom line holds x and y as four base-64 digits each, z only when it
				// lies outside ±0.00005, and then the atomic number with the parity shifted into
				// bit 7 and up, as two digits. Carbon (6) with parity 1 gives 6|128 = 134, written
				// "62" because 134&63 = 6 and 134>>6 = 2.
				if (mapp6) {
					if ((z < -0.00005) || (z > 0.00005)) {
						appendRight(z);
					}
					appendRight(atno | (mdlParity(parity) << 7), 2);
					buf.append('\n');
				}
				else {
					appendRight(z);
					buf.append(' ');
					
					// The H query value is written as value+1 when below 9, otherwise as 0. The
					// absent value -1 writes 0, H0 writes 1, and H2 writes 3.
					int hCount = ma.getQPropAsInt("H");
					
					appendLeft(symbolOf(ma), 3);
					buf.append(" 0");
					// The atom line carries the coded charge from getV1charge; the actual value is
					// repeated on the CHG lines.
					appendRight(getV1charge(charge), 3);
					buf.append("  ");
					buf.append(mdlParity(parity));
					buf.append("  ");
					buf.append(hCount < 9 ? (hCount + 1) : 0);
					buf.append("  ");
					buf.append(stereoCare ? '1' : '0');
					// A valence of 0 is written as 15, a positive valence as itself, and -1 as 0.
					appendRight(valence == 0 ?
						15 :
						valence > 0 ? valence : 0, 3);
					buf.append("  0  0  0");
					appendRight(atomMap, 3);
					appendRight(reactstereo, 3);
					buf.append("  0\n");
				}
			}
			// Bonds:
			for (i = 0; i < bonds; ++i) {
				MolBond mb = graph.getBond(i);
				int flags = mb.getFlags();
				MolAtom a1 = mb.getAtom1();
				MolAtom a2 = mb.getAtom2();
				int idx1 = graph.indexOf(a1);
				int idx2 = graph.indexOf(a2);
				int topology = flags & MolBond.TOPOLOGY_MASK;
				int reactionCenter = flags & MolBond.REACTING_CENTER_MASK;
				int bondType = flags & MolBond.TYPE_MASK;
				int bondStereo = flags & MolBond.STEREO1_MASK;
				int careFlags = flags & MolBond.CTUMASK;
				
				if ((careFlags & MolBond.CTUNSPEC) != 0) {
					B_ctu[ctuJ++] = i;
				}
				
				// Stereo digit: bold gives 1. A double bond with both 0xc0 care bits set gives 3.
				// Otherwise UP gives 1, DOWN 6 and WAVY 4. A bold double bond without those care
				// bits keeps 1.
				int mask = 0;
				
				if (mb.isBold()) {
					mask = 1;
				}
				
				if (bondType == MolBond.DOUBLE) {
					if ((careFlags & 0xc0) == 0xc0) {
						mask = 3;
					}
				}
				else if (bondStereo == MolBond.UP) {
					mask = 1;
				}
				else if (bondStereo == MolBond.DOWN) {
					mask = 6;
				}
				else if (bondStereo == MolBond.WAVY) {
					mask = 4;
				}
				
				// A bond is compressed only in cs formats and only when it has no topology
				// restriction. It then writes its atom numbers as two base-64 digits each and
				// type|mask<<3 as a single digit: type 2 with mask 3 gives 2|24 = 26, written "Q".
				mapp6 = (topology == 0) ? mapp6t : false;
				
				int lw = mapp6 ? 2 : 3;
				
				appendRight(idx1 + 1, lw);
				appendRight(idx2 + 1, lw);
				
				if (mapp6) {
					appendRight(bondType | (mask << 3), 1);
					buf.append('\n');
				}
				else {
					buf.append("  ");
					// In decimal bonds, ANY is written as 8 and other types as their numeric
					// value. Topology is written 0 for none, 1 for ring, and 2 for anything else.
					buf.append((char)((bondType == MolBond.ANY) ?
					'8' :
					(c + bondType)));
					buf.append("  ");
					buf.append((char)(c + mask));
					buf.append("  0  ");
					buf.append((topology == 0) ?
					c :
					(topology == MolBond.TOPOLOGY_RING ?
					'1' : '2'));
					
					// Reacting-center codes are -1, 1, 2, 4, 8 and 12 for the six named states;
					// any other flag combination is written as 0.
					if (reactionCenter > 0) {
						int flag4 = flags & MolBond.REACTING_CENTER_MASK;
						if (flag4 == MolBond.RC_NOT_CENTER) {
							buf.append(" -1\n");
						}
						else if (flag4 == MolBond.RC_REACTING_CENTER) {
							buf.append("  1\n");
						}
						else if (flag4 == MolBond.RC_NOT_MODIFIED) {
							buf.append("  2\n");
						}
						else if (flag4 == MolBond.RC_MAKE_OR_BREAK) {
							buf.append("  4\n");
						}
						else if (flag4 == MolBond.RC_CHANGE) {
							buf.append("  8\n");
						}
						else if (flag4 == MolBond.RC_MAKE_AND_CHANGE) {
							buf.append(" 12\n");
						}
						else {
							buf.append("  0\n");
						}
					}
					else {
						buf.append("  0\n");
					}
				}
			}
			// Atom lists
			
			mapp6 = false;
			
			// These list lines, written right after the bonds, hold at most five elements; the M
			// ALS lines below repeat the full list.
			for (i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				int atno = ma.getAtno();
				int[] A_l = ma.getList();
				int tas = A_l != null ? A_l.length : 0;
				
				if (tas == 0) {
					continue;
				}
				if ((atno != MolAtom.LIST) &&
				(atno != MolAtom.NOTLIST)) {
					continue;
				}
				
				if (tas > 5) {
					tas = 5;
				}
				
				appendRight(i + 1, 3); // atom number
				buf.append(atno == MolAtom.LIST ? " F" : " T");
				appendRight(tas, 5); // list length
				
				for (int l = 0; l < tas; ++l) {
					appendRight(A_l[l], 4);
				}
				buf.append('\n');
			}
			// Atom aliases
			
			int qjk = -1;
			
			for (i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				String aliasstring = ma.getAliasstr();
				
				aliasstring = convert2MDL(aliasstring);
				
				if (aliasstring == null || aliasstring.length() == 0) {
					continue;
				}
				
				// An A line is written for a non-pseudo atom, for a pseudo atom whose alias is at
				// most three characters, and for a special generic pseudo atom. A pseudo atom that
				// is not special generic has its alias wrapped in single quotes. Longer pseudo
				// aliases are left out here, and symbolOf writes "A" as their symbol.
				boolean prop4 = ma.getAtno() == MolAtom.PSEUDO ? true : false; // Beilstein prop
				boolean bool = prop4 && MolfileUtil.isSpecBeilsteinGeneric(aliasstring) ?
				true : false;
				
				if (!prop4 || aliasstring.length() <= 3 || bool) {
					buf.append("A  ");
					appendRight(i + 1, 3);
					buf.append('\n');
					
					if (prop4 && !bool) {
						buf.append('\'');
					}
					buf.append(aliasstring);
					if (prop4 && !bool) {
						buf.append('\'');
					}
					buf.append('\n');
				}
			}
			// extra atom labels
			for (i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				
				String vql = ma.getExtraLabel();
				
				if (vql == null || vql.length() == 0 || vql.length() <= 0) {
					continue;
				}
				
				// V lines carry each atom's extra label after its 1-based number.
				buf.append("V  ");
				appendRight(i + 1, 3);
				buf.append(" ");
				buf.append(vql);
				buf.append('\n');
			}
			// Atom list lines
			for (i = 0; i < qatoms; ++i) {
				MolAtom ma;
				int atno;
				
				// qjk is a cursor that advances to the next LIST or NOTLIST atom for each of the
				// qatoms lines. It relies on qatoms matching the number of list atoms found by the
				// counting pass.
				do {
					++qjk;
					ma = graph.getAtom(qjk);
					atno = ma.getAtno();
				}
				while ((atno != MolAtom.LIST) && (atno != MolAtom.NOTLIST));
				
				buf.append("M  ALS ");
				appendRight(qjk + 1, 3);
				
				int[] list = ma.getList();
				int tas = list != null ? list.length : 0;
				
				appendRight(tas, 3);
				// M ALS writes the full list, with F for an allowed list and T for a NOT list,
				// each symbol left-aligned in four characters.
				buf.append(atno == MolAtom.LIST ? " F " : " T ");
				for (int l = 0; l < tas; ++l) {
					appendLeft(MolAtom.symbolOf(list[l]), 4);
				}
				buf.append('\n');
			}
			// Charge lines
			
			if (j != 0) {
				for (int lm = 0; lm < j; ) {
					// Each line holds at most eight atom/value pairs, so 19 charged atoms give
					// lines of 8, 8 and 3. The RAD, ISO, RGP, SUB, RBC, UNS, STY and SPL blocks
					// use the same chunking; LIN uses four.
					int j1 = j - lm < 8 ? (j - lm) : 8;
					
					if (j1 == 0) {
						j1 = 8;
					}
					buf.append("M  CHG");
					appendRight(j1, 3);
					
					for (int lm2 = 0; lm2 < j1; ++lm2) {
						int atom = A_ch[lm];
						appendRight(atom + 1, 4);
						appendRight(graph.getAtom(atom).getCharge(), 4);
						++lm;
					}
					buf.append('\n');
				}
			}
			// Radical lines
			if (in != 0) {
				for (int radl = 0; radl < in; ) {
					int rad2 = in - radl < 8 ? (in - radl) : 8;
					if (rad2 == 0) {
						rad2 = 8;
					}
					buf.append("M  RAD");
					appendRight(rad2, 3);
					for (int l = 0; l < rad2; ++l) {
						appendRight(A_ra[radl] + 1, 4);
						// Radicals are written as the file code from convertRadical, not as the
						// internal value.
						appendRight(convertRadical(
							graph.getAtom(
								A_ra[radl]).getRadical()), 4);
						++radl;
					}
					buf.append('\n');
				}
			}
			// Isotope mass lines
			if (k != 0) {
				for (int l = 0; l < k; ) {
					int j2 = k - l < 8 ? (k - l) : 8;
					if (j2 == 0) {
						j2 = 8;
					}
					buf.append("M  ISO");
					appendRight(j2, 3);
					for (int l2 = 0; l2 < j2; ++l2) {
						appendRight(A_ha[l] + 1, 4);
						appendRight(graph.getAtom(
							A_ha[l]).getMassno(), 4);
						++l;
					}
					buf.append('\n');
				}
			}
			// RLOGIC lines
			appendRlogicLines(graph);
			
			// RGP lines
			if (rgrmembers != 0) {
				for (int l = 0; l < rgrmembers; ) {
					int j3 = rgrmembers - l < 8 ?
					(rgrmembers - l) : 8;
					if (j3 == 0) {
						j3 = 8;
					}
					buf.append("M  RGP");
					appendRight(j3, 3);
					for (int l2 = 0; l2 < j3; ++l2) {
						appendRight(R_ra[l] + 1, 4);
						int xpos = R_ba[l];
						if (xpos < 0) {
							xpos = maxrg - xpos;
						}
						appendRight(xpos, 4);
						++l;
					}
					buf.append('\n');
				}
			}
			// attachment point lines
			if (attrgcnt != 0) {
				// All single attachment atoms go on one APO line, each with the order value that
				// the converter reports.
				buf.append("M  APO"); // attachment points
				appendRight(attrgcnt, 3);
				
				for (int ak = 0; ak < attrgcnt; ++ak) {
					int atomIdx = A_at[ak];
					
					appendRight(atomIdx + 1, 4);
					
					appendRight(ac.getOrderValue(graph.getAtom(atomIdx)),
						4);
				}
				buf.append('\n');
			}
			
			if (lincount != 0) {
				for (int lk2 = 0; lk2 < lincount; ) {
					int i9 = lincount - lk2 < 4 ?
					(lincount - lk2) : 4;
					if (i9 == 0) {
						i9 = 4;
					}
					buf.append("M  LIN");
					appendRight(i9, 3);
					
					for (int lk3 = 0; lk3 < i9; ++lk3) {
						appendRight(linatoms[lk2] + 1, 4);
						MolAtom ma =
							graph.getAtom(linatoms[lk2]);
						// Each LIN entry holds the atom, its maximum repetitions and its two outer
						// neighbours, lower index first. A neighbour that is not found is written
						// as 0.
						appendRight(ma.getMaxRepetitions(), 4);
						
						int bondidx1 =
							ma.getLinkNodeOuterAtom(0);
						int bondidx2 =
							ma.getLinkNodeOuterAtom(1);
						MolAtom lig1;
						MolAtom lig2;
						int ligidx1 = -1;
						int ligidx2 = -1;
						
						if (bondidx1 != -1 &&
						bondidx1 < ma.getBondCount()) {
							lig1 = ma.getLigand(bondidx1);
							ligidx1 = graph.indexOf(lig1);
						}
						
						if (bondidx2 != -1 &&
						bondidx2 < ma.getBondCount()) {
							lig2 = ma.getLigand(bondidx2);
							ligidx2 = graph.indexOf(lig2);
						}
						
						if (ligidx1 > ligidx2) { // always lower idx first
							int xpos = ligidx1;
							ligidx1 = ligidx2;
							ligidx2 = xpos;
						}
						
						appendRight(ligidx1 + 1, 4);
						appendRight(ligidx2 + 1, 4);
						++lk2;
					}
					buf.append('\n');
				}
			}
			
			if (subcount != 0) {
				for (int lk2 = 0; lk2 < subcount; ) {
					int i9 = subcount - lk2 < 8 ?
					(subcount - lk2) : 8;
					if (i9 == 0) {
						i9 = 8;
					}
					buf.append("M  SUB");
					appendRight(i9, 3);
					
					for (int lk3 = 0; lk3 < i9; ++lk3) {
						appendRight(A_su[lk2] + 1, 4);
						MolAtom ma =
							graph.getAtom(A_su[lk2]);
						int s4 = ma.getQPropAsInt("s");
						// The SUB and RBC query value 0 is written as -1; UNS values are written
						// as stored.
						if (s4 == 0) {
							s4 = -1;
						}
						appendRight(s4, 4);
						++lk2;
					}
					buf.append('\n');
				}
			}
			
			if (rbcount != 0) {
				for (int lk2 = 0; lk2 < rbcount; ) {
					int i9 = rbcount - lk2 < 8 ?
					(rbcount - lk2) : 8;
					if (i9 == 0) {
						i9 = 8;
					}
					buf.append("M  RBC");
					appendRight(i9, 3);
					
					for (int lk3 = 0; lk3 < i9; ++lk3) {
						appendRight(A_rb[lk2] + 1, 4);
						MolAtom ma =
							graph.getAtom(A_rb[lk2]);
						int s5 = ma.getQPropAsInt("rb");
						if (s5 == 0) {
							s5 = -1;
						}
						appendRight(s5, 4);
						++lk2;
					}
					buf.append('\n');
				}
			}
			
			if (unsatcount != 0) {
				for (int lk2 = 0; lk2 < unsatcount; ) {
					int i9 = unsatcount - lk2 < 8 ?
					(unsatcount - lk2) : 8;
					if (i9 == 0) {
						i9 = 8;
					}
					buf.append("M  UNS");
					appendRight(i9, 3);
					
					for (int lk3 = 0; lk3 < i9; ++lk3) {
						appendRight(A_un[lk2] + 1, 4);
						MolAtom ma =
							graph.getAtom(A_un[lk2]);
						int unsat = ma.getQPropAsInt("u");
						appendRight(unsat, 4);
						++lk2;
					}
					buf.append('\n');
				}
			}
			
			// STY Sgroup types
			int sgroups = graph.getSgroupCount();
			List s6 = null;
			if (sgroups != 0) {
				for (int l2 = 0; l2 < sgroups; ) {
					int s5 = sgroups - l2 < 8 ?
					(sgroups - l2) : 8;
					if (s5 == 0) {
						s5 = 8;
					}
					// Each Sgroup gets a type name here. Parent links are collected in s6 as
					// (child, parent) index pairs for the SPL lines.
					buf.append("M  STY"); // Sgroup types
					appendRight(s5, 3);
					for (int l3 = 0; l3 < s5; ++l3) {
						Sgroup sgroup =
							graph.getSgroup(l2);
						appendRight(l2 + 1, 4);
						buf.append(' ');
						
						buf.append(MolfileUtil.SGROUP_TYPENAMES[sgroup.getType()]);
						
						Sgroup parent =
							sgroup.getParentSgroup();
						if (parent != null) {
							if (s6 == null) {
								s6 = new ArrayList();
							}
							s6.add(new Integer(l2));
							s6.add(new Integer(graph.indexOf(parent)));
						}
						++l2;
					}
					buf.append('\n');
				}
			}
			// Sgroup parents
			if (s6 != null) {
				// s6 holds two entries per link, so r4 is the number of child/parent pairs to
				// write.
				for (int l2 = 0, r4 = s6.size() / 2; l2 < r4; ) {
					int i11 = r4 - l2 < 8 ? (r4 - l2) : 8;
					if (i11 == 0) {
						i11 = 8;
					}
					buf.append("M  SPL"); // Sgroup parents
					appendRight(i11, 3);
					for (int i12 = 0; i12 < i11; ++i12) {
						int a = ((Integer)s6.get(2 * l2)).intValue();
						int b = ((Integer)s6.get(2 * l2 + 1)).intValue();
						appendRight(a + 1, 4);
						appendRight(b + 1, 4);
						++l2;
					}
					buf.append('\n');
				}
			}
			
			int count1 = graph.countOrderedComponentSgroups();
			int sgroupcount = graph.getSgroupCount();
			if (count1 != 0) {
				for (int s3numb = 0, added = 0;
				s3numb < sgroupcount && added < count1;) {
					int s5 = count1 - added < 8 ?
					(count1 - added) : 8;
					
					if (s5 == 0) {
						s5 = 8;
					}
					buf.append("M  SNC");
					appendRight(s5, 3);
					
					for (int l2 = 0; l2 < s5; ++l2) {
						// skip to the next ordered component Sgroup
						Sgroup sgroup = graph.getSgroup(s3numb);
						// Sgroups that are not ordered components are skipped. The number after
						// the subscript's first character is written, so a subscript whose tail is
						// "3" writes 3.
						while (!sgroup.isOrderedComponentSgroup()) {
							sgroup = graph.getSgroup(++s3numb);
						}
						
						appendRight(s3numb + 1, 4);
						int s6l = Integer.parseInt(sgroup.getSubscript().substring(1));
						appendRight(s6l, 4);
						++added;
						++s3numb;
					}
					buf.append('\n');
				}
			}
			
			// SBT special type positional
			s6 = getSpecialTypeSgroups(graph);
			// SBT lists each Sgroup whose first stored bracket is round, with type value 1.
			if (s6.size() != 0) {
				buf.append("M  SBT");
				appendRight(s6.size(), 3);
				for (int l2 = 0; l2 < s6.size(); l2++) {
					appendRight(((Integer)s6.get(l2)).intValue() + 1, 4);
					appendRight(1, 4);
				}
				buf.append('\n');
			}
			
			// The per-Sgroup lines use 1-based Sgroup numbers that match the order of the STY
			// lines.
			for (int sgroupNo = 1; sgroupNo <= sgroups; ++sgroupNo) {
				Sgroup sgroup = graph.getSgroup(sgroupNo - 1);
				int type = sgroup.getType();
				
				int subtype = sgroup.getSubType();
				if (subtype != 0) {
					buf.append("M  SST  1");
					appendRight(sgroupNo, 4);
					buf.append(' ');
					buf.append(SGROUP_SUBTYPES[subtype]);
					buf.append('\n');
				}
				
				int conn = sgroup.getConnectivity();
				if (conn != 0) {
					buf.append("M  SCN  1");
					appendRight(sgroupNo, 4);
					buf.append(' ');
					buf.append(SGROUP_CONNECTIVITIES[conn]);
					buf.append(" \n");
				}
				
				int atomCount = sgroup.getAtomCount();
				
				for (int l2 = 0; l2 < atomCount; ) {
					// Each line holds at most 15 entries, so 20 atoms give lines of 15 and 5, and
					// exactly 15 give one line. SPA, CRS and SBL are chunked the same way.
					int r7 = l2 < atomCount - 15 ? 15 : (atomCount - l2);
					buf.append("M  SAL"); // Sgroup atoms
					appendRight(sgroupNo, 4);
					appendRight(r7, 3);
					int atomNumb = r7 + l2;
					for (int r11 = l2; r11 < atomNumb; ++r11) {
						appendRight(graph.indexOf(sgroup.getAtom(r11)) + 1, 4);
					}
					buf.append('\n');
					l2 += r7;
				}
				
				if (sgroup instanceof MultipleSgroup) {
					MultipleSgroup msg = (MultipleSgroup)sgroup;
					int atomCount2 = msg.getRepeatingUnitAtomCount();
					
					for (int l2 = 0; l2 < atomCount2; ) {
						int i13 = l2 < atomCount2 - 15 ? 15 : (atomCount2 - l2);
						buf.append("M  SPA"); // Sgroup patoms
						appendRight(sgroupNo, 4);
						appendRight(i13, 3);
						int i14 = i13 + l2;
						for (int i15 = l2; i15 < i14; ++i15) {
							MolAtom atom = msg.getRepeatingUnitAtom(i15);
							appendRight(graph.indexOf(atom) + 1, 4);
						}
						buf.append('\n');
						l2 += i13;
					}
				}
				
				// If there's no bracket, make one (not for types 0 and 10).
				if (type != Sgroup.ST_SUPERATOM &&
				type != 10 &&
				sgroup.hasBrackets() &&
				sgroup.getBracketCount() == 0) {
					// Each SDI line holds the x and y of two points (row indices 0, 1, 3, 4),
					// skips z at 2 and 5, and is scaled. Rows are taken in reverse order through 1
					// - coor.
					double[][] coords =
						DrawingUtil.getBracketCoords(sgroup);
					
					for (int coor = 0; coor < coords.length; ++coor) {
						buf.append("M  SDI");
						appendRight(sgroupNo, 4);
						appendRight(4, 3);
						for (int ci = 0; ci < 6; ++ci) {
							if (ci % 3 != 2) { // not Z
								appendRight(xyzScale *
									coords[1 - coor][ci]);
							}
						}
						buf.append('\n');
					}
				}
				
				// Write brackets as separate entities.
				if (sgroup.getBracketCount() != 0) {
					// Stored brackets go through getCoords, whose rows are written in order.
					double[][] coords = getCoords(sgroup);
					
					for (int coor = 0; coor < coords.length; ++coor) {
						buf.append("M  SDI");
						appendRight(sgroupNo, 4);
						appendRight(4, 3);
						for (int ci = 0; ci < 6; ++ci) {
							if (ci % 3 != 2) { // not Z
								appendRight(xyzScale *
									coords[coor][ci]);
							}
						}
						buf.append('\n');
					}
				}
				
				if (sgroup instanceof RepeatingUnitSgroup) {
					MolBond[] rboxinfo =
						((RepeatingUnitSgroup)sgroup).getBondConnectionInfo();
					if (rboxinfo != null) {
						for (int l2 = 0; l2 < rboxinfo.length;) {
							int rlen = l2 < rboxinfo.length - 15 ?
							15 :
							(rboxinfo.length - l2);
							buf.append("M  CRS"); // bond connection info
							appendRight(sgroupNo, 4);
							appendRight(rlen, 3);
							rlen += l2;
							for (int n = l2; n < rlen; ++n) {
								appendRight(graph.indexOf(rboxinfo[n]) + 1, 4);
							}
							buf.append('\n');
							l2 = rlen;
						}
					}
				}
				
				if (type == Sgroup.ST_SUPERATOM || type == Sgroup.ST_MULTIPLE ||
				sgroup instanceof RepeatingUnitSgroup) {
					// Bonds crossing the Sgroup boundary are written for superatom, multiple and
					// repeating-unit Sgroups.
					MolBond[] bonds2 = sgroup.findCrossingBonds();
					for (int l2 = 0; l2 < bonds2.length; ) {
						int r4 = l2 < bonds2.length - 15 ? 15 : (bonds2.length - l2);
						buf.append("M  SBL");
						appendRight(sgroupNo, 4);
						appendRight(r4, 3);
						int i11 = r4 + l2;
						for (int i12 = l2; i12 < i11; ++i12) {
							MolBond bond2 = bonds2[i12];
							appendRight(graph.indexOf(bond2) + 1, 4);
						}
						buf.append('\n');
						l2 += r4;
					}
				}
				
				if (type == Sgroup.ST_SUPERATOM || sgroup instanceof RepeatingUnitSgroup) {
					// Superatom labels pass through convert2MDL, while repeating-unit subscripts
					// are written as stored. An empty label writes no SMT line.
					String s8 = type == Sgroup.ST_SUPERATOM ?
					convert2MDL(sgroup.getSubscript()) : sgroup.getSubscript();
					if (s8.length() != 0) {
						buf.append("M  SMT");
						appendRight(sgroupNo, 4);
						buf.append(' ');
						buf.append(s8);
						buf.append('\n');
					}
				}
				
				if (type == Sgroup.ST_MULTIPLE) {
					buf.append("M  SMT");
					appendRight(sgroupNo, 4);
					buf.append(' ');
					buf.append(((MultipleSgroup)sgroup).getMultiplier());
					buf.append('\n');
				}
				
				if (type == Sgroup.ST_SUPERATOM) {
					atomCount = sgroup.getAtomCount();
					boolean hasAttach = false;
					for (int l2 = 0; l2 < atomCount; ++l2) {
						MolAtom atom = sgroup.getAtom(l2);
						int atomIdx = graph.indexOf(atom);
						// Attach values 1 and 2 each give one SAP line. The SCL line follows only
						// when at least one atom had an attach value.
						if (atom.getAttach() == 1 ||
							atom.getAttach() == 2) {
							appendSAPV2(buf, sgroupNo, atomIdx);
							hasAttach = true;
						}
						else if (atom.getAttach() == 3) {
							// attachment value 3 is written as two points
							appendSAPV2(buf, sgroupNo, atomIdx);
							appendSAPV2(buf, sgroupNo, atomIdx);
							hasAttach = true;
						}
					}
					if (hasAttach) {
						appendSCL(buf, sgroupNo);
					}
				}
				if (type == 10) {
					appendDataSgroupV2(sgroup, sgroupNo);
				}
				
				// SDS EXP is written for expandable Sgroups in state X that are currently
				// expanded.
				if (sgroup.getXState() == Sgroup.XSTATE_X &&
				(sgroup instanceof Expandable) &&
				((Expandable)sgroup).isExpanded()) {
					buf.append("M  SDS EXP  1");
					appendRight(sgroupNo, 4);
					buf.append('\n');
				}
			}
			
			for (int l2 = 0; l2 < specials; ++l2) {
				buf.append("M  MRV SMA"); // SMARTS only atoms
				
				// k is reused as the atom index of each SMARTS-only atom, whose query symbol
				// follows its 1-based number.
				k = A_sm[l2];
				
				appendRight(k + 1, 4);
				buf.append(' ');
				buf.append(graph.getAtom(k).getAtomSymbol(33, -1, null, null));
				buf.append('\n');
			}
			
			if (ctuJ != 0) {
				// All bonds with the CTUNSPEC flag go on a single CTU line.
				buf.append("M  MRV CTU");
				appendRight(ctuJ, 3);
				for (int l2 = 0; l2 < ctuJ; ++l2) {
					appendRight(B_ctu[l2] + 1, 4);
				}
				buf.append('\n');
			}
	}
	
	/** Appends a "M  SCL" line indicating the sgroup class
	    @param buf a StringBuffer where the line should be appended
	    @param index index of the sgroup to process - starts at 1 */
	private void appendSCL(StringBuffer buf, int index) {
		// The class written is always CXN.
		buf.append("M  SCL");
		appendRight(index, 4);
		buf.append(' ');
		buf.append("CXN");
		buf.append('\n');
	}
	/** Appends a "M  SAP" line for an attachment point to a v2 atom
	    @param buf a StringBuffer where the line should be appended
	    @param index index of the sgroup to process - starts at 1
	    @param atomIdx index of the atom to process */
	private void appendSAPV2(StringBuffer buf, int index, int atomIdx) {
		// Writes one attachment entry holding only the 1-based atom number; no further fields
		// follow it.
		buf.append("M  SAP");
		appendRight(index, 4);
		appendRight(1, 3);
		appendRight(atomIdx + 1, 4);
		buf.append('\n');
	}
	
	/**
	 * Parities 0, 1 and 2 are kept; any other value, including a negative one, becomes 3.
	 */
	private static int mdlParity(int idx) {
		return ((idx == 0) ?
		0 :
		((idx == 1) ?
		1 :
		(idx == 2 ?
		2 : 3)));
	}
	
	/** Extracts the bracket coordinates for a mol or rxn file.
	    @return the coordinates in appropriate format. */
	private double[][] getCoords(Sgroup sgroup) {
		double[][] coords = (double[][])null;
		
		if (sgroup.getBracketCount() != 0) {
			ArrayList brackets = sgroup.getBrackets();
			
			// With orientation 4, each stored bracket gives one row from its points 0 and 3.
			// Otherwise the first bracket is split into two rows, from point 3 to point 0 and from
			// point 1 to point 2.
			if (((MBracket)brackets.get(0)).getBracketOrientation() == 4) {
				coords = new double[sgroup.getBracketCount()][];
				
				for (int i = brackets.size() - 1; i > -1; --i) {
					coords[i] = fill(((MBracket)brackets.get(i)).getPoint(0).getLocation(),
						((MBracket)brackets.get(i)).getPoint(
							3).getLocation());
				}
			}
			else {
				coords = new double[2][];
				coords[0] = fill(((MBracket)brackets.get(0)).getPoint(3).getLocation(),
					((MBracket)brackets.get(0)).getPoint(0).getLocation());
				coords[1] = fill(((MBracket)brackets.get(0)).getPoint(1).getLocation(),
					((MBracket)brackets.get(0)).getPoint(2).getLocation());
			}
		}
		else if (sgroup instanceof RepeatingUnitSgroup) {
			RepeatingUnitSgroup rgroup = (RepeatingUnitSgroup)sgroup;
			
			// Without stored brackets, a repeating unit with crossing bonds uses full bracket
			// coordinates when both head and tail crossing bonds are known, and simple ones
			// otherwise. Sgroups without crossing bonds derive their brackets from their children.
			if (rgroup.findCrossingBonds().length > 0) {
				if (rgroup.getHeadCrossingBonds() != null &&
				rgroup.getTailCrossingBonds() != null) {
					coords = DrawingUtil.getBracketCoords(rgroup);
				}
				else {
					coords = DrawingUtil.getSimpleBracketCoords(rgroup);
				}
			}
			else {
				coords = DrawingUtil.getBracketCoordsfromChildren(rgroup);
			}
		}
		else {
			coords = DrawingUtil.getBracketCoordsfromChildren(sgroup);
		}
		
		return coords;
	}
	
	private double[] fill(DPoint3 p1, DPoint3 p2) {
		// Each row holds nine values: the xyz of both points followed by three zeros. This is the
		// row shape that the SDI and BRKXYZ writers expect.
		double[] temp = new double[9];
		temp[0] = p1.x;
		temp[1] = p1.y;
		temp[2] = p1.z;
		temp[3] = p2.x;
		temp[4] = p2.y;
		temp[5] = p2.z;
		temp[6] = 0.0;
		temp[7] = 0.0;
		temp[8] = 0.0;
		
		return temp;
	}
	
	private void appendDataSgroupV2(Sgroup sgroup, int sgroupidx) {
		DataSgroup dsg = (DataSgroup)sgroup;
		StringBuffer buf = stringBuffer;
		
		// SDT holds the field name in 30 characters, a field type code (F, N, T or blank), units
		// in 20 characters, a query code in 2, then the query operator. SDD carries the display
		// string, and MRV SDD carries the context id when one is set.
		buf.append("M  SDT");
		appendRight(sgroupidx, 4);
		buf.append(' ');
		appendLeft(dsg.getFieldName(), 30);
		String fieldtype = "  ";
		if (dsg.getFieldType() == 1) {
			fieldtype = "F ";
		}
		else if (dsg.getFieldType() == 2) {
			fieldtype = "N ";
		}
		else if (dsg.getFieldType() == 3) {
			fieldtype = "T ";
		}
		appendLeft(fieldtype, 2);
		appendLeft(dsg.getUnits(), 20);
		appendLeft(dsg.getQueryCode(), 2);
		buf.append(dsg.getQueryOp() == null ? "" : dsg.getQueryOp());
		buf.append("\n");
		
		buf.append("M  SDD");
		appendRight(sgroupidx, 4);
		buf.append(' ');
		buf.append(getSDDData(dsg));
		buf.append("  \n");
		
		if (dsg.getContextId() != -1) {
			buf.append("M  MRV SDD");
			appendRight(sgroupidx, 4);
			appendRight(dsg.getContextId(), 3);
			buf.append("\n");
		}
		
		for (int i = 0; i < dsg.getDataLineCount(); ++i) {
			appendDataSgroupLineV2(dsg.getDataLine(i), buf, sgroupidx);
		}
	}
	
	private void appendDataSgroupLineV2(String text, StringBuffer b, int sgrpidx) {
		// Data text is cut into 69-character SCD pieces and ends with an SED line, so a
		// 150-character line gives SCD 69, SCD 69 and SED 12.
		while (text.length() > 69) {
			b.append("M  SCD");
			appendRight(sgrpidx, 4);
			b.append(' ');
			b.append(text.substring(0, 69));
			b.append('\n');
			text = text.substring(69);
		}
		
		b.append("M  SED");
		appendRight(sgrpidx, 4);
		b.append(' ');
		b.append(text);
		b.append('\n');
	}
	
	
	/// Converts the internal charge values to the v2 ones.
	private int getV1charge(int charge) {
		// Charges map as +1→3, +2→2, +3→1, -1→5, -2→6 and -3→7. Charges beyond ±3 give 0 on the
		// atom line and appear only on the CHG lines.
		if (charge == 0) {
			return 0;
		}
		
		return ((charge < -3 || charge > 3) ? 0 : (4 - charge));
	}
	
	/** counts the special Beilstein generic atoms, written as superatom Sgroups in V3
	    @return the number of such atoms */
	static private int countSpecBeilsteinSgroup(MoleculeGraph mg) {
		// This count is added to the V3 COUNTS line and shifts the Sgroup numbers written by
		// appendV3Sgroup.
		int numberSpecB = 0;
		for (int i = 0, mgAC = mg.getAtomCount(); i < mgAC; ++i) {
			MolAtom atom = mg.getAtom(i);
			if (atom.getAtno() == MolAtom.PSEUDO) { // [Beilstein prop]
				if (MolfileUtil.isSpecBeilsteinGeneric(atom.getAliasstr())) {
					++numberSpecB;
				}
			}
		}
		return numberSpecB;
	}
	
	/// appends a graph as CTAB in V3 format
	private void appendCtabV3(Molecule graph, int atoms, int bonds,
		double xyzScale, boolean mapp6t,
		AttachmentConverter ac) {
			// A V3 ctab is written in this order: COUNTS, the ATOM block, an optional BOND block,
			// LINKNODE lines, the SGROUP block and the COLLECTION block. tmpbuf is scratch space
			// for one field at a time. lineStartIndex is set at the start of every atom and bond
			// line so appendV3String can wrap long lines.
			StringBuffer buf = this.stringBuffer;
			StringBuffer tmpbuf = new StringBuffer();
			
			// header
			buf.append("M  V30 BEGIN CTAB\nM  V30 COUNTS ");
			buf.append(atoms);
			buf.append(' ');
			buf.append(bonds);
			buf.append(' ');
			
			int beilsteinCount = countSpecBeilsteinSgroup(graph);
			
			int sgroups = getSgroupCount(graph, mapp6t);
			
			ArrayList attlist = ac.getAtomListForMultipleAttachment();
			
			// The Sgroup count is the number of Sgroups accepted by isSgroupToWrite plus one
			// superatom per special generic atom; it has to match what appendV3Sgroup writes. The
			// chiral flag follows.
			buf.append(sgroups + beilsteinCount);
			buf.append(" 0 ");
			buf.append(graph.isAbsStereo() ? '1' : '0');
			
			buf.append("\nM  V30 BEGIN ATOM\n");
			
			List linatoms = null;
			
			// atom block
			for (int i = 0; i < atoms; ++i) {
				MolAtom ma = graph.getAtom(i);
				
				int charge = ma.getCharge();
				int parity = graph.getLocalParity(i);
				int radical = ma.getRadical();
				int valence = ma.getValenceProp();
				int massno = ma.getMassno();
				int atomMap = ma.getAtomMap();
				int reactstereo = ma.getReactionStereo();
				int qhcount = ma.getImplicitHcount();
				int atno = ma.getAtno();
				
				double x = xyzScale * ma.getX();
				double y = xyzScale * ma.getY();
				double z = xyzScale * ma.getZ();
				
				lineStartIndex = buf.length();
				buf.append("M  V30 ");
				buf.append(i + 1);
				buf.append(' ');
				boolean bool = (atno == MolAtom.PSEUDO && MolfileUtil.isSpecBeilsteinGeneric(
						ma.getAliasstr())) ? true : false;
				
				if (bool) {
					buf.append("C");
				}
				else if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
					// List atoms are written as bracketed symbols. A NOT list is quoted as a
					// whole: a NOT list of N and O gives "NOT [N,O]" in double quotes.
					buf.append(atno == MolAtom.NOTLIST ? "\"NOT [" : "[");
					int[] list = ma.getList();
					
					for (int l2 = 0; l2 < list.length; ++l2) {
						if (l2 > 0) {
							buf.append(',');
						}
						buf.append(MolAtom.symbolOf(list[l2]));
					}
					
					buf.append(atno == MolAtom.NOTLIST ? "]\"" : "]");
				}
				else if (atno == MolAtom.PSEUDO) {
					buf.append(ma.getAliasstr());
				}
				else if (atno == MolAtom.MULTICENTER) {
					buf.append("\" \"");
				}
				else {
					buf.append(ma.getSymbol());
				}
				
				buf.append(' ');
				appendCoordV3(x);
				
				buf.append(' ');
				appendCoordV3(y);
				
				buf.append(' ');
				appendCoordV3(z);
				
				buf.append(' ');
				// The atom map is written on every atom, as 0 when there is none.
				buf.append(atomMap);
				
				if (charge != 0) {
					appendV3field("CHG", charge, tmpbuf);
				}
				if (radical != 0) {
					appendV3field("RAD", convertRadical(radical), tmpbuf);
				}
				if (parity != 0) {
					appendV3field("CFG", mdlParity(parity), tmpbuf);
				}
				if (massno != 0 && !ma.isSpecIsotopeSymbolUsed()) {
					appendV3field("MASS", massno, tmpbuf);
				}
				valence = ma.getValenceProp();
				if (valence != -1) {
					// VAL and HCOUNT write 0 as -1 and leave them out when unset (-1).
					appendV3field("VAL", valence == 0 ? -1 : valence, tmpbuf);
				}
				qhcount = ma.getQPropAsInt("H");
				if (qhcount != -1) {
					appendV3field("HCOUNT", qhcount == 0 ? -1 : qhcount, tmpbuf);
				}
				if (ma.getStereoCare()) {
					appendV3field("STBOX", 1, tmpbuf);
				}
				reactstereo = ma.getReactionStereo();
				if (reactstereo != 0) {
					appendV3field("INVRET", reactstereo, tmpbuf);
				}
				qhcount = ma.getQPropAsInt("s");
				// SUBST and RBCNT write a query value of 0 as -1; UNSAT is written as stored.
				if (qhcount == 0) {
					appendV3field("SUBST", -1, tmpbuf);
				}
				else if (qhcount != -1) {
					appendV3field("SUBST", qhcount, tmpbuf);
				}
				qhcount = ma.getQPropAsInt("u");
				if (qhcount != -1) {
					appendV3field("UNSAT", qhcount, tmpbuf);
				}
				qhcount = ma.getQPropAsInt("rb");
				if (qhcount == 0) {
					appendV3field("RBCNT", -1, tmpbuf);
				}
				else if (qhcount != -1) {
					appendV3field("RBCNT", qhcount, tmpbuf);
				}
				if (attlist.contains(ma)) {
					appendATTCHPT(ac, tmpbuf, ma);
				}
				if (ma.getAtno() == MolAtom.RGROUP) {
					int[] ints = new int[1];
					ints[0] = ma.getRgroup();
					// An R atom lists its single R-group number in RGROUPS.
					appendV3list("RGROUPS", ints, tmpbuf);
				}
				
				if (ma.isLinkNode()) {
					if (linatoms == null) {
						linatoms = new ArrayList();
					}
					linatoms.add(ma);
				}
				
				buf.append('\n');
			}
			
			buf.append("M  V30 END ATOM\n");
			
			// bond block
			if (bonds != 0) {
				buf.append("M  V30 BEGIN BOND\n");
				for (int i = 0; i < bonds; ++i) {
					lineStartIndex = buf.length();
					buf.append("M  V30 ");
					buf.append(i + 1);
					buf.append(' ');
					
					MolBond mb = graph.getBond(i);
					int flags = mb.getFlags();
					MolAtom a1 = mb.getAtom1();
					MolAtom a2 = mb.getAtom2();
					int idx1 = graph.indexOf(a1);
					int idx2 = graph.indexOf(a2);
					
					int bondType = flags & MolBond.TYPE_MASK;
					
					buf.append((char)((bondType == MolBond.ANY) ? '8' : ('0' + bondType)));
					
					buf.append(' ');
					buf.append(idx1 + 1);
					buf.append(' ');
					buf.append(idx2 + 1);
					
					// CFG: bold gives 1. UP gives 1, DOWN 3, and any other stereo flag 2. A double
					// bond without a stereo flag whose care bits are exactly 0xc0 gives 2.
					if (mb.isBold()) {
						appendV3field("CFG", 1, tmpbuf);
					}
					
					int isbondstereo = flags & MolBond.STEREO1_MASK;
					int careFlags = flags & MolBond.CTUMASK;
					
					if (isbondstereo != 0) {
						int nstereo2v3 = (isbondstereo == MolBond.UP) ?
						1 :
						(isbondstereo == MolBond.DOWN ?
						3 : 2);
						appendV3field("CFG", nstereo2v3, tmpbuf);
					}
					else if (bondType == MolBond.DOUBLE &&
					careFlags == 0xc0) {
						appendV3field("CFG", 2, tmpbuf);
					}
					
					int isbondtopo = flags & MolBond.TOPOLOGY_MASK;
					if (isbondtopo != 0) {
						int nstereo2v3 = (isbondtopo == MolBond.TOPOLOGY_RING) ? 1 : 2;
						appendV3field("TOPO", nstereo2v3, tmpbuf);
					}
					
					int reactionCenter = flags & MolBond.REACTING_CENTER_MASK;
					if (reactionCenter != 0) {
						// RXCTR uses the same codes as the V2 bond line, and combinations without
						// a code are left out.
						int nstereo2v3 = 0;
						if (reactionCenter == MolBond.RC_NOT_CENTER) {
							nstereo2v3 = -1;
						}
						else if (reactionCenter == MolBond.RC_REACTING_CENTER) {
							nstereo2v3 = 1;
						}
						else if (reactionCenter == MolBond.RC_NOT_MODIFIED) {
							nstereo2v3 = 2;
						}
						else if (reactionCenter == MolBond.RC_MAKE_OR_BREAK) {
							nstereo2v3 = 4;
						}
						else if (reactionCenter == MolBond.RC_CHANGE) {
							nstereo2v3 = 8;
						}
						else if (reactionCenter == MolBond.RC_MAKE_AND_CHANGE) {
							nstereo2v3 = 12;
						}
						if (nstereo2v3 != 0) {
							appendV3field("RXCTR", nstereo2v3, tmpbuf);
						}
					}
					if ((flags & MolBond.STEREO2_CARE) != 0) {
						appendV3field("STBOX", 1, tmpbuf);
					}
					buf.append('\n');
				}
				buf.append("M  V30 END BOND\n");
			}
			
			if (linatoms != null) {
				appendV3LinkNodes(graph, linatoms);
			}
			
			// SGroups
			appendV3Sgroup(graph, tmpbuf, mapp6t, beilsteinCount);
			
			appendV3Collection(graph, atoms, tmpbuf);
			
			buf.append("M  V30 END CTAB\n");
	}
	
	private void appendATTCHPT(AttachmentConverter ac, StringBuffer tmpbuf, MolAtom ma) {
		// order values 1 and 2 together are written as -1
		ArrayList orderValues = ac.getOrderValues(ma);
		// Order values 1 and 2 together are written as a single ATTCHPT=-1 and removed from the
		// list. remove(int) drops them by position, and any remaining values each get their own
		// field, so [1, 2, 3] writes -1 and 3.
		if (orderValues.contains(1) && orderValues.contains(2)) {
			orderValues.remove(orderValues.indexOf(1));
			orderValues.remove(orderValues.indexOf(2));
			appendV3field("ATTCHPT", -1, tmpbuf);
		}
		for (Iterator it4 = orderValues.iterator(); it4.hasNext(); ) {
			int orderValue = ((Integer)it4.next()).intValue();
			appendV3field("ATTCHPT", orderValue, tmpbuf);
		}
	}
	
	private void appendV3LinkNodes(Molecule mol, List linatoms) {
		StringBuffer buf = stringBuffer;
		
		// Each LINKNODE line lists the minimum and maximum repetitions, the number of neighbour
		// pairs found, and then pairs that each start with the link atom. Link atom 3 with
		// neighbours 2 and 4 and a 1..4 range gives "LINKNODE 1 4 2 3 2 3 4".
		for (int i = 0; i < linatoms.size(); ++i) {
			MolAtom lin = (MolAtom)linatoms.get(i);
			
			int idx = mol.indexOf(lin);
			
			buf.append("M  V30 LINKNODE ");
			buf.append(lin.getMinRepetitions());
			buf.append(' ');
			buf.append(lin.getMaxRepetitions());
			buf.append(' ');
			
			int bondidx1 = lin.getLinkNodeOuterAtom(0);
			int bondidx2 = lin.getLinkNodeOuterAtom(1);
			
			MolAtom lig1;
			MolAtom lig2;
			int ligidx1 = -1;
			int ligidx2 = -1;
			
			if (bondidx1 != -1 && bondidx1 < lin.getBondCount()) {
				lig1 = lin.getLigand(bondidx1);
				ligidx1 = mol.indexOf(lig1);
			}
			
			if (bondidx2 != -1 && bondidx2 < lin.getBondCount()) {
				lig2 = lin.getLigand(bondidx2);
				ligidx2 = mol.indexOf(lig2);
			}
			
			buf.append((ligidx1 == -1 ? 0 : 1) + (ligidx2 == -1 ? 0 : 1)); // no of lines
			
			if (ligidx1 > ligidx2) { // always lower idx first
				int xpos = ligidx1;
				ligidx1 = ligidx2;
				ligidx2 = xpos;
			}
			
			if (ligidx1 != -1) {
				buf.append(' ');
				buf.append(idx + 1); // 1-based
				buf.append(' ');
				buf.append(ligidx1 + 1);
			}
			
			if (ligidx2 != -1) {
				buf.append(' ');
				buf.append(idx + 1); // 1-based
				buf.append(' ');
				buf.append(ligidx2 + 1);
			}
			
			buf.append('\n');
		}
	}
	
	private boolean isSgroupToWrite(Molecule mol, Sgroup sgroup, boolean mapp6t) {
		// In compress mode, Sgroups are written only for a molecule whose parent is an RgMolecule,
		// that is, for R-group members. Otherwise, an RgMolecule skips Sgroups that belong to one
		// of its members, because the member's own ctab writes them.
		if (mapp6t) {
			return mol.getParent() != null && mol.getParent() instanceof RgMolecule;
		}
		
		if ((!mapp6t) && mol instanceof RgMolecule) {
			RgMolecule rg = (RgMolecule)mol;
			int rgCount = rg.getRgroupCount();
			for (int i = 0; i < rgCount; i++) {
				int rgMemCount = rg.getRgroupMemberCount(i);
				for (int j = 0; j < rgMemCount; j++) {
					Molecule rgMember = rg.getRgroupMember(i, j);
					if (rgMember.indexOf(sgroup) >= 0) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private boolean findSgroupsToWrite(Molecule mol, boolean mapp6t) {
		// Returns at the first Sgroup that would be written; false when there is none.
		int sgroups = mol.getSgroupCount();
		
		for (int sg = 0; sg < sgroups; ++sg) {
			Sgroup sgroup = mol.getSgroup(sg);
			if (isSgroupToWrite(mol, sgroup, mapp6t)) {
				return true;
			}
		}
		return false;
	}
	
	private int getSgroupCount(Molecule mol, boolean mapp6t) {
		// Counts the Sgroups that appendV3Sgroup will write, for the COUNTS line.
		int sgC = mol.getSgroupCount();
		int count = 0;
		for (int i = 0; i < sgC; ++i) {
			Sgroup sgroup = mol.getSgroup(i);
			if (isSgroupToWrite(mol, sgroup, mapp6t)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	* Appends the SGroup block of a MDLV3000 ctab.
	* @param mol The <code>Molecule</code> whose SGroups are converted to
	* the file format.
	* @param tmpbuf a StringBuffer used for building the fields
	* @param mapp6t If true, only the SGroups of an R-group member are written
	* (see <code>isSgroupToWrite</code>).
	* @param beilsteinCount The number of special Beilstein generic atoms
	* written as superatom SGroups (see <code>countSpecBeilsteinSgroup</code>).
	*/
	private void appendV3Sgroup(Molecule mol, StringBuffer tmpbuf, boolean mapp6t, int beilsteinCount) {
		int sgroups = mol.getSgroupCount();
		// The SGROUP block is written only when there is at least one special generic atom or one
		// Sgroup that passes the filter.
		if (beilsteinCount != 0 || findSgroupsToWrite(mol, mapp6t)) {
			if (sgroups + beilsteinCount != 0) {
				StringBuffer buf = this.stringBuffer;
				buf.append("M  V30 BEGIN SGROUP\n");
				// Each special generic atom becomes a one-atom SUP Sgroup labelled with its alias.
				// These are numbered 1 to beilsteinCount, ahead of the real Sgroups.
				if (beilsteinCount != 0) {
					int beils = 0; // beilstein Sgroups counter
					for (int atomIdx = 0, atomCount = mol.getAtomCount();
						atomIdx < atomCount; ++atomIdx) {
							if (beils >= beilsteinCount) {
								break;
							}
							MolAtom atom = mol.getAtom(atomIdx);
							if (atom.getAtno() == MolAtom.PSEUDO && MolfileUtil.isSpecBeilsteinGeneric(atom.getAliasstr())) {
								++beils;
								// type definition
								buf.append("M  V30 ");
								buf.append(beils); // sequence number
								buf.append(" SUP 0 -\nM  V30 ATOMS=(1 "); // 1 atom
								buf.append(atomIdx + 1);
								buf.append(") -\nM  V30 LABEL=\"");
								buf.append(atom.getAliasstr());
								buf.append("\"\n");
							}
					}
				}
				for (int sgroupNo = 1; sgroupNo <= sgroups; ++sgroupNo) {
					Sgroup sgroup = mol.getSgroup(sgroupNo - 1);

                    // A skipped Sgroup still uses up its number slot, so the written numbers
                    // follow the molecule's Sgroup order.
                    if (!isSgroupToWrite(mol, sgroup, mapp6t)) {
                        continue;
                    }
					
					int type = sgroup.getType();
					
					lineStartIndex = buf.length();
					buf.append("M  V30 ");
					// Sgroup numbers are shifted by the generic-atom superatoms written before
					// them. PARENT adds this shift as well, SAP does not.
					buf.append(beilsteinCount + sgroupNo);
					buf.append(' ');
					buf.append(MolfileUtil.SGROUP_TYPENAMES[type]);
					buf.append(" 0");

					// ATOMS lists the 1-based indexes of the Sgroup's atoms in the Sgroup's own
					// order.
					int[] ai = new int[sgroup.getAtomCount()];
					for (int j = 0; j < ai.length; ++j) {
						ai[j] = mol.indexOf(sgroup.getAtom(j)) + 1;
					}
					appendV3list("ATOMS", ai, tmpbuf);
					
					if (type == Sgroup.ST_SUPERATOM || type == Sgroup.ST_MULTIPLE) {
						// Attach values 1 and 2 give one SAP each with that direction; attach
						// value 3 gives two SAPs, with directions 1 and 2.
						MolAtom[] attatom = sgroup.getAtomArray();
						for (int sapIdx = 0; sapIdx < attatom.length;
							sapIdx++) {
								MolAtom atom = attatom[sapIdx];
								
								if (atom.getAttach() == 1 ||
									atom.getAttach() == 2) {
										appendSAPV3(sgroupNo, mol.indexOf(atom), atom.getAttach(), tmpbuf);
								}
								else if (atom.getAttach() == 3) {
									appendSAPV3(sgroupNo, mol.indexOf(atom), 1, tmpbuf);
									appendSAPV3(sgroupNo, mol.indexOf(atom), 2, tmpbuf);
								}
						}
					}
					
					if (type == Sgroup.ST_SUPERATOM || type == Sgroup.ST_MULTIPLE ||
						sgroup instanceof RepeatingUnitSgroup) {
							// SGroup XBONDS
							MolBond[] bonds = sgroup.findCrossingBonds();
							
							if (bonds.length != 0) {
								int[] it = new int[bonds.length];
								
								for (int j = 0; j < it.length; ++j) {
									it[j] = mol.indexOf(bonds[j]) + 1;
								}
								appendV3list("XBONDS", it, tmpbuf);
							}
					}
					
					// Sgroup XBHEAD
					if (sgroup instanceof RepeatingUnitSgroup) {
						MolBond[] bonds =
							((RepeatingUnitSgroup)sgroup).getHeadCrossingBonds();
						if (bonds != null) {
							int[] it = new int[bonds.length];
							
							for (int j = 0; j < it.length; ++j) {
								it[j] = mol.indexOf(bonds[j]) + 1;
							}
							appendV3list("XBHEAD", it, tmpbuf);
						}
					}
					
					// Sgroup correspondences (correspond to XBCORR field)
					if (sgroup.getType() == 2) {
						MolBond[] bonds =
							((RepeatingUnitSgroup)sgroup).getBondCorrespondence();
						
						if (bonds != null) {
							int[] it = new int[bonds.length];
							
							for (int j = 0; j < it.length; ++j) {
								it[j] = mol.indexOf(bonds[j]) + 1;
							}
							appendV3list("XBCORR", it, tmpbuf);
						}
					}
					
					if (sgroup.hasBrackets() &&
					sgroup.getBracketCount() == 0 &&
					type != Sgroup.ST_SUPERATOM && type != 10) {
						// For brackets that are not stored, exactly two computed rows are scaled
						// in place and written in full as BRKXYZ lists.
						double[][] coords =
							DrawingUtil.getBracketCoords(sgroup);
						
						for (int coor = 0; coor < 2; ++coor) {
							for (int i = 0; i < coords[coor].length; ++i) {
								coords[coor][i] *= xyzScale;
							}
							appendV3list("BRKXYZ", coords[coor], tmpbuf);
						}
					}
					
					// Export brackets as separate entities.
					if (sgroup.hasBrackets() &&
					sgroup.getBracketCount() != 0) {
						// Stored brackets are scaled through getBracketCoordList, so each BRKXYZ
						// carries nine values, the last three being zero.
						double[][] coords = getCoords(sgroup);
						
						for (int coor = 0; coor < coords.length; ++coor) {
							appendV3list("BRKXYZ",
								getBracketCoordList(coords[coor]), tmpbuf);
						}
					}
					
					// bracket type
					if (sgroup.hasBrackets() &&
					sgroup.getBracketCount() != 0) {
						if (sgroup.getBrackets().get(0).getType() == MBracket.T_ROUND) {
							appendV3field("BRKTYP", "PAREN", tmpbuf);
						}
					}
					
					if (sgroup instanceof MultipleSgroup) {
						MultipleSgroup msg = (MultipleSgroup)sgroup;
						int patomCount =
							msg.getRepeatingUnitAtomCount();
						if (patomCount != 0) {
							int[] it = new int[patomCount];
							
							for (int j = 0; j < it.length; ++j) {
								it[j] = mol.indexOf(
									msg.getRepeatingUnitAtom(j)) + 1;
							}
							appendV3list("PATOMS", it, tmpbuf);
						}
					}
					
					int stype = sgroup.getSubType();
					
					if (stype != 0) {
						appendV3field("SUBTYPE", SGROUP_SUBTYPES[stype], tmpbuf);
					}
					
					int connectivity = sgroup.getConnectivity();
					
					if (connectivity != 0) {
						appendV3field("CONNECT", SGROUP_CONNECTIVITIES[connectivity], tmpbuf);
					}
					
					Sgroup psg = sgroup.getParentSgroup();
					
					if (psg != null) {
						// PARENT adds the same beilsteinCount shift as the Sgroup numbers, so a
						// parent at index 0 with two generic atoms is written as 3.
						appendV3field("PARENT", beilsteinCount + mol.indexOf(psg) + 1, tmpbuf);
					}
					
					if (sgroup.isOrderedComponentSgroup()) {
						// COMPNO is the subscript without its first character.
						appendV3field("COMPNO", sgroup.getSubscript().substring(1), tmpbuf);
					}
					
					if (type == Sgroup.ST_SUPERATOM || sgroup instanceof RepeatingUnitSgroup) {
						// Labels of superatoms and repeating units pass through convert2MDL and
						// are left out when empty.
						String label = convert2MDL(sgroup.getSubscript());
						if (label.length() != 0) {
							appendV3field("LABEL", label, tmpbuf);
						}
					}
					else if (type == Sgroup.ST_MULTIPLE) {
						appendV3field("MULT", ((MultipleSgroup)sgroup).getMultiplier(), tmpbuf);
					}
					else if (type == 10) {
						appendDataSgroupV3((DataSgroup)sgroup, tmpbuf);
					}
					
					if (sgroup.getXState() == Sgroup.XSTATE_X &&
					(sgroup instanceof Expandable) &&
					((Expandable)sgroup).isExpanded()) {
						appendV3field("ESTATE", "E", tmpbuf);
					}
					buf.append('\n');
				}
				buf.append("M  V30 END SGROUP\n");
			}
		}
	}
	
	// attachment point sgroup info field in V3
	private void appendSAPV3(int index, int atomidx, int direction,
		StringBuffer buf) {
			// Produces " SAP=(3 n 0 d)" in pieces, with the atom written 1-based, so that wrapping
			// can happen between the values: atom index 4 with direction 1 gives " SAP=(3 5 0 1)".
			appendString(buf, " SAP=(", true);
			appendString(buf, "3", true); // number of values
			appendString(buf, Integer.toString(atomidx + 1), false); // atom index
			appendString(buf, "0", false);
			appendString(buf, Integer.toString(direction), false);
			appendString(buf, ")", true); // )
	}
	
	private void appendString(StringBuffer buf, String s, boolean noSpace) {
		// buf is a scratch buffer that is overwritten on each call. The column passed on is
		// measured from lineStartIndex, so that field must already point at the current line.
		buf.setLength(0);
		if (!noSpace) {
			buf.append(' ');
		}
		buf.append(s);
		appendV3String(stringBuffer.length() - this.lineStartIndex, buf);
	}
	
	/** Scales the coordinates of a bracket.
	    @return a bracket fill with scaled coordinates. */
	private double[] getBracketCoordList(double[] coords) {
		double[] temp = new double[9];
		
		// Only the six point values are scaled; the three trailing entries are written as zero.
		temp[0] = coords[0] * xyzScale;
		temp[1] = coords[1] * xyzScale;
		temp[2] = coords[2] * xyzScale;
		temp[3] = coords[3] * xyzScale;
		temp[4] = coords[4] * xyzScale;
		temp[5] = coords[5] * xyzScale;
		temp[6] = 0.0;
		temp[7] = 0.0;
		temp[8] = 0.0;
		
		return temp;
	}
	
	/** Appends a DataSgroup to a MDLV3000 ctab file.
	    @param sgroup Datasgroup to write out
	    @param buf a StringBuffer used for building the fields */
	private void appendDataSgroupV3(DataSgroup sgroup, StringBuffer buf) {
		// FIELDINFO joins the type code and the units, for example "N " plus "mg" gives "N mg".
		// appendV3field then quotes it because it contains a space. The field is left out when
		// both parts are empty.
		appendV3field("FIELDNAME", sgroup.getFieldName(), buf);
		String fieldtype = "";
		if (sgroup.getFieldType() == 1) {
			fieldtype = "F ";
		}
		else if (sgroup.getFieldType() == 2) {
			fieldtype = "N ";
		}
		else if (sgroup.getFieldType() == 3) {
			fieldtype = "T ";
		}
		String units = sgroup.getUnits();
		if (units == null) {
			units = "";
		}
		if (fieldtype.length() + units.length() > 0) {
			appendV3field("FIELDINFO", fieldtype + units, buf);
		}
		
		appendV3field("FIELDDISP", getSDDData(sgroup), buf);
		
		if (sgroup.getContextId() != -1) {
			appendV3field("MRV_FIELDDISP", sgroup.getContextId(), buf);
		}
		if (sgroup.getQueryCode() != null) {
			appendV3field("QUERYTYPE", sgroup.getQueryCode(), buf);
		}
		if (sgroup.getQueryOp() != null) {
			appendV3field("QUERYOP", sgroup.getQueryOp(), buf);
		}
		
		for (int i = 0; i < sgroup.getDataLineCount(); ++i) {
			appendV3field("FIELDDATA", sgroup.getDataLine(i), buf);
		}
	}
	
	private String getSDDData(DataSgroup sgroup) {
		// getSDDData swaps this.stringBuffer for a local buffer so that appendRight and
		// appendChars write there, and the finally block restores it. The number form depends on
		// the current mapp6; the V2 path has cleared mapp6 before the Sgroup lines.
		StringBuffer buf = new StringBuffer(80);
		StringBuffer oldBuffer = this.stringBuffer;
		this.stringBuffer = buf;
		
		try {
			appendRight(xyzScale * sgroup.getX());
			appendRight(xyzScale * sgroup.getY());
			appendChars(4, ' '); // blanks
			buf.append(sgroup.isDataDetached() ? 'D' : 'A');
			buf.append(sgroup.isAbsolutePlacement() ? 'A' : 'R');
			buf.append(sgroup.isUnitDisplayed() ? 'U' : ' ');
			appendChars(3, ' '); // blanks
			if (sgroup.getDisplayedChars() == 0) {
				buf.append("ALL");
			}
			else {
				appendRight(sgroup.getDisplayedChars(), 3);
			}
			appendRight(sgroup.getDisplayedLines(), 3);
			appendChars(4, ' '); // blanks
			buf.append(sgroup.getTag());
			buf.append("  ");
			appendRight(sgroup.getPos(), 1);
		}
		finally {
			this.stringBuffer = oldBuffer;
		}
		
		return buf.toString();
	}
	
	/** Appends a MDLV3000 Collection block listing the stereo groups
	    of the atoms.
	    @param mol
	    @param atoms Number of atoms
	    @param tmpbuf a StringBuffer to save memory allocation. */
	private void appendV3Collection(Molecule mol, int atoms,
		StringBuffer tmpbuf) {
			int absCount = 0;
			int orCount = 0;
			int andCount = 0;
			int maxGroup = 0;
			
			// First pass: counts the ABS, OR and AND atoms (stereo group types 1, 2 and 3) and
			// finds the highest group number.
			for (int atIdx = 0; atIdx < atoms; ++atIdx) {
				MolAtom atom = mol.getAtom(atIdx);
				
				int stereoGroupType = atom.getStereoGroupType();
				
				if (stereoGroupType != 0) {
					if (stereoGroupType == 1) {
						++absCount;
					}
					else if (stereoGroupType == 2) {
						++orCount;
					}
					else if (stereoGroupType == 3) {
						++andCount;
					}
					
					int stereoGroup = atom.getStereoGroupNumber();
					
					if (stereoGroup > maxGroup) {
						maxGroup = stereoGroup;
					}
				}
			}
			
			if (absCount != 0 || orCount != 0 || andCount != 0) {
				StringBuffer buf = this.stringBuffer;
				
				buf.append("M  V30 BEGIN COLLECTION\n");
				
				int[] abs = new int[absCount];
				// or and and hold the atom count per group number, sized maxGroup + 1, while abs
				// holds the 1-based indexes of the ABS atoms.
				int[] or = new int[maxGroup + 1];
				int[] and = new int[maxGroup + 1];
				
				int j = 0;
				
				for (int atIdx = 0; atIdx < atoms; ++atIdx) {
					MolAtom atom = mol.getAtom(atIdx);
					
					int x = atom.getStereoGroupType();
					
					if (x == 1) {
						abs[j++] = atIdx + 1;
					}
					else if (x == 2) {
						or[atom.getStereoGroupNumber()]++;
					}
					else if (x == 3) {
						and[atom.getStereoGroupNumber()]++;
					}
				}
				
				if (absCount > 0) {
					lineStartIndex = buf.length();
					buf.append("M  V30 MDLV30/STEABS");
					appendV3list("ATOMS", abs, tmpbuf);
					buf.append('\n');
				}
				
				if (orCount > 0) {
					appendV3StereoGroups(2, or, mol, tmpbuf);
				}
				
				if (andCount > 0) {
					appendV3StereoGroups(3, and, mol, tmpbuf);
				}
				
				buf.append("M  V30 END COLLECTION\n");
			}
	}
	
	/// Appends a MDLV3000 stereo group definition block.
	private void appendV3StereoGroups(int musthave, int[] groupCounts,
		Molecule mol, StringBuffer buf) {
			StringBuffer mainbuf = this.stringBuffer;
			
			// For each group number with atoms, a second scan collects their 1-based indexes. Type
			// 2 is tagged STEREL and type 3 STERAC, followed by the group number; for example, OR
			// group 1 with atoms 3 and 5 gives "MDLV30/STEREL1 ATOMS=(2 3 5)".
			for (int i = 0; i < groupCounts.length; ++i) {
				if (groupCounts[i] != 0) {
					int[] atoms = new int[groupCounts[i]];
					
					int k = 0;
					
					for (int j = 0; j < mol.getAtomCount(); ++j) {
						MolAtom atom = mol.getAtom(j);
						
						if (atom.getStereoGroupType() == musthave &&
						atom.getStereoGroupNumber() == i) {
							atoms[k++] = j + 1;
						}
					}
					
					lineStartIndex = mainbuf.length();
					mainbuf.append("M  V30 MDLV30/STER");
					mainbuf.append(musthave == 2 ? "EL" : "AC");
					mainbuf.append(i);
					
					appendV3list("ATOMS", atoms, buf);
					
					mainbuf.append('\n');
				}
			}
	}
	
	
	/** Appends the R-group blocks of a molecule in V2 format.
	    @param rgmol molecule to write the RGroup ctab sections
	    @param format string specifying the output format
	    @param ac AttachmentConverter converting attachment points
	    @exception MolExportException if a member cannot be exported */
	private void appendRgroupBlockV2(RgMolecule rgmol,
		String format, AttachmentConverter ac)
		throws MolExportException {
			StringBuffer mainbuf = this.stringBuffer;
			
			// RGROUP, if any
			for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
				int rgid = rgmol.getRgroupId(i);
				
				// Only R-groups numbered 1 to 999 are written. Each one is a $RGP block with its
				// number, and every member is written as a full ctab between $CTAB and $END CTAB.
				if (rgid > 0 && rgid < 1000) {
					mainbuf.append("$RGP\n");
					appendRight(rgmol.getRgroupId(i), 3);
					mainbuf.append("\n");
					
					int nmember = rgmol.getRgroupMemberCount(i);
					
					for (int j = 0; j < nmember; ++j) {
						Molecule rgroup = rgmol.getRgroupMember(i, j);
						mainbuf.append("$CTAB\n");
						appendCtab(rgroup, format, ac);
						mainbuf.append("$END CTAB\n");
					}
					
					mainbuf.append("$END RGP\n");
				}
			}
	}
	
	
	/** Appends a representation of RGroup content for a molecule to the stringbuffer.
	    @param rgmol molecule to write the RGroup ctab sections
	    @param scale the scale of the coordinate system
	    @param compress passed to the member ctabs, selects which SGroups are written
	    @param ac AttachmentConverter converting attachment points */
	private void appendRgroupBlockV3(RgMolecule rgmol, double scale,
		boolean compress, AttachmentConverter ac) {
			StringBuffer mainbuf = this.stringBuffer;
			
			for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
				int rlogic = rgmol.getRlogic(i);
				int range = rlogic & RgMolecule.RG_ID_MASK;
				// The R-logic word packs the R-group number in its low bits and an optional
				// if-then number above RG_ID2_OFF, which is valid only when RG_ID2_FLAG is set. A
				// missing if-then number is written as 0.
				int ifthen = rlogic >> RgMolecule.RG_ID2_OFF & RgMolecule.RG_ID_MASK;
				if ((rlogic & RgMolecule.RG_ID2_FLAG) == 0) {
					ifthen = -1;
				}
				
				mainbuf.append("M  V30 BEGIN RGROUP " + range + "\n");
				mainbuf.append("M  V30 RLOGIC ");
				
				mainbuf.append(ifthen > 0 ? ifthen : 0);
				
				mainbuf.append((rlogic & RgMolecule.RG_RESTH) == 0 ? " 0 " : " 1 ");
				
				// an empty range is written as a quoted empty string
				String rlogicRangeStr = rgmol.getRlogicRange(i);
				mainbuf.append(rlogicRangeStr.equals("") ? "\"\"" : rlogicRangeStr);
				
				mainbuf.append('\n'); // to terminate the RLOGIC line
				
				for (int j = 0; j < rgmol.getRgroupMemberCount(i); ++j) {
					Molecule rgroup = rgmol.getRgroupMember(i, j);
					// Member ctabs use the given scale and pass compress on to isSgroupToWrite,
					// which decides whether their Sgroups are written.
					appendCtabV3(rgroup, rgroup.getAtomCount(),
						rgroup.getBondCount(),
						scale, compress, ac);
				}
				
				mainbuf.append("M  V30 END RGROUP\n");
			}
	}
	
	
	private void appendRlogicLines(Molecule mol) {
		StringBuffer mainbuf = this.stringBuffer;
		
		MoleculeGraph parent = mol.getParent();
		if (parent != null && parent instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule)parent;
			
			// LOG lines are written only for the root molecule of an R-group parent, and only when
			// both numbers fall within 1 to 999; a missing if-then number is allowed and is
			// written as 0.
			if (rgmol.getRoot() == mol) { // check if it is the root molecule
				// Handle RLOGIC.
				for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
					int rlogic = rgmol.getRlogic(i);
					
					int range = rlogic & RgMolecule.RG_ID_MASK;
					int ifthen = rlogic >> RgMolecule.RG_ID2_OFF & RgMolecule.RG_ID_MASK;
					
					if ((rlogic & RgMolecule.RG_ID2_FLAG) == 0) {
						ifthen = -1;
					}
					
					if (range > 0 && range < 1000 &&
					((ifthen > 0 && ifthen < 1000) || ifthen == -1)) {
						mainbuf.append("M  LOG  1");
						appendRight(range, 4);
						appendRight(ifthen > 0 ? ifthen : 0, 4);
						mainbuf.append((rlogic & RgMolecule.RG_RESTH) == 0 ?
							"   0   " : "   1   ");
						mainbuf.append(rgmol.getRlogicRange(i));
						mainbuf.append('\n');
					}
				}
			}
		}
	}
	
	private void appendRDForSDFProps(Molecule mol)
		throws MolExportException {
			StringBuffer mainbuf = this.stringBuffer;
			
			String format = getFormat();
			
			boolean rd = (format.equals("rdf") || format.equals("csrdf")) ?
			true : false;
			
			// Molecule properties
			MPropertyContainer props = mol.properties();
			
			for (int i = 0; i < props.size(); ++i) {
				String key = props.getKey(i);
				
				// $REGNO is skipped because convert has already written it in the record header.
				if (key.equals("$REGNO")) {
					continue;
				}
				
				MProp mprop = props.get(key);
				
				if (mprop == null) {
					continue;
				}
				if (!props.isValid(mprop)) {
					continue;
				}
				
				// In RDfile output, a molecule-valued property becomes a nested $MFMT or $RFMT
				// record written by the nested molecule's own toFormat. The nested record uses V3
				// when V3 was forced or is recommended for that molecule.
				if (mprop instanceof MMoleculeProp && rd) {
					Molecule nested = ((MMoleculeProp)mprop)
					.getMolecule();
					
					if (rd) {
						boolean cs = format.equals("csrdf");
						mainbuf.append("$DTYPE ");
						mainbuf.append(key);
						mainbuf.append("\n$DATUM ");
						String formatarg;
						
						if (nested.isReaction()) {
							mainbuf.append("$RFMT\n");
							formatarg = cs ? "csrxn" : "rxn";
						}
						else {
							mainbuf.append("$MFMT\n");
							formatarg = cs ? "csmol" : "mol";
						}
						
						if ((versionSet && version3)
						|| isV3recommended(nested)) {
							formatarg += ":V3";
						}
						
						mainbuf.append(nested.toFormat(
							formatarg));
					}
				}
				else // other than MMoleculeProp
				{
					// especially, no energy and SELF property should be written out
					if (isEnergyProp(key, mprop) ||
					mol.isSelfReference(mprop)) {
						continue;
					}
					
					String value = "";
					
					if (mprop instanceof MStringProp) {
						value = ((MStringProp)mprop).stringValue();
					}
					else {
						// Non-string properties are converted to text and escaped, then given a
						// type prefix: an array of size 3 gives "MProp:array:3:<type>: <text>",
						// and a scalar gives "MProp:scalar:<type>:<text>".
						String s = mprop.convertToString(
							format.startsWith("cs") ?
							"csmol" : "mol", 0);
						s = EncodingUtil.escape(s, 1);
						
						int array = mprop.getPropArraySize();
						
						if (array >= 0) {
							value = "MProp:array:" + String.valueOf(array) + ":" +
							mprop.getPropType() + ": " +
							s;
						}
						else {
							value = "MProp:scalar:" +
							mprop.getPropType() + ":" +
							s;
						}
					}
					
					if (value.length() > 0) {
						// In SDF, each field is written as ">  <key>", the value and a blank line.
						// In RDF, it is "$DTYPE key" followed by the $DATUM lines. Empty values
						// are skipped in both.
						mainbuf.append(rd ? "$DTYPE " : ">  <");
						mainbuf.append(key);
						
						if (rd) {
							appendDATUMWithUndocPlusCont(
								mainbuf, value);
						}
						else {
							mainbuf.append(">\n");
							mainbuf.append(value);
							mainbuf.append('\n');
						}
						if (!rd) {
							mainbuf.append('\n');
						}
					}
				}
			}
			
			if (!rd) {
				// SDF records end with $$$$; RDF records have no terminator here.
				mainbuf.append("$$$$\n");
			}
	}
	
	private static boolean isEnergyProp(String key, MProp mprop) {
		// Only a string property named ENERGY or Energy whose text parses as a number counts as
		// energy; any other value is written as an ordinary field.
		if ((key.equals("ENERGY") || key.equals("Energy")) &&
		(mprop instanceof MStringProp)) {
			String s = ((MStringProp)mprop).stringValue();
			try {
				Double.valueOf(s);
				
				return true;
			}
			catch (NumberFormatException nfe) {}
		}
		
		return false;
	}
	
	private void appendDATUMWithUndocPlusCont(StringBuffer buf, String s) {
		// The first line may hold 74 characters. A longer first line is cut at 73 and ends with
		// "+". Each later line, including the rest of a cut first line, is split into 80-character
		// pieces ending in "+". A single 200-character line therefore gives 73, then 80, then 47
		// characters.
		buf.append("\n$DATUM ");
		
		int end = s.indexOf('\n');
		int start = 0;
		
		if (end < 0) {
			end = s.length();
		}
		
		if (end > 74) { // too long first line
			buf.append(s.substring(start, 73));
			buf.append("+\n");
			start = 73;
		}
		else {
			buf.append(s.substring(start, end));
			buf.append('\n');
			start = end + 1;
			end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
		}
		
		while (start < s.length() && start <= end) {
			while (end - start > 80) { // too long line, break it to pieces
				buf.append(s.substring(start, start + 80));
				buf.append("+\n");
				start += 80;
			}
			buf.append(s.substring(start, end));
			buf.append('\n');
			start = end + 1;
			end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
		}
	}
	
	/** Appends a comment object.
	    @param comment Comment line to append.
	    The procedure assumes that a call with this parameter cannot be null. */
	private void appendComment(String comment) {
		StringBuffer mainbuf = this.stringBuffer;
		
		// Carriage returns and line feeds become spaces, so a comment always fills exactly one
		// line of the header.
		for (int i = 0; i < comment.length(); ++i) {
			char ch = comment.charAt(i);
			
			if (ch == '\r' || ch == '\n') {
				ch = ' ';
			}
			mainbuf.append(ch);
		}
		mainbuf.append('\n');
	}
	
	
	// appends an RxnMolecule as a V2 RXN file
	private void appendRxnV2(RxnMolecule rxnmol, String format,
		AttachmentConverter ac)
		throws MolExportException {
			StringBuffer mainbuf = this.stringBuffer;
			
			// The V2 RXN header is: $RXN, a blank line, the program line with a date carrying a
			// four-character year field, and the comment. The counts follow, with the agent count
			// only when there are agents.
			mainbuf.append("$RXN\n\n  Marvin       ");
			
			appendDate(10000, 4);
			
			mainbuf.append('\n');
			
			appendComment(rxnmol.getComment());
			
			int rcts = rxnmol.getReactantCount();
			int pcts = rxnmol.getProductCount();
			int acts = rxnmol.getAgentCount();
			
			appendRight(rcts, 3);
			appendRight(pcts, 3);
			if (acts > 0) {
				appendRight(acts, 3);
			}
			
			mainbuf.append("\n");
			
			int min = rcts + pcts;
			int max = min + acts;
			
			// Components are written as $MOL blocks, each with its own header and ctab, in the
			// order reactants, products, agents.
			for (int i = 0; i < max; ++i) {
				mainbuf.append("$MOL\n");
				
				Molecule graph2 = (i < rcts) ?
					rxnmol.getReactant(i) :
					((i < min) ?
					rxnmol.getProduct(i - rcts) :
					rxnmol.getAgent(i - min));
				
				appendHeader(graph2);
				appendCtab(graph2, format, ac);
			}
			
			appendRlogicLines(rxnmol);
	}
	
	
	// appends an RxnMolecule as a V3 RXN file
	private void appendRxnV3(RxnMolecule rxnmol, double xyzScale,
		RgMolecule rgmol,
		AttachmentConverter ac) {
			StringBuffer mainbuf = this.stringBuffer;
			
			// A V3 RXN writes its components as bare V3 ctabs with no header and no M END of their
			// own. A single M END closes the whole reaction, after any R-group blocks.
			mainbuf.append("$RXN V3000\n\n  Marvin       ");
			
			appendDate(10000, 4);
			
			mainbuf.append('\n');
			
			appendComment(rxnmol.getComment());
			
			int rcts = rxnmol.getReactantCount();
			int pcts = rxnmol.getProductCount();
			int acts = rxnmol.getAgentCount();
			
			mainbuf.append("M  V30 COUNTS ");
			mainbuf.append(rcts);
			mainbuf.append(' ');
			mainbuf.append(pcts);
			if (acts > 0) {
				mainbuf.append(' ');
				mainbuf.append(acts);
			}
			mainbuf.append("\nM  V30 BEGIN REACTANT\n");
			
			for (int i = 0; i < rcts; ++i) {
				Molecule rct = rxnmol.getReactant(i);
				appendCtabV3(rct, rct.getAtomCount(),
					rct.getBondCount(), xyzScale, false, ac);
			}
			
			mainbuf.append("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n");
			for (int i = 0; i < pcts; ++i) {
				Molecule pct = rxnmol.getProduct(i);
				appendCtabV3(pct, pct.getAtomCount(),
					pct.getBondCount(), xyzScale, false, ac);
			}
			
			mainbuf.append("M  V30 END PRODUCT\n");
			
			if (acts > 0) {
				mainbuf.append("M  V30 BEGIN AGENT\n");
				for (int i = 0; i < acts; ++i) {
					Molecule agt = rxnmol.getAgent(i);
					appendCtabV3(agt, agt.getAtomCount(),
						agt.getBondCount(), xyzScale, false, ac);
				}
				
				mainbuf.append("M  V30 END AGENT\n");
			}
			
			// R-Group Fragment
			if (rgmol != null) {
				appendRgroupBlockV3(rgmol, xyzScale, false, ac);
			}
			
			// The M END line follows the components and any R-group blocks.
			appendMEnd(rgmol != null ? rgmol : rxnmol);
	}
	
	
	// appends an RgMolecule as an RGfile
	private void appendRgf(RgMolecule rgraf, String format,
		AttachmentConverter ac)
		throws MolExportException {
			StringBuffer mainbuf = this.stringBuffer;
			
			// The RGfile wraps the header in $HDR and the root ctab (a V2 reaction when the root
			// is one) in $CTAB, followed by the R-group blocks. sdf and cssdf are passed on as mol
			// and csmol for the nested ctabs.
			mainbuf.append("$MDL  REV  1 ");
			appendDate(100, 2);
			mainbuf.append("\n$MOL\n$HDR\n");
			appendHeader(rgraf);
			mainbuf.append("$END HDR\n$CTAB\n");
			
			String formatarg;
			
			if (format.equals("sdf")) {
				formatarg = "mol";
			}
			else if (format.equals("cssdf")) {
				formatarg = "csmol";
			}
			else {
				formatarg = format;
			}
			
			Molecule root = rgraf.getRoot();
			if (root instanceof RxnMolecule) {
				appendRxnV2((RxnMolecule)root, formatarg, ac);
			}
			else {
				appendCtab(root, formatarg, ac);
			}
			
			mainbuf.append("$END CTAB\n");
			
			appendRgroupBlockV2(rgraf, formatarg, ac);
			
			mainbuf.append("$END MOL\n");
	}
	
	
	/** Appends a MEND line to the stringbuffer for a molecule parameter. */
	protected void appendMEnd(Molecule mol) {
		// Writes the fixed end-of-ctab line. It is called after each ctab from appendCtab and once
		// after a V3 reaction.
		this.stringBuffer.append("M  END\n");
	}
	
	/// gets the symbol of a MolAtom
	private static String symbolOf(MolAtom atom) {
		// A special generic pseudo atom is written as C. Other pseudo atoms use their alias when
		// it is at most three characters, and A otherwise. Atomic number 129 gives L. An isotope
		// with a special symbol uses that symbol.
		String aliasstr = atom.getAliasstr();
		
		boolean beilstein = atom.getAtno() == MolAtom.PSEUDO;
		
		boolean specB = beilstein && MolfileUtil.isSpecBeilsteinGeneric(aliasstr);
		
		if (specB) {
			return "C";
		}
		else if (beilstein) {
			return (aliasstr.length() > 3) ? "A" : aliasstr;
		}
		
		int atom2 = atom.getMassno();
		int atom3 = atom.getAtno();
		
		if (atom3 == 129) {
			return "L";
		}
		
		if (atom2 != 0 && atom.isSpecIsotopeSymbolUsed()) {
			return MolAtom.symbolOf(atom3, atom2);
		}
		
		return MolAtom.symbolOf(atom3);
	}
	
	/** Appends an int value right-aligned to the given width.
	    In compressed mode the value is written with width base-64 digits
	    (0-9, A-Z, a-z, +, -), least significant digit first; the more
	    significant digits that do not fit are omitted.
	    @param v The number.
	    @param width The total number of chars.  */
	private void appendRight(int v, int width) {
		// In compact mode exactly width digits are written, least significant first, and higher
		// bits are dropped: 70 with width 2 gives "61" (70&63 = 6, 70>>6 = 1).
		if (mapp6) {
            StringBuffer res = this.stringBuffer;
            char[] pool = CHARS64;
            
            for(int i=0; i<width; i++){
                res.append(pool[v&63]);
                v >>= 6;
            }
		}
		else {
			appendRight(v, width, ' ');
		}
	}
	
	/** Appends a coordinate value.
	    In compressed mode it is written with four base-64 digits,
	    otherwise as a 10 character wide decimal with four fraction digits.
	    @param v The number. */
	private void appendRight(double v) {
		if (mapp6) {
			// four decimal digits, rounded and shifted to a positive value
			int w = (int)(v * 10000.0 + 8388608.5);
			
			// 2^23 is added so the value fits 24 unsigned bits. v = 0 gives w = 8388608, written
			// "000W". Coordinates within about ±838.86 fit in the four digits.
			StringBuffer res = this.stringBuffer;
			char[] pool = CHARS64;
			
			res.append(pool[w & 63]);
			res.append(pool[(w >> 6) & 63]);
			res.append(pool[(w >> 12) & 63]);
			res.append(pool[(w >> 18) & 63]);
		}
		else {
			// The decimal form uses tmpsbuf, which format4digitPosV2 appends to: the sign prefix
			// and the digits share it, and the last 10 characters are kept. -1.5 gives "
			// -1.5000", cut to "   -1.5000".
			StringBuffer tmpbuf2 = this.tmpsbuf;
			tmpbuf2.setLength(0);
			tmpbuf2.append(((v < 0.0) ? "    -" : "     "));
			String str = format4digitPosV2(Math.abs(v));
			int vLen = str.length();
			str = str.substring(vLen - 10, vLen);
			this.stringBuffer.append(str);
		}
	}
	
	private void appendCoordV3(double v) {
		if (useMaxPrecision) {
			stringBuffer.append(v);
		}
		else {
			// tmpsbuf must be cleared before the sign goes in, because format4digitPosV3 appends
			// its digits to the same buffer and returns sign plus digits: -1.25 gives "-1.25".
			tmpsbuf.setLength(0);
			
			if (v < 0.0) {
				tmpsbuf.append('-');
			}
			
			stringBuffer.append(format4digitPosV3(Math.abs(v)));
		}
	}
	
	private void appendCoordV3(StringBuffer b, double v) {
		if (useMaxPrecision) {
			b.append(v);
		}
		else {
			// Same as the method above, except that the text goes into b, which is how coordinate
			// lists are built.
			tmpsbuf.setLength(0);
			if (v < 0.0) {
				tmpsbuf.append('-');
			}
			b.append(format4digitPosV3(Math.abs(v)));
		}
	}
	
	/**
	* @param v The number.
	* This method returns the string representing a number scaled in the appropriate
	* format for V2.
	*/
	private String format4digitPosV2(double v) {
		// at least 4 digit precision is demanded
		StringBuffer buf3 = this.tmpsbuf;
		
		// Appends to tmpsbuf without clearing it, so callers prepare the buffer first. The
		// fraction is rounded to four digits and padded: 3.05 gives "3.0500". A fraction that
		// rounds to 10000 carries into the integer part, so 1.99996 gives "2.0000".
		int p1 = (int)v;
		int p2 = (int)(10000.0 * (v - p1) + 0.5);
		
		if (p2 == 10000) {
			buf3.append(p1 + 1);
			buf3.append(".0000");
		}
		else {
			String p2str = "0000" + p2;
			int u = p2str.length();
			buf3.append(p1);
			buf3.append('.');
			buf3.append(p2str.substring(u - 4, u));
		}
		
		return buf3.toString();
	}
	
	/**
	* @param v The number.
	* This method returns the string representing a number scaled in the appropriate
	* format for V3.
	*/
	private String format4digitPosV3(double v) {
		// at least 4 digit precision is demanded
		StringBuffer buf3 = this.tmpsbuf;
		
		// Same rounding as the V2 form, but trailing zeros and a bare point are dropped: 1.5 gives
		// "1.5", 2.0 gives "2", and 0.99996 gives "1".
		int p1 = (int)v;
		int p2 = (int)(10000.0 * (v - p1) + 0.5);
		
		if (p2 == 10000) {
			buf3.append(p1 + 1);
		}
		else if (p2 == 0) {
			buf3.append(p1);
		}
		else {
			String p2str = "0000" + p2;
			int u = p2str.length();
			buf3.append(p1);
			buf3.append('.');
			for (int i = u - 1; i >= u - 4; --i) {
				if (p2str.charAt(i) != '0') {
					buf3.append(p2str.substring(u - 4, i + 1));
					break;
				}
			}
		}
		
		return buf3.toString();
	}
	
	/// Gets the MDL value for a given MolAtom radical value.
	static private int convertRadical(int radical) {
		// Maps the internal radical value to the file code. Values 2 and 6 share code 1, and any
		// unlisted value gives 0.
		switch (radical) {
		case 1:
			return 2;
			
		case 2:
		case 6:
			return 1;
			
		case 10:
			return 3;
			
		default:
			return 0;
		}
	}
	
	/// Writes a MDLV3000 field definition to a StringBuffer.
	private void appendV3field(String key, int value, StringBuffer buf) {
		appendV3field(key, String.valueOf(value), buf);
	}
	
	/// Writes a MDLV3000 field definition to a StringBuffer.
	private void appendV3field(String key, String valueStr, StringBuffer buf) {
		StringBuffer mainbuf = this.stringBuffer;
		
		// Values containing a quote or a space are quoted. The column is measured before scratch
		// buffer buf is rebuilt, so lineStartIndex must point at the start of the current line.
		if (valueStr.indexOf('"') > -1 || valueStr.indexOf(' ') > -1) {
			valueStr = quotify(valueStr);
		}
		
		int atomStartIndex = mainbuf.length() - lineStartIndex;
		
		buf.setLength(0);
		buf.append(' ');
		buf.append(key);
		buf.append('=');
		buf.append(valueStr);
		
		appendV3String(atomStartIndex, buf);
	}
	
	/// Map " chars in a string to "" and quote the string.
	private String quotify(String s) {
		// Doubles every embedded quote and wraps the result in quotes: a"b becomes "a""b". The
		// search restarts two places on, past the inserted pair.
		StringBuffer buf = new StringBuffer(s);
		
		int k = indexOf(buf, '"', 0);
		
		while (k != -1) {
			buf.insert(k, '"');
			k = indexOf(buf, '"', k + 2);
		}
		
		buf.insert(0, '"');
		buf.append('"');
		
		return buf.toString();
	}
	
	// Obtains the index of a char in a string buffer, from a given index
	private int indexOf(StringBuffer buf, char c, int from) {
		for (int i = from; i < buf.length(); ++i) {
			if (buf.charAt(i) == c) {
				return i;
			}
		}
		
		return -1;
	}
	
	private void appendV3list(String name, int[] items, StringBuffer buf) {
		StringBuffer mainbuf = this.stringBuffer;
		
		// Writes " NAME=(n" and then each " item", with ")" after the last item; an empty list
		// gives " NAME=(0)". Each piece is wrapped on its own, so [3, 5] gives " ATOMS=(2 3 5)",
		// possibly across lines.
		int itemIndex = mainbuf.length() - lineStartIndex;
		
		appendV3listHead(name, buf);
		
		buf.append(items.length);
		if (items.length == 0) {
			buf.append(')');
		}
		
		appendV3String(itemIndex, buf);
		
		for (int i = 0; i < items.length; ++i) {
			itemIndex = mainbuf.length() - lineStartIndex;
			
			buf.setLength(0);
			buf.append(' ');
			buf.append(items[i]);
			
			if (i == items.length - 1) {
				buf.append(')');
			}
			
			appendV3String(itemIndex, buf);
		}
	}
	
	
	private void appendV3list(String name, double[] items, StringBuffer buf) {
		StringBuffer mainbuf = this.stringBuffer;
		
		// Same as the int form, but each value is written as a V3 coordinate, honouring
		// useMaxPrecision.
		int itemIndex = mainbuf.length() - lineStartIndex;
		
		appendV3listHead(name, buf);
		
		buf.append(items.length);
		if (items.length == 0) {
			buf.append(')');
		}
		
		appendV3String(itemIndex, buf);
		
		for (int i = 0; i < items.length; ++i) {
			itemIndex = mainbuf.length() - lineStartIndex;
			
			buf.setLength(0);
			buf.append(' ');
			
			appendCoordV3(buf, items[i]);
			
			if (i == items.length - 1) {
				buf.append(')');
			}
			
			appendV3String(itemIndex, buf);
		}
	}
	
	
	private void appendV3listHead(String name, StringBuffer buf) {
		// Resets the scratch buffer, so the caller appends the item count right after this call.
		buf.setLength(0);
		buf.append(' ');
		buf.append(name);
		buf.append("=(");
	}
	
	private void appendV3String(int itemIndex, StringBuffer buf) {
		StringBuffer mainbuf = this.stringBuffer;
		
		// Wraps before an item that would reach past column 77: the line ends with " -" and a new
		// "M  V30" line starts. For example, a 14-character field at column 70 wraps, while a
		// 6-character one stays on the line.
		if (itemIndex + buf.length() > 77) {
			mainbuf.append(" -\n");
			lineStartIndex = mainbuf.length();
			mainbuf.append("M  V30");
		}
		
		// A field longer than 73 characters is written 73 characters at a time, each chunk
		// followed by "-". The remainder is shifted down by 72 with its first character replaced
		// by a space, so a 100-character field leaves " " plus 27 characters for the next line.
		while (buf.length() > 73) {
			char[] cbuf = new char[73];
			buf.getChars(0, 73, cbuf, 0);
			mainbuf.append(cbuf);
			mainbuf.append("-\n");
			lineStartIndex = mainbuf.length();
			mainbuf.append("M  V30");
			
			int u = buf.length() - 72;
			
			for (int i = 0; i < u; ++i) {
				buf.setCharAt(i, buf.charAt(i + 72));
			}
			
			buf.setCharAt(0, ' ');
			buf.setLength(u);
		}
		
		mainbuf.append(buf.toString());
	}
	
	
	static private boolean hasSMARTSOnlyProps(MolAtom ma) {
		// An atom is SMARTS-only when it has SMARTS properties other than those named by "vrbsu",
		// a query string, or a valence above 14; such atoms get MRV SMA lines in V2.
		if (ma.hasSMARTSPropsExcluding("vrbsu")) {
			return true;
		}
		
		if (ma.getQuerystr() != null) {
			return true;
		}
		
		if (ma.getValenceProp() > 14) {
			return true;
		}
		
		return false;
	}
	
	static private String convert2MDL(String s) {
		// Superatom labels and aliases pass through this SimpleTeX round trip before they are
		// written.
		return SimpleTeX.convertTeX2Short(
            SimpleTeX.convertShort2TeX(s, 0),
            1);
	}
	
	static private final char[] CHARS64 = new char[64];
	static {
		// Digit values 0–9 map to '0'–'9', 10–35 to 'A'–'Z', 36–61 to 'a'–'z', 62 to '+' and 63 to
		// '-'.
		for (int i = 0; i < 64; ++i) {
			int ord;
			
			if (i == 62) {
				ord = '+';
			}
			else if (i == 63) {
				ord = '-';
			}
			else if (i >= 36) {
				ord = 'a' + (i - 36);
			}
			else if (i >= 10) {
				ord = 'A' + (i - 10);
			}
			else {
				ord = '0' + i;
			}
			
			CHARS64[i] = (char)ord;
		}
		
		// Only indexes 1 to 3 of the subtype table are read, since subtype 0 is never written.
		SGROUP_SUBTYPES[1] = "ALT";
		SGROUP_SUBTYPES[2] = "RAN";
		SGROUP_SUBTYPES[3] = "BLO";
		
		SGROUP_CONNECTIVITIES[1] = "HH";
		SGROUP_CONNECTIVITIES[2] = "HT";
		SGROUP_CONNECTIVITIES[0] = "EU";
	}
	
	protected void convertMultiCenterSgroupsToData(Molecule mol) {
		int sgroups = mol.getSgroupCount();
		// After each conversion the index is stepped back, so slot sg is examined again on the
		// assumption that the conversion removed the Sgroup that was there.
		for (int sg = 0; sg < mol.getSgroupCount(); sg++) {
			Sgroup sgroup = mol.getSgroup(sg);
			if (sgroup instanceof MulticenterSgroup) {
				addDataFromMulticenter(mol, (MulticenterSgroup)sgroup);
				sg--;
			}
		}
	}
	
	protected void convertPageSettingsToData(Molecule mol) {
		// Nothing is added without a document or without atoms. When page settings are enabled,
		// nine MRV_PAGE_* data Sgroups are attached to atom 0.
		if (mol.getDocument() == null) {
			return;
		}
		if (mol.getAtomCount() == 0) {
			return;
		}
		PageSettings ps = mol.getDocument().getPageSettings();
		if (ps.isEnabled()) {
			addData(mol, mol.getAtom(0), "MRV_PAGE_WIDTH", Double.toString(ps.getWidth()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_HEIGHT", Double.toString(ps.getHeight()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_COLUMN_COUNT", Integer.toString(ps.getColumnCount()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_ROW_COUNT", Integer.toString(ps.getRowCount()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_SELECTED", Integer.toString(ps.getSelectedPage()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_LEFT_MARGIN", Double.toString(ps.getLeftMargin()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_RIGHT_MARGIN", Double.toString(ps.getRightMargin()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_TOP_MARGIN", Double.toString(ps.getTopMargin()));
			addData(mol, mol.getAtom(0), "MRV_PAGE_BOTTOM_MARGIN", Double.toString(ps.getBottomMargin()));
		}
	}
	
	protected void convertCoordinateBondsToData(Molecule mol) {
		if (mol.getBondCount() == 0) {
			return;
		}
		// Each coordinate bond is recorded as a data Sgroup holding its 1-based index in its
		// parent graph and is then turned into an ANY bond. In V2 that bond is written with type
		// 8.
		for (int b1Idx = 0; b1Idx < mol.getBondCount(); b1Idx++) {
			MolBond b1 = mol.getBond(b1Idx);
			if (b1.getType() == MolBond.COORDINATE) {
				MoleculeGraph graph = b1.getParent();
				addData(mol, b1, "MRV_COORDINATE_BOND_TYPE", "" + (graph.indexOf(b1) + 1));
				b1.setType(MolBond.ANY);
			}
		}
	}
	
	private void convertChargeLocationToData(Molecule mol) {
		// Sgroups whose charge location is 2 get a child data Sgroup holding their total charge.
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			if (sg.getChargeLocation() == 2) {
				addData(mol, sg, "MRV_CHARGE_ON_GROUP");
			}
		}
	}
	
	private void addData(Molecule mol, Sgroup sg, String fieldName) {
		// Creates a detached, relatively placed data Sgroup at the origin holding the parent's
		// total charge, makes it a child of sg, and adds it to mol.
		DataSgroup dsg = new DataSgroup(mol);
		dsg.setFieldName(fieldName);
		dsg.setData("" + sg.getTotalCharge());
		dsg.setDataDetached(true);
		dsg.setAbsolutePlacement(false);
		dsg.setX(0);
		dsg.setY(0);
		sg.addChildSgroup(dsg);
		mol.addSgroup(dsg, true);
	}
	
	private void addData(Molecule mol, MolBond mb, String fieldName, String data) {
		// The bond's data Sgroup is attached to both of its atoms, which is how it refers to the
		// bond.
		DataSgroup dsg = new DataSgroup(mol);
		dsg.setFieldName(fieldName);
		dsg.setData(data);
		dsg.setDataDetached(true);
		dsg.setAbsolutePlacement(false);
		dsg.setX(0);
		dsg.setY(0);
		mol.setSgroupParent(mb.getAtom1(), dsg, true);
		mol.setSgroupParent(mb.getAtom2(), dsg, true);
	}
	
	private void addDataFromMulticenter(Molecule mol, MulticenterSgroup msg) {
		// The data Sgroup stores the central atom's 1-based index and covers all member atoms. The
		// central atom is then cleared and the multicenter Sgroup ungrouped.
		Molecule parentMol = msg.getParentMolecule();
		DataSgroup dsg = new DataSgroup(parentMol);
		dsg.setFieldName("MRV_MULTICENTER_ATOM_INDEX");
		dsg.setData(Integer.toString(parentMol.indexOf(msg.getCentralAtom()) + 1));
		dsg.setDataDetached(true);
		dsg.setAbsolutePlacement(false);
		dsg.setX(0);
		dsg.setY(0);
		for (int a1Idx = 0; a1Idx < msg.getAtomCount(); a1Idx++) {
			parentMol.setSgroupParent(msg.getAtom(a1Idx), dsg, true);
		}
		MolAtom centralAtom = msg.getCentralAtom();
		MolBond[] toReconnect = new MolBond[centralAtom.getBondCount()];
		for (int i = centralAtom.getBondCount() - 1; i >= 0; i--) {
			toReconnect[i] = centralAtom.getBond(i);
		}
		msg.setCentralAtom(null);
		parentMol.ungroupSgroup(msg);
	}
	
	private ArrayList<Integer> getSpecialTypeSgroups(Molecule mol) {
		// Collects the 0-based indexes of Sgroups whose first stored bracket is round; the V2
		// writer prints them on the SBT line.
		ArrayList<Integer> sgroups = new ArrayList<Integer>();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sgroup = mol.getSgroup(i);
			if (sgroup.getBracketCount() != 0) {
				if (sgroup.getBrackets().get(0).
					getType() == MBracket.T_ROUND) {
						sgroups.add(Integer.valueOf(i));
				}
			}
		}
		return sgroups;
	}
}
