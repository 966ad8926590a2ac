package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Interface to implement molecule writers (molecule to string converters).
 */
public abstract class MolExportModule {

    private String format;
    private String options;
    private int optionSign = 0;


    /**
     * The current string buffer for output.
     */
    protected StringBuffer stringBuffer = new StringBuffer();
    /**
     * Aromatize flag.
     */
    protected int aromatize = 0;
    /**
     * Hydrogenize flag.
     */
    protected int hydrogenize = 0;
    protected boolean addNumbering = false;

    private String encoding       = null;

    public final OptionDescriptor[] getOptionDescriptors(String protocol) {
       List<OptionDescriptor> list = new ArrayList<OptionDescriptor>();
       // A null filter returns descriptors for all supported options of the protocol.
       getOptionDescriptors(protocol, null, list);
       OptionDescriptor[] result = new OptionDescriptor[list.size()];
       list.toArray(result);
       return result;
     }

     /**
      *
      * @param protocol format (protocol) specification
      * @param options optional (specific) options string
      * @param list option list extension
      */
     protected void getOptionDescriptors(
          String protocol, String options, List<OptionDescriptor> list) {
          // Subclasses override this method to use their own bundle or to add entries. The base
          // version reads this class's bundle for the default locale.
          MolExportModule.getOptionDescriptors(
                        LocaleUtil.getResourceBundle(MolExportModule.class.getName(), null),
                        protocol, options, list);
     }

    /**
     * Opens an object with the default options.
     * @param protocol a formatting instruction. Separator characters
     * specified in the format spec indicates the end of protocol, and the
     * beginning of a parameter list. However, in some cases there could be a
     * need for otherwise separator characters in the protocol. For these cases,
     * there is a parameter list enclosed by parentheses. If this list starts
     * with a lower case character, then it overrides the disabled or enabled
     * status of the options of the given protocol. Special characters in this
     * list are an exclamation mark (!) indicating that the option has to be
     * enabled and a minus character (-) to be disabled. An option with neither
     * of them means that the status of that specific option does not change.
     * If the parameter list starts with an upper case character, then this
     * simply means that the list is the begining of the string in the place
     * where the second part the actual protocol would begin.
     * @return the document to be created, if any
     * @throws MolExportException   if an error occurs
     */
    public Object open(String protocol) throws MolExportException {
        return open(protocol, null);
    }

    /**
     * Opens an object with the default options.
     * @param protocol a formatting instruction. Separator characters
     * specified in the format spec indicates the end of protocol, and the
     * beginning of a parameter list. However, in some cases there could be a
     * need for otherwise separator characters in the protocol. For these cases,
     * there is a parameter list enclosed by parentheses. If this list starts
     * with a lower case character, then it overrides the disabled or enabled
     * status of the options of the given protocol. Special characters in this
     * list are an exclamation mark (!) indicating that the option has to be
     * enabled and a minus character (-) to be disabled. An option with neither
     * of them means that the status of that specific option does not change.
     * If the parameter list starts with an upper case character, then this
     * simply means that the list is the begining of the string in the place
     * where the second part the actual protocol would begin.
     * @param  container the context of the ensuing conversions 
     * @return the document to be created, if any
     * @throws MolExportException   if an error occurs
     */
    public Object open(String protocol, MPropertyContainer container) 
         throws MolExportException 
    {
        // Both flags are reset on every open, so settings never leak from an earlier protocol
        // string. addNumbering is not reset here, and optionSign is reset only when an options
        // part exists.
        aromatize = hydrogenize = 0;

        if (protocol != null) {
            // Only the first ':' splits the protocol. For "smiles:+a,-H" the format is "smiles"
            // and the options are "+a,-H". Any later ':' stays inside the options.
            int pos = protocol.indexOf(':');
            if (pos >= 0) {
                format = protocol.substring(0, pos);
                options = protocol.substring(pos + 1);
                pos = 0;
    
                optionSign = 0;
                // Each round skips at most one separator and then requires parseOption to consume
                // something. A trailing separator such as "a," throws "No more options". An empty
                // options part such as "smiles:" leaves the loop at once and sets nothing.
                for (; pos < options.length(); ) {
                    if (" ,\n\r\t".indexOf(
                            options.substring(pos, pos + 1)) >= 0) {
                        pos++;
                        if (pos >= options.length()) {
                            throw new IllegalArgumentException("No more options");
                        }
                    }
    
                    int newPos = parseOption(options, pos);
                    // parseOption returns its start position when nothing was recognized. Treating
                    // an unchanged position as failure is what stops this loop from spinning
                    // forever.
                    if (newPos == pos) {
                        throw new IllegalArgumentException("Unknown option(s) \"" +
                                                           options.substring(pos) +
                                                           "\"");
                    }
                    pos = newPos;
                }
            } else {
                format = protocol;
                options = null;
            }
        } else {
            format = null;
            options = null;
        }

        return null;
    }

    /**
     * Converts a molecule to a string or a byte array.
     * @param mol the molecule to convert.
     * @return the generated item
     * @throws MolExportException   if an error occurs
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Closes and flushes the document, and invokes the <code>close</code> method
     * of the associated Writer object.
     * @return the result object, if any
     * @throws MolExportException   if an error occurs
     */
    public Object close() throws MolExportException {
        return null;
    }


    /**
     * Returns the format (protocol) part of the string, that is
     * passed to the {@link #open open} method.
     * @return the format (protocol) part of the string
     */
    public final String getFormat() {
        return format;
    }

    /**
     * Returns the options part of the string, that is
     * passed to the {@link #open open} method.
     * @return the options part of the string
     */
    protected final String getOptions() {
        return options;
    }


    /**
     * Tells if this is a document exporter.
     * @return true if this is a document exporter
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Tells if preconvert needs to clean the molecule.
     * Default value is <code>true</code>.
     * If a descendant returns true, it has to clean
     * the molecule itself.
     * Descendants should reset the flag if they do not
     * export all sgroups (of a residue).
     * @return true if preconvert needs to clean the molecule.
     */
    public boolean isCleanable() { return true; }


    /**
     * Atomic numbers 7, 15 and 33 (N, P, As) count only with exactly two aromatic bonds and a
     * positive non-query implicit H count. These are the atoms whose implicit hydrogens cannot be
     * recovered from aromatic bonds alone. A third aromatic bond, or none, makes the result false.
     */
    public static boolean isImplicitHcountImportant (MolAtom atom) {
        boolean ret = false;
        int atno = atom.getAtno();
        if (atno == 7 || atno == 15 || atno == 33) {
            int cnt = 0;
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (atom.getBond(i).getType() == MolBond.AROMATIC) cnt++;
            }
            ret = (cnt == 2 && atom.getNonQueryImplicitHcount() > 0);
        }
        return ret;
    }

    /**
     * True as soon as any single atom qualifies. An empty graph gives false.
     */
    public boolean isImplicitHcountImportant (MoleculeGraph mol) {
        int c = mol.getAtomCount();
        for (int i = 0; i < c; i++) {
            if (isImplicitHcountImportant(mol.getAtom(i))) return true;
        }
        return false;
    }

    /**
     * Sets the encoding of the export. The method tries to parse
     * the given option string to extract encoding information.
     * All export modules should invoke this method with the option
     * part of the string, that is
     * passed to the {@link #open open} method.
     * The returned value is the extracted options or the input
     * options string if no encoding option was found.
     * If the encoding is neither found in the options nor was given
     * the deafultEncoding will be used.
     * @param options the options part of the string, that is
     * passed to the {@link #open open} method
     * @param defaultEncoding the default encoding
     * @return the extracted options
     */
    public String setEncoding(String options, String defaultEncoding) {
        String[] encoding = MFileFormatUtil.getEncodingFromOptions(options);
        if (encoding[0] == null && defaultEncoding != null) {
            // The default is used only when the options name no encoding. The options returned are
            // those with any encoding part removed.
            encoding[0] = Encoding.canonicalName(defaultEncoding);
        }
        this.encoding = encoding[0];
        return  encoding[1];
    }
    
    /**
     * Returns the encoding of the export or null
     * if no encoding is specified.
     * @return the encoding or null
     * @see #setEncoding(String, String)
     */ 
    public String getEncoding() {
        return this.encoding;        
    }

    /**
     * Examines the <code>option</code> at <code>startPos</code> position.
     * When implementing a module, this method should be overwritten
     * and handle the module specific options. If an option is encountered
     * that cannot be handled here, then the method of the superclass
     * should be called. Before returning, these methods should
     * pass the return value of the last opertion. This highest level
     * is to handle all the options, and if an option cannot be handled anywhere,
     * an exception should be thrown there.
     * @param option options
     * @param startPos the starting position of the remaining options
     *
     * @return the startPos at the beginning of the next option
     *
     * @exception IllegalArgumentException if an option cannot be handled.
     */
    protected int parseOption(String option, int startPos) throws IllegalArgumentException {
        int pos = startPos;

        // The '+' or '-' sign is sticky. It applies to every following option until a separator
        // resets optionSign to 0. With no sign, optionSign is 0, which counts as enabling.
        for ( ; pos < option.length(); ) {
            char ch = option.charAt(pos);

            if (ch == '+') {
                optionSign = 1;
                pos++;
                continue;
            } else if (ch == '-') {
                optionSign = -1;
                pos++;
                continue;
            }

            if (ch == 'a') {

                // The aromatize value encodes both direction and method. A positive value v later
                // calls aromatize(v - 1), and a negative value v calls dearomatize(-(v + 1)). For
                // example, plain "a" gives 3 and so aromatize(2), "-a" gives -1 and so
                // dearomatize(0), "a_loose" gives 4 and so aromatize(3), and "a_huckel" gives -2
                // and so dearomatize(1).
                aromatize = (optionSign >= 0) ? 1 : -1;

                if (aromatize != 0) {
                    if (option.length() <= pos + 1) {
                        aromatize = (aromatize > 0) ? 3 : -1;
                    } else {
                        // Names are matched by prefix, so a longer name must be tried before any
                        // name that begins with it. "a_daylight" comes before "a_day" and
                        // "a_huckel_ex" before "a_huckel". Swapping them would leave the tail
                        // "light" or "_ex" behind as an unknown option.
                        if (option.charAt(pos+1) == '_') {
                            int newPos;
                            // The named variants a_beldetia, a_cx, a_bas, a_loose, a_daylight,
                            // a_day, a_ambig and the a_huckel pair set a fixed value whatever the
                            // sign is. Only a_gen, plain "a" and "a" followed by a non-'_'
                            // character honour a '-' sign.
                            if ((newPos = nextOpt(option, pos, "a_beldetia")) > pos) {
                                aromatize = 2;
                            } else if ((newPos = nextOpt(option, pos, "a_cx")) > pos) {
                                aromatize = 2;
                            } else if ((newPos = nextOpt(option, pos, "a_bas")) > pos) {
                                aromatize = 2;
                            } else if ((newPos = nextOpt(option, pos, "a_gen")) > pos) {
                                aromatize = (aromatize > 0) ? 3 : -1;
                            } else if ((newPos = nextOpt(option, pos, "a_loose")) > pos) {
                                aromatize = 4;
                            } else if ((newPos = nextOpt(option, pos, "a_daylight")) > pos) {
                                aromatize = 3;
                            } else if ((newPos = nextOpt(option, pos, "a_day")) > pos) {
                                aromatize = 3;
                            } else if ((newPos = nextOpt(option, pos, "a_ambig")) > pos) {
                                aromatize = 6;
                            } else if ((newPos = nextOpt(option, pos, "a_huckel_ex")) > pos) {
                                aromatize = -3;
                            } else if ((newPos = nextOpt(option, pos, "a_huckel")) > pos) {
                                aromatize = -2;
                            } else {
                                throw new IllegalArgumentException("Unknown aromatization option \"" +
                                                                   option.substring(pos) + "\"");
                            }

                            // The position returned here is just past the matched name, so
                            // "a_cx,H" resumes at the comma.
                            return newPos;
                        } else {
                            aromatize = (aromatize > 0) ? 3 : -1;
                        }
                    }
                }

                pos++;
                return pos;

            } else if (ch == 'H') {
                hydrogenize = (optionSign >= 0) ? 1 : -1;
                pos++;
                return pos;
            } else if (optionSign == 1 && option.substring(pos).startsWith("numbering")) {
                addNumbering = true;
                return pos + "numbering".length();
            }

            // This separator set lacks '\r', which open() does skip. A '\r' reaching this point
            // ends parsing with no progress.
            if (" ,\n\t".indexOf(ch) >= 0) {
                optionSign = 0;
                pos++;
                continue;
            }

            // Any unrecognized character returns startPos unchanged. A subclass can then try its
            // own options, and open() treats that result as an error.
            return startPos;
        }

        return startPos;
    }

    /**
     * Tells if the candidate is the next option.
     *
     * @param  option     the option string
     * @param  startPos   the starting position
     * @param  candidate  the candidate
     * @return            the end position of the candidate, or
     *                    the startPos, if the candidate is not the next
     *                    option
     */
    protected static int nextOpt(String option, int startPos, String candidate) {
        // This is a prefix test at startPos, so a candidate also matches when more text follows
        // it. The caller's order of candidates decides which one wins.
        if (option.substring(startPos).startsWith(candidate)) {
            return startPos + candidate.length();
        }
        return startPos;
    }

    /**
     * Gets the current option sign.
     * @return  the current option sign
     */
    protected final int getOptionSign() {
        return optionSign;
    }

    /**
     * Checks if the <code>optionString</code> option character "+" or "-" is at
     * <code>pos</code> position. If it is at <code>pos</code> returns
     * <code>pos+1</code> (and sets the private optionSign variable to the value
     * of the character), otherways returns <code>pos</code>.
     * @param optionString the option string
     * @param pos the position
     * @return pos+1 or pos
     */
    protected int parseCharIfOptionSign(String optionString, int pos) {
        // Returns pos unchanged at end of string or on any character other than a sign. Callers
        // can therefore always call it before reading an option letter.
        if (pos >= optionString.length()) {
            return pos;
        }
        char ch = optionString.charAt(pos);
        if (ch != '-' && ch != '+') {
            return pos;
        }
        optionSign = (ch == '+') ? 1 : -1;
        return pos + 1;
    }

    /**
     * Performs some generic migration operations on a deep copy of a molecule.
     * You can use this method to perform hydrogenization (if the
     * Hydrogenize flag is set), aromatization (if the Aromatize flag is set),
     * and S-group expansion (if the expand parameter is true).
     * @param mol the molecule to migrate
     * @return the migrated molecule
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true, 0, false);
    }

    /**
     * Performs some generic migration operations on a deep copy of a molecule.
     * You can use this method to perform hydrogenization (if the
     * Hydrogenize flag is set), aromatization (if the Aromatize flag is set),
     * and S-group expansion (if the expand parameter is true).
     * @param mol the molecule to migrate
     * @param expand expand, if true
     * @return the migrated molecule
     */
    protected final Molecule preconvert(Molecule mol, boolean expand) {
        return preconvert(mol, expand, 0, false);
    }

    /**
     * Performs some generic migration operations on a deep copy of a molecule.
     * You can use this method to perform hydrogenization (if the
     * Hydrogenize flag is set), aromatization (if the Aromatize flag is set),
     * and S-group expansion (if the expand parameter is true).
     * @param mol the molecule to migrate
     * @param expand expand, if true
     * @param expandOptions expansion options. Options combinable by bitwise disjunction:
     * <ul> 
     * <li> Molecule.EXPAND_STEREO_ONLY: only expands and interprets stereocenters (stereo-s groups) </li>
     * <li> Molecule.EXPAND_ACTUAL_STEREO: a stereocenter should be expanded, if it does not have stereo feature,
     *                                          in order to interpret and assign actual stereo </li>
     * <li> Molecule.EXPAND_METADATA: if set to true any unknown s-group type should be 
     *                                      preserved as s-group no data in new mol(v3000)</li>
     * <li> Molecule.EXPAND_STEREOTYPE_CHECK: checks for ABS stereo-s groups in case of stereo-only importing
     * </ul> 
     * @return the migrated molecule
     */
    protected final Molecule preconvert(Molecule mol, boolean expand, int expandOptions, boolean convertIH) {
        return (Molecule) preconvert((MoleculeGraph) mol, expand, expandOptions, convertIH);
    }

    /**
     * Performs some generic migration operations on a deep copy of a molecule.
     * You can use this method to perform hydrogenization (if the
     * Hydrogenize flag is set), aromatization (if the Aromatize flag is set),
     * and S-group expansion (if the expand parameter is true).
     * @param mol the molecule to migrate
     * @param expand expand, if true
     * @param expandOptions expansion options. Options combinable by bitwise disjunction:
     * <ul> 
     * <li> Molecule.EXPAND_STEREO_ONLY: only expands and interprets stereocenters (stereo-s groups) </li>
     * <li> Molecule.EXPAND_ACTUAL_STEREO: a stereocenter should be expanded, if it does not have stereo feature,
     *                                          in order to interpret and assign actual stereo </li>
     * <li> Molecule.EXPAND_METADATA: if set to true any unknown s-group type should be 
     *                                      preserved as s-group no data in new mol(v3000)</li>
     * </ul> 
     * @return the migrated molecule
     */
    protected final MoleculeGraph preconvert(MoleculeGraph mol, boolean expand, int expandOptions, boolean convertIH) {
        boolean contracted = false;
        boolean multipleSG = false;
        // A hierarchic property container forces a copy, so that flatten() below never changes the
        // caller's molecule.
        boolean hackyRepr = mol.properties().isHierarchic();
        if (expand) {
            if (mol instanceof Molecule) {
                Molecule asMol = ((Molecule)mol);
                int sgrpCount = asMol.getSgroupCount();
                if (sgrpCount != 0) {
                    // Expansion is requested only when an expandable S-group exists. When
                    // expandOptions bit 1 is set, unexpanded multiple groups also count, and
                    // groups with x-state 3 are recorded as contracted. The scan stops at the
                    // first reason to expand.
                    expand = (asMol.findExpandableSgroup() != null);
                    if ((expandOptions & 1) != 0) {
                        for (int i = 0; !expand && i < sgrpCount; i++) {
                            Sgroup sgrp = asMol.getSgroup(i);
                            if (sgrp instanceof MultipleSgroup) {
                                expand = !((MultipleSgroup) sgrp).isExpanded();
                                multipleSG = true;
                            } else if (sgrp.getXState() == Sgroup.XSTATE_XC) {
                                contracted = true;
                            }
                        }
                    }
                }
                
            } else {
                // Only a Molecule has S-groups, so other graphs never expand.
                expand = false;
            }
        }

        // If no flag applies and the molecule belongs to a document, the caller's own object is
        // returned unmodified. Every other path works on a copy.
        if (aromatize != 0 || hydrogenize != 0 || expand || multipleSG || contracted || convertIH || addNumbering || hackyRepr || mol.getDocument() == null) {
            MDocument doc = mol.getDocument();
            // This must be checked before cloning, because it compares object identity against the
            // document's main molecule.
            boolean isSimpleRepr = isSimplified(doc, mol);
            // Cloning the document's main graph copies the whole structure, including the main
            // graph when mol is only its simplified view. The simplified form is taken again from
            // that copy just below.
            mol = (doc != null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone());
            if (mol.getDocument() == null) {
                // The copy is given a document of its own, so that later steps and exporters can
                // rely on getDocument() being non-null.
                new MDocument(mol);
            }

            if (isSimpleRepr) {
                mol = ((Molecule)mol).getSimplifiedMolecule();
            }

            if (hackyRepr) {
                mol.properties().flatten();
            }
            // The steps run in a fixed order: flatten, then hydrogenize, then aromatize or
            // dearomatize, then S-group expansion, then numbering and implicit-H data. Each step
            // sees the result of the one before it.
            if (hydrogenize != 0) {
                mol.hydrogenize(hydrogenize > 0);
            }

            if (aromatize > 0) {
                mol.aromatize(aromatize - 1);
            } else if (aromatize < 0) {
                mol.dearomatize(-(aromatize + 1));
            }

            if (expand) {
                ((Molecule)mol).expandSgroups(expandOptions);
            } else if (multipleSG || contracted) {
                Molecule asMol = (Molecule)mol;
                // The partial path below is used when full expansion was not chosen. It expands
                // every multiple group, and expands groups with x-state 2 using option bit 4 added
                // before marking them with x-state 3.
                asMol.setGUIContracted(true);
                Sgroup[] sgroups = asMol.getSortedSgroups();
                for (int i = 0; i < sgroups.length; i++) {
                    Sgroup sgrp = sgroups[i];
                    if (!(sgrp instanceof Expandable)) {
                        continue;
                    }
                    Expandable expandable = (Expandable) sgrp;
                    if (sgrp instanceof MultipleSgroup) {
                        expandable.expand(expandOptions);
                        // re-read the sorted list after the expansion
                        sgroups = asMol.getSortedSgroups();
                    } else if (sgrp.getXState() == Sgroup.XSTATE_C) {
                        // Option bit 4 is added only for this kind of expansion. The group's
                        // x-state is changed to 3 afterwards.
                        expandable.expand(expandOptions | 4);
                        sgrp.setXState(Sgroup.XSTATE_XC);
                    }
                }
            }

            if (addNumbering && mol instanceof Molecule) {
                NamingCentral.numberMolecule((Molecule)mol, false);
            }

            // Implicit-H data groups are added only when at least one atom qualifies, so molecules
            // without such atoms gain no extra S-groups.
            if ((mol instanceof Molecule) && convertIH) {
                if (isImplicitHcountImportant(mol)) {
                    convertIHToData((Molecule)mol);
                }
            }
        }

        return mol;
    }


    private static boolean isSimplified(MDocument doc, MoleculeGraph mol) {
        if (doc == null) { return false; }
        MoleculeGraph mainMolecule = doc.getMainMoleculeGraph();
        if (!(mainMolecule instanceof Molecule)) { return false; }
        // A graph that is itself the main molecule is not a simplified view, even if
        // getSimplifiedMolecule() would return it.
        if (mainMolecule == mol) { return false; }
        return ((Molecule)mainMolecule).getSimplifiedMolecule() == mol;
    }

    private void convertIHToData (Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (isImplicitHcountImportant(atom)) {
                // The stored count adds explicit H to the implicit count. An atom with one
                // implicit and one explicit H gets "IMPL_H2".
                int ih = atom.getNonQueryImplicitHcount() + atom.getExplicitHcount();
                addData(mol, atom, "MRV_IMPLICIT_H", "IMPL_H" + ih);
            }
        }
        // R-group members are separate molecules, so they are visited recursively. Their atoms get
        // data groups inside their own member molecule.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)mol;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    convertIHToData(rg.getRgroupMember(i, j));
                }
            }
        }
    }

    /**
     * Adds a data group for the given atom in the given molecule.
     * @param mol the molecule
     * @param atom the atom
     * @param fieldName the field name
     * @param data the data
     */
    protected void addData(Molecule mol, MolAtom atom,
                           String fieldName, String data) {
        DataSgroup sg = new DataSgroup(mol);
        sg.setFieldName(fieldName);
        sg.setData(data);
        // The data is detached and placed relative to the atom with a (0, 0) offset, so it sits at
        // the atom's position.
        sg.setDataDetached(true);
        sg.setAbsolutePlacement(false);
        sg.setX(0);
        sg.setY(0);
        mol.setSgroupParent(atom, sg, true); // this adds the data group as well

    }


    /**
     * Appends the given number of character to the string buffer.
     * @param n the number of characters
     * @param ch the character
     */
    protected final void appendChars(int n, char ch) {
        // A count of zero or less appends nothing. Justify helpers rely on this when the text is
        // already longer than the field.
        for (int i = n - 1; i >= 0; i--) {
            stringBuffer.append(ch);
        }
    }

    /**
     * Appends the given string to the string buffer, left justified
     * with the given length. The string will be terminated with 
     * whitespaces to get a string with the precise length.
     * @param s the string to append
     * @param n the length
     */
    protected final void appendLeft(String s, int n) {
        StringBuffer buf = stringBuffer;
        if (s == null) { s = ""; }
        // Text longer than n is cut to n characters, so the field width is exact. A null string
        // becomes n spaces.
        if (s.length() > n) { s = s.substring(0, n); }
        buf.append(s);
        appendChars(n - s.length(), ' ');
    }


    /**
     * Appends the given string to the string buffer, right justified
     * with the given length. The beginning of the string will be 
     * terminated with the specified character(s) to get a string 
     * with the precise length.
     * @param s the strintg to append
     * @param n the length
     * @param ch the character
     */
    protected final void appendRight(String s, int n, char ch) {
        StringBuffer sb = stringBuffer;
        // The text is never truncated here. If s is longer than n, no padding is added and the
        // output is wider than n. A null s throws.
        appendChars(n - s.length(), ch);
        sb.append(s);
    }

    /**
     * Appends the given number to the string buffer, right justified
     * with the given length. The beginning of the string will be 
     * terminated with the specified character(s) to get a string 
     * with the precise length.
     * @param i the integer number to append
     * @param n the length
     * @param ch the character
     */
    protected final void appendRight(int i, int n, char ch) {
        appendRight(String.valueOf(i), n, ch);
    }
    
    /**
     * Gets the descriptors of the options of the specific protocol. 
     * The actual returned value is a descriptor array. 
     *  
     * @param rb  the resource bundle
     * @param protocol protocol
     * @param options optional (specific) options string
     * @param list option list extension
     * 
     * @return  rest options
     */
    protected static String getOptionDescriptors(
          ResourceBundle rb, String protocol, String options, List<OptionDescriptor> list) {

        // Looks up "<protocol>.options" with a fallback to "options". A missing key throws
        // MissingResourceException to the caller.
        String opts = getString(rb, protocol, "options");
        
        // With a filter string, only the tokens listed as supported get descriptors. The unknown
        // tokens come back joined by single spaces. For supported "a H" and options "H x y", the
        // result is a descriptor for H and the return value "x y".
        if (options != null) {
            StringTokenizer strTok = new StringTokenizer(opts);
            Set<String> supportedOpts = new HashSet<String>();
            while (strTok.hasMoreTokens()) {
                supportedOpts.add(strTok.nextToken());
            }
            strTok = new StringTokenizer(options);
            StringBuffer rest = new StringBuffer();
            while (strTok.hasMoreTokens()) {
                String actOpt = strTok.nextToken();
                if (supportedOpts.contains(actOpt)) {
                    list.add(getOptionDescriptor(rb, protocol, actOpt));
                } else {
                    if (rest.length() != 0) {
                        rest.append(' ');
                    }
                    rest.append(actOpt);
                }
            }
            return rest.toString();
        } else {
            // Without a filter, every supported option gets a descriptor and null is returned.
            StringTokenizer strTok = new StringTokenizer(opts);
            while (strTok.hasMoreTokens()) {
                list.add(getOptionDescriptor(rb, protocol, strTok.nextToken()));
            }
            return null;
        }
    }

    /**
     * Gets the descriptor of the option of the specific protocol. 
     *  
     * @param rb  the resource bundle
     * @param protocol protocol
     * @param option the option name
     * 
     * @return  the option descriptor
     */
    private static OptionDescriptor getOptionDescriptor(
                    ResourceBundle rb, String protocol, String option) {
        
        // Only ".desc" is required, and a missing description throws. The keys ".inv", ".type",
        // ".disable", ".enable" and ".deselect" are optional and stay null, or 0 for the type,
        // when absent.
        String name = "option." + option;
        String inv = null;
        try {
            inv = getString(rb, protocol, name + ".inv");
        } catch (MissingResourceException ex) {}
        String desc = getString(rb, protocol, name + ".desc");
        int type = 0;
        try {
            type = OptionDescriptor.parseType(getString(
                        rb, protocol, name + ".type"));
        } catch (MissingResourceException ex) {}

        String[] disable = null;
        try {
            StringTokenizer strTok = new StringTokenizer(
                        getString(rb, protocol, name + ".disable"));
            // An empty value gives a zero-length array, not null. Null means the key was absent.
            int n = strTok.countTokens();
            disable = new String[n];
            for (int i = 0; i < n; i++) {
                disable[i] = strTok.nextToken();
            }
        } catch (MissingResourceException ex) {}

        String[] enable = null;
        try {
            StringTokenizer strTok = new StringTokenizer(
                        getString(rb, protocol, name + ".enable"));
            int n = strTok.countTokens();
            enable = new String[n];
            for (int i = 0; i < n; i++) {
                enable[i] = strTok.nextToken();
            }
        } catch (MissingResourceException ex) {}

        String[] deselect = null;
        try {
            StringTokenizer strTok = new StringTokenizer(
                        getString(rb, protocol, name + ".deselect"));
            int n = strTok.countTokens();
            deselect = new String[n];
            for (int i = 0; i < n; i++) {
                deselect[i] = strTok.nextToken();
            }
        } catch (MissingResourceException ex) {}

        return new OptionDescriptor(option, inv, type, desc, disable, enable, deselect);
    }


    /**
     * Gets the given resource.
     *
     * @param rb        the resource bundle to use
     * @param protocol  the protocol
     * @param name      the name of the resource
     * @return          the resource
     * @throws java.util.MissingResourceException if the key is not found
     */
    private static String getString(ResourceBundle rb, String protocol, String name) {
        // The protocol-specific key is tried first. Protocol "smiles:u bar" with name "options"
        // tries "smiles_u.options" and then "options". Only the fallback lookup can throw.
        if (protocol != null) {
            String formatName = formatKey(protocol);
            try {
                return rb.getString(formatName + "." + name);
            } catch (MissingResourceException ex) {
                // fall to more general naming
            }
        }
        return rb.getString(name);
    }


    /**
     * Formats the key.
     *
     * @param  key  the key
     * @return      the formatted key.
     */
    private static String formatKey(String key) {
        if (key != null) {
            int idx = key.indexOf(' ');
            // Everything from the first space is dropped. A space at index 0 is left in place,
            // because only a positive index cuts the key.
            if (idx > 0) {
                key = key.substring(0, idx);
            }
            // ':' is replaced, which suggests ':' is avoided in resource keys. "mol:V3" becomes
            // "mol_V3".
            return key.replaceAll(":", "_");
        }
        return null;
    }

}
