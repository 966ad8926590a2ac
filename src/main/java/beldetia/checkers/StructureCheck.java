/*
 * Runs a command-line molecule checker: run parses the arguments, builds a MolExporter for the
 * output and a CheckerRunner from an XML file or an action-string configuration, then passes each
 * input to processInput. processInput reads molecules one at a time and may drop those that
 * OCRErrorChecker reports. It then either fixes each molecule, or checks it and records the
 * problem names in a tab-separated log file or as a molecule property, and exports it in both
 * cases. Each input is a named file or, when no such file exists, literal text; with no inputs,
 * standard input is read. The logging fields and discardScanErrors are set while arguments are
 * parsed and read during processing, so parsing must finish before any input is processed.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Command-line front end whose state lives in instance fields, so each run call should use a fresh
 * instance, as main does; the public and protected flag accessors let a caller inspect the outcome
 * after run returns.
 */
public final class StructureCheck {

    /**
     * Platform line separator taken from the system property, used so the help text breaks lines
     * the way the local console expects.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Usage text printed by prinbtHelp; it is built once when the class loads and embeds the major
     * version constant from VersionInfo.
     */
    private static final String HELP_STRING = 
        "StructureCheck " + VersionInfo.MARVIN_MAJOR_VERSION + ", (C) 1999-2011 Example Labs Inc." + LINE_SEP +
        "Molecule checker." + LINE_SEP +
        "Usage:" + LINE_SEP +
        "  structurecheck [input file(s)/string(s)] -c <config file/string> [options]" + LINE_SEP  +
        LINE_SEP +

        "General options:" + LINE_SEP +
        "  -x                                  enable fix mode" + LINE_SEP +

        "Input options:" + LINE_SEP +        
        "  -c, --config <filepath|string>      action string configuration" + LINE_SEP  + 
        "                                      actions separated by \"..\"," + LINE_SEP + 
        "                                      valid checker actions are:" + LINE_SEP  + 

        "                                      - 3d" + LINE_SEP +
        "                                        (check for atoms have 3d coordinates)" + LINE_SEP +
        "                                      - abbrevgroup" + LINE_SEP  + 
        "                                        (check the molecule for" + LINE_SEP  + 
        "                                        abbreviated groups)" + LINE_SEP   + 
        "                                      - abbrevgroup:expanded=true" + LINE_SEP   + 
        "                                        (check the molecule for expanded" + LINE_SEP   + 
        "                                        abbreviated groups)" + LINE_SEP    + 
        "                                      - abbrevgroup:contracted=true" + LINE_SEP   + 
        "                                        (check the molecule for contracted" + LINE_SEP   + 
        "                                        abbreviated groups)" + LINE_SEP   +
        "                                      - alias" + LINE_SEP  +
        "                                        (check the molecule for atoms" + LINE_SEP +
        "                                        with alias string)" + LINE_SEP     +
        "                                      - aromaticity" + LINE_SEP   +
        "                                        (check the molecule for" + LINE_SEP   +
        "                                        aromatization problems)" + LINE_SEP   +
        "                                      - aromaticity:type=[basic,loose,general]" + LINE_SEP   +
        "                                        (check the molecule for aromatization" + LINE_SEP   +
        "                                        problems with the given type)" + LINE_SEP   +
        "                                      - atommap" + LINE_SEP   +
        "                                        (check the molecule for" + LINE_SEP   +
        "                                        atoms has atom map)" + LINE_SEP   +
        "                                      - atomvalue" + LINE_SEP      +
        "                                        (check the molecule for" + LINE_SEP   +
        "                                        atoms has atom value)" + LINE_SEP   +
        "                                      - attacheddata" + LINE_SEP   +
        "                                        (check the molecule for " + LINE_SEP +
         "                                        atoms has attached data)" + LINE_SEP    +
        "                                      - bondangle" + LINE_SEP    +
        "                                        (check the molecule for bonds" + LINE_SEP    +
        "                                        have incorrect angle in 2d)" + LINE_SEP  +
        "                                      - bondlength" + LINE_SEP   +
        "                                        (check the molecule for bonds" + LINE_SEP   +
         "                                        have too long or too short bonds)" + LINE_SEP     +
        "                                      - chiralflag" + LINE_SEP     +
        "                                        (check for molecule has stereo center" + LINE_SEP   +
        "                                        but enhanced stereo property)" + LINE_SEP   +
        "                                      - coordsystem" + LINE_SEP    +
        "                                        (check the molecule for invalid" + LINE_SEP   +
        "                                        coordination systems)" + LINE_SEP  +
        "                                      - covalentcounterion" + LINE_SEP    +
        "                                        (check the molecule for invalid covalent" + LINE_SEP    +
        "                                        counterion representation)" + LINE_SEP    +
        "                                      - crosseddoublebond" + LINE_SEP   +
        "                                        (check the molecule for crossed" + LINE_SEP   +
        "                                        double bonds)" + LINE_SEP   +
        "                                      - empty" + LINE_SEP     +
        "                                        (check the molecule is empty or not)" + LINE_SEP     +
        "                                      - explicith" + LINE_SEP  +
        "                                        (check the molecule for" + LINE_SEP +
        "                                        explicit hydrogens)" + LINE_SEP +
        "                                      - explicith:lonely=[true,false]:" + LINE_SEP   +
        "                                        mapped[true,false]:" + LINE_SEP   +
        "                                        charged=[true,false]:" + LINE_SEP   +
        "                                        isotopic=[true,false]:" + LINE_SEP   +
        "                                        radical=[true,false]:" + LINE_SEP   +
        "                                        wedged=[true,false]" + LINE_SEP    +
        "                                        (check the molecule for loose/charged/" + LINE_SEP    +
        "                                        mapped/isotopic/radical/" + LINE_SEP   +
        "                                        wedged explicit hydrogens)" + LINE_SEP    +
        "                                      - explicitlp" + LINE_SEP     +
        "                                        (check for explicit lone pairs)" + LINE_SEP      +
        "                                      - isotope" + LINE_SEP    +
        "                                        (check for invalid wedgges)" + LINE_SEP     +
        "                                      - metallocene" + LINE_SEP  +
        "                                        (check for incorrectly drawn" + LINE_SEP     +
        "                                        metallocenes)" + LINE_SEP  +
        "                                      - missingatommap" + LINE_SEP     +
        "                                        (check for missing atom maps)" + LINE_SEP    +
        "                                      - multicenter" + LINE_SEP   +
        "                                        (check for multi center groups)" + LINE_SEP   +
        "                                      - multicomponent" + LINE_SEP   +
        "                                        (check for multi components)" + LINE_SEP   +
        "                                      - moleculecharge" + LINE_SEP    +
        "                                        (check for molecules with charge)" + LINE_SEP    +
        "                                      - ocr" + LINE_SEP  +
        "                                        (check for ocr scanning, drawing issues)" + LINE_SEP    +
        "                                      - overlappingAtoms" + LINE_SEP   +
        "                                        (check for atoms having too small" + LINE_SEP    +
        "                                        distance)" + LINE_SEP  +
        "                                        from other atoms)" + LINE_SEP   +
        "                                      - overlappingbonds" + LINE_SEP     +
        "                                        (check for bonds having too small" + LINE_SEP     +
        "                                        distance)" + LINE_SEP  +
        "                                        from other bonds)" + LINE_SEP    +
        "                                      - pseudoatom" + LINE_SEP  +
        "                                        (check for atoms have pseudo data)" + LINE_SEP+
        "                                      - queryatom" + LINE_SEP    +
        "                                        (check for atoms have query property)" + LINE_SEP  +
        "                                      - querybond" + LINE_SEP     +
        "                                        (check for bonds have query property)" + LINE_SEP     +
        "                                      - racemate" + LINE_SEP   +
        "                                        (check for asymmetric tetrahedral atoms" + LINE_SEP   +
        "                                        without specific stereo configuration)" + LINE_SEP  +
        "                                      - radical" + LINE_SEP   +
        "                                        (check for atoms have radicals)" + LINE_SEP    +
        "                                      - rare" + LINE_SEP  +
        "                                        (check for rare elements)" + LINE_SEP    +
        "                                      - reactionmap" + LINE_SEP     +
        "                                        (check for reactions with invalid" + LINE_SEP     +
        "                                        mapping)" + LINE_SEP  +
        "                                      - ringstrainerror" + LINE_SEP  +
        "                                        (check for bridged ring system" + LINE_SEP   +
        "                                        containing trans bond," + LINE_SEP   +
        "                                        or small rings withc cumulative double" + LINE_SEP    +
        "                                        bond or triple bond)" + LINE_SEP    +
        "                                      - smallringerror" + LINE_SEP    +
        "                                        (check for small ring errors)" + LINE_SEP    +
        "                                      - solvent" + LINE_SEP    +
        "                                        (check for solvents)" + LINE_SEP   +
        "                                      - staratom" + LINE_SEP    +
        "                                        (check for star atoms)" + LINE_SEP     +
        "                                      - valence" + LINE_SEP  +
        "                                        (check for atoms have valenece error)" + LINE_SEP    +
        "                                      - wedge" + LINE_SEP  +
        "                                        (check for invalid wedgges)" + LINE_SEP     +
        "                                      - wigglydoublebond" + LINE_SEP     +
        "                                        (check for bonds with wiggly" + LINE_SEP     +
        "                                        representation)" + LINE_SEP  +
        "                                        connected to a double bond)" + LINE_SEP  +
        
        LINE_SEP  +

        "                                        valid fixer actions are:" + LINE_SEP +

        "                                      - aliastoatom" + LINE_SEP   +
        "                                        (remove alias values from atoms)" + LINE_SEP  +
        "                                      - aliastogroup" + LINE_SEP  +
        "                                        (converts atoms with alias to" + LINE_SEP +  
        "                                         abbreviations)" + LINE_SEP  +
        "                                        if alias is recognized)" + LINE_SEP +
        "                                      - aliastocarbon" + LINE_SEP  +
        "                                        (remove alias values from atoms and " + LINE_SEP +
        "                                        converts the atom to a carbon atom)" + LINE_SEP +
        "                                      - clearabsstereo" + LINE_SEP     +
        "                                        (delete the absolute stereo flag" + LINE_SEP    +
        "                                        from the molecule)" + LINE_SEP    +
        "                                      - clean" + LINE_SEP  +
        "                                        (calculates coordinates of atoms for" + LINE_SEP  +
        "                                        2d representation)" + LINE_SEP   +
        "                                      - contractgroup" + LINE_SEP    +
        "                                        (contracts all abbreviated groups)" + LINE_SEP  +
        "                                      - converttoelementalform" + LINE_SEP  +
        "                                        (converts isotopes into elemental form)" + LINE_SEP   +
        "                                      - converttoionicform" + LINE_SEP  +
        "                                        (converts covalent ion-like structures " + LINE_SEP  +
        "                                        to ionic form)" + LINE_SEP  +
        "                                      - converttometalloceneform" + LINE_SEP   +
        "                                        (converts non standard metallocene " + LINE_SEP    +
        "                                        representations into multicenter " + LINE_SEP    +
        "                                        based representation)" + LINE_SEP   +
        "                                      - converttocrosseddoublebond" + LINE_SEP     +
        "                                        (convert wiggly bond with double" + LINE_SEP    +
        "                                         neighbor)" + LINE_SEP    +
        "                                        to crossed double bond representation)" + LINE_SEP   +
        "                                      - crossedtowiggly" + LINE_SEP   +
        "                                        (converts crossed double bond into " + LINE_SEP   +
        "                                        wiggly based representation)" + LINE_SEP    +
        "                                      - dearomatize" + LINE_SEP    +
        "                                        (converts aromatic rings into kekulee " + LINE_SEP +
        "                                      - expandgroup" + LINE_SEP     +
        "                                        (expands all abbreviated groups)" + LINE_SEP  +
        "                                        representation if it is possible)" + LINE_SEP   +
        "                                      - fixvalence" + LINE_SEP    +
        "                                        (correct valence problem by removing" + LINE_SEP    +
        "                                        hydrogens and adding charges)" + LINE_SEP   +
        "                                      - mapmolecule" + LINE_SEP    +
        "                                        (add atom maps for each atom " + LINE_SEP +
        "                                        in the molecule)" + LINE_SEP    +
        "                                      - mapreaction" + LINE_SEP   +
        "                                        (add atom maps to the reaction)" + LINE_SEP   +
        "                                      - neutralize" + LINE_SEP   +
        "                                        (removes charge from the molecule)" + LINE_SEP   +
        "                                      - pseudotogroup" + LINE_SEP    +
        "                                        (converts atoms with pseudo data to " + LINE_SEP  +
        "                                        abbreviations if pseudo data" + LINE_SEP +
        "                                        is recognized)" + LINE_SEP    +
        "                                      - removeexplicith" + LINE_SEP    +
        "                                        (removes explicit hydrogens " + LINE_SEP    +
        "                                        from the molecule)" + LINE_SEP   +
        "                                      - rearomatize" + LINE_SEP    +
        "                                        (dearomatize the molecule and" + LINE_SEP    +
        "                                        after aromatize it)" + LINE_SEP +
        "                                      - removealias" + LINE_SEP   +
        "                                        (remove alias values from atoms)" + LINE_SEP  +
        "                                      - removeatom" + LINE_SEP  +
        "                                        (remove problematic atoms" + LINE_SEP   +
        "                                        from the molecule object)" + LINE_SEP +
        "                                      - removeatommap" + LINE_SEP   +
        "                                        (remove atom maps)" + LINE_SEP  +
        "                                      - removeatomvalue" + LINE_SEP +
        "                                        (remove atom values)" + LINE_SEP +
        "                                      - removeattacheddata" + LINE_SEP   +
        "                                        (remove data attached to atoms)" + LINE_SEP  +
        "                                      - removebond" + LINE_SEP   +
        "                                        (remove problematic bonds " + LINE_SEP  +
        "                                        from the molecule)" + LINE_SEP  +
        "                                      - removeradical" + LINE_SEP    +
        "                                        (remove radicals from atoms)" + LINE_SEP  +
        "                                      - ungroup" + LINE_SEP    +
        "                                        (ungroup all abbreviated groups" + LINE_SEP   +
        "                                        in the molecule)" + LINE_SEP   +
        "                                      - wedgeclean" + LINE_SEP   +
        "                                        (recalculate wedges in the molecule)" + LINE_SEP  +


        LINE_SEP +
        "Output options:" + LINE_SEP +
        "  -f, --format <format>               output file format (default: smiles)" + LINE_SEP +
        "  -o, --output <filepath>             output file (default: standard output)" + LINE_SEP   +
        "  -l, --log <filepath>                write log messages to file" + LINE_SEP    +
        "  -n, --log-property-name <propname>  write log messages to property" + LINE_SEP +
        "  -ocr, --discard-scan-erros          discard incorrectly scanned molecules" + LINE_SEP +
        LINE_SEP +

        "Examples:" + LINE_SEP +
        "  structurecheck -c \"metallocene\"" + LINE_SEP +
        "  structurecheck in.sdf -c \"bondLength\"" + LINE_SEP +
        "  structurecheck in.sdf -c \"isotope->converttoelementalform\"" + LINE_SEP +
        "  structurecheck in.sdf -c \"aromaticity..valence\" -x -f sdf -o out.sdf" + LINE_SEP  +

        "  structurecheck in.sdf -c \"aromaticity->dearomatize..valence->fixvalence\" -x -f sdf -o out.sdf";


    /**
     * Set to true only at the end of run after processing and closing, so it stays false when help
     * is printed or when run throws.
     */
    private boolean isDone = false;
    /**
     * Set by prinbtHelp; when true, run returned before reading any input.
     */
    private boolean isHelpPrinted = false;
    /**
     * Becomes true the first time a check in non-fix mode returns at least one result; fix mode
     * never sets it.
     */
    private boolean isErrorOccured = false;
    
    /**
     * Starts true and is only ever assigned true, so in practice the choice between log file and
     * molecule property depends on whether logWriter is null.
     */
    private boolean isLogging = true;
    /**
     * Property name used when problem names are stored on the molecule, and appended to the
     * smiles/smarts output format; an empty value given with -n disables that format suffix.
     */
    private String logFieldName = "CheckerResult";
    /**
     * Destination for tab-separated log lines; it stays null when -l is absent, has no file
     * argument or the file cannot be opened, and problems then go to the molecule property
     * instead.
     */
    private PrintWriter logWriter = null;
    /**
     * When true, molecules that OCRErrorChecker reports are neither checked nor exported.
     */
    private boolean discardScanErrors = false;

    public StructureCheck() {
        super();
    }


    /**
     * Parses args in two passes, first rejecting unknown or help switches, then reading switches
     * and inputs. It then processes each input in order through one shared exporter and checker,
     * so all molecules end up in a single output.
     */
    public void run(String[] args) {
        // check help switch
        for (String string : args) {
            // Every argument that begins with a dash must be a known switch; this holds for switch
            // values too, so a value such as a file name starting with "-" makes run print help
            // and return without processing.
            if (string.startsWith("-")) {
                if (string.equals("-h") || string.equals("--help") || !isSwtichCorrect(string)) {
                    prinbtHelp();
                    return;
                }
            }                    
        }
        
        // Defaults apply when the matching switches are absent: standard input, standard output
        // and the "smiles" format.
        InputStream inStream = System.in;
        OutputStream outStream = System.out;
        PrintStream errStream = System.err;
        String outputFormat = "smiles";
        boolean fixMode = false;
        boolean isInStreamSet = false;

        // An empty action string is the default configuration, replaced only when -c is given.
        ConfigurationReader configReader = new ActionStringBasedConfigurationReader("");

        List<String> inputStrings = new ArrayList<String>();
        // Switches that take a value advance i with args[++i], so the value is consumed and not
        // treated as an input; if such a switch is the last argument, indexing past the end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o") || args[i].equals("--output")) {
                try {                        
                    // Opening the output file fails fast: a missing directory or unwritable path
                    // prints the stack trace and stops run with IllegalArgumentException before
                    // any input is read.
                    outStream = new FileOutputStream(args[++i]);
                } catch (FileNotFoundException e) {
                    e.printStackTrace(errStream);
                    throw new IllegalArgumentException(e);
                }
            } else if (args[i].equals("-f") || args[i].equals("--format")) {
                // The format string is passed to MolExporter as given, except that smiles and
                // smarts formats may get the log property suffix added below.
                outputFormat = args[++i];
                
            } else if (args[i].equals("-c") || args[i].equals("--config")) {
                // An existing path is read as an XML configuration file; any other value, such as
                // "aromaticity..valence", is parsed as an action string.
                File f = new File(args[++i]);
                if (f.exists()) {
                    try {
                        configReader = new XMLBasedConfigurationReader(new FileInputStream(f));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace(errStream);
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    configReader = new ActionStringBasedConfigurationReader(args[i]);
                }
            } else if (args[i].equals("-x")) {
                fixMode = true;
            } else if (args[i].equals("-n") || args[i].equals("--log-property-name")) {
                isLogging = true;
                if (!args[i + 1].startsWith("-")) {
                    logFieldName = args[++i];
                }
            } else if (args[i].equals("-l") || args[i].equals("--log")) {
                isLogging = true;
                if (!args[i + 1].startsWith("-")) {
                    try {
                        logWriter = new PrintWriter(args[++i]);
                    } catch (FileNotFoundException e) {
                        logWriter = null;
                    }
                }    
                
            } else if (args[i].equals("-ocr") || args[i].equals("--discard-scan-errors")) {
                discardScanErrors = true;
            } else {
                // Any argument that is not a switch is an input: an existing file path, or
                // otherwise literal molecule text such as a SMILES string. The name is queued in
                // inputStrings, and the loop below opens each one again through createInputStream.
                File f = new File(args[i]);
                if (f.exists()) {
                    try {
                        inStream = new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace(errStream);
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    inStream = new ByteArrayInputStream(args[i].getBytes()); 
                }
                // Marks that explicit inputs were given, so standard input is not read.
                isInStreamSet = true;
                inputStrings.add(args[i]);
            }
        }

        try {
            
            // The ternary has lower precedence than &&, so the whole && expression is the
            // condition. For example, format "smiles" with the default field gives
            // "smiles:TCheckerResult", while "sdf" or "smiles:u" stay unchanged, as does "smiles"
            // with an empty field name.
            MolExporter exporter = new MolExporter(outStream, 
                    isDaylightFormatWithoutOptions(outputFormat) && 
                    (logFieldName != null && logFieldName.length() > 0) ? 
                    outputFormat + ":T" + logFieldName : 
                    outputFormat);
            
            // One runner built from the chosen configuration is reused for every molecule of every
            // input; processInput hands it each molecule through setMolecule.
            CheckerRunner checker = new CheckerRunnerImpl(configReader);
            
            
            // Standard input is used only when no input argument was seen, and its log header then
            // names the input as null.
            if (!isInStreamSet) {                
                processInput(inStream, fixMode, exporter,checker, logWriter, discardScanErrors, null);
            } else {
                Iterator<String> file = inputStrings.iterator();
                while (file.hasNext()) {
                    String fileName = file.next();
                    // Inputs are handled in the order they appeared on the command line; an input
                    // whose importer cannot be created is skipped inside processInput, and later
                    // inputs are still processed.
                    InputStream is = createInputStream(errStream, fileName);
                    processInput(is, fixMode, exporter, checker, logWriter, discardScanErrors, fileName);
                }                                
            }

            // Closing the exporter flushes the output, so it must come after the last input; the
            // log file is closed last, because processInput writes to it for every input.
            exporter.close();
            
            if (logWriter != null) {
                logWriter.close();
            }            
            
        } catch (MolFormatException e) {
            e.printStackTrace(errStream);
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            e.printStackTrace(errStream);
        }
        isDone = true;
    }


    /**
     * Reads every molecule from one input stream and handles it by mode. In fix mode checker.fix()
     * is applied and nothing is logged. In check mode checker.checkAndWait() runs and any problem
     * names are logged. Every molecule that is not dropped as an OCR error is then written to the
     * shared exporter. The logWriter parameter hides the field of the same name, but run always
     * passes that field.
     */
    private void processInput(InputStream inStream, boolean fixMode, MolExporter exporter, CheckerRunner checker, PrintWriter logWriter, boolean skipOCRErros, String inputFileName) throws IOException, MolFormatException, MolExportException {
        MolImporter importer = null;
        try {
            // If the importer cannot be created, the stream is closed and the input is skipped
            // with a message on standard error, so one bad input does not stop the others.
            importer = new MolImporter(inStream);
        } catch (IOException e) {
            if (inStream != null) {
                inStream.close();
            }
            System.err.println("Can't process input: " + inputFileName + " skipping.");
            e.printStackTrace(System.err);
            return;
        }            

        
        // A header per input separates each input's rows in the log file; the matching blank line
        // is written after the input's last molecule.
        if (isLogging && logWriter != null) {
            logWriter.println("Input file: " + inputFileName);
            logWriter.println("Structure\tProblem\tApplied fix\tFixed");
        }
        
        Molecule mol = null;
        
        // 1-based position of the molecule within this input; it restarts at zero for every input
        // and also counts molecules dropped as OCR errors, so log indices keep matching positions
        // in the source file.
        long structureIndex = 0;
        
        // A fresh OCR checker is created per input and used only when scan errors are to be
        // discarded.
        OCRErrorChecker ocrChecker = new OCRErrorChecker();
        
        while ((mol = importer.read()) != null) {
            ++structureIndex;

            // A non-null result from the OCR check means the molecule is dropped: the continue
            // skips checking, fixing and exporting it.
            if (skipOCRErros) {
                if (ocrChecker.check(mol) != null) {
                    continue;
                }
            }
            
            // The shared runner is pointed at the current molecule before fix or checkAndWait,
            // which then act on this molecule.
            checker.setMolecule(mol);

            if (fixMode) {
                checker.fix();
            } else {
                // Check mode collects every problem found; an empty list means the molecule passed
                // and it is exported unchanged.
                List<StructureCheckerResult> results = checker.checkAndWait();
                
                if (results.size() > 0) {
                    isErrorOccured = true;
                    if (isLogging) {
                        if (logWriter != null) {
                            // With a log file, each problem gets its own row: the structure index,
                            // the problem name, "-" for the applied fix and "false" for fixed, for
                            // example "3\tvalence\t-\tfalse".
                            for (int i = 0; i < results.size(); i++) {
                                StructureCheckerResult checkerResult = results.get(i);
                                logWriter.println(structureIndex + "\t" + checkerResult.getName() + "\t-\tfalse");
                            }                 
                        } else {
                            // Without a log file, the problem names are joined with "..", the same
                            // separator the help text gives for action strings; results named A, B
                            // and C give "A..B..C", with no separator after the last name.
                            StringBuilder sb = new StringBuilder();

                            for (int i = 0; i < results.size(); i++) {
                                sb.append(results.get(i).getName());
                                if (i < results.size() - 1) {
                                    sb.append("..");
                                }
                            }                    

                            // The joined names are stored under logFieldName before the export
                            // below, so the exporter can write them with the molecule.
                            mol.setProperty(logFieldName, sb.toString());
                        }
                    }
                }
            }                
            // The molecule is exported whether it was fixed, passed or failed its checks.
            exporter.write(mol);
        }
        
        // Only the importer is closed here; the exporter and the log writer stay open for the next
        // input, and run closes them.
        importer.close();
        if (logWriter != null) {
            logWriter.println();
        }
    }


    /**
     * Opens one input by the same rule as argument parsing: an existing file is read from disk,
     * otherwise the string's bytes in the platform default charset are the input, so "CCO" becomes
     * a one-line SMILES input.
     */
    private InputStream createInputStream(PrintStream errStream, String s) {
        InputStream inStream = null;
        File f = new File(s);
        if (f.exists()) {
            try {
                inStream = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace(errStream);
                throw new IllegalArgumentException(e);
            }
        } else {
            inStream = new ByteArrayInputStream(s.getBytes()); 
        }
        return inStream;
    }

    
    /**
     * Entry point of the program
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Each call uses a new instance, because run keeps its options and outcome flags in
        // instance fields.
        new StructureCheck().run(args);
    }

    /**
     * Writes the usage text to standard output and records that help was shown, so callers can
     * tell that run did nothing else.
     */
    private void prinbtHelp() {
        System.out.println(HELP_STRING);
        isHelpPrinted = true;
    }

    /**
     * Accepts only the switches that run's parsing loop understands; "-h" and "--help" are tested
     * separately before this is called. Any other dash-prefixed argument counts as incorrect and
     * leads to help being printed.
     */
    private static boolean isSwtichCorrect(String string) {
        return string.equals("-o") || 
               string.equals("--output") || 
               string.equals("-f") || 
               string.equals("--format") || 
               string.equals("--log") || 
               string.equals("-ocr") || 
               string.equals("-c") ||
               string.equals("--config") ||
               string.equals("-x") ||
               string.equals("-n") ||
               string.equals("--log-property-name") ||
               string.equals("-l") || 
               string.equals("--discard-scan-errors");
    }

    /**
     * True after run printed the usage text and returned without processing.
     */
    protected boolean isHelpPrinted() {
        return isHelpPrinted;
    }

    /**
     * True only when run reached the end of its processing, including when an IOException was
     * caught and printed.
     */
    protected boolean isDone() {
        return isDone;
    }

    /**
     * Reports whether any molecule failed a check in non-fix mode; fix mode leaves it false.
     */
    public boolean isErrorOccured() {
        return isErrorOccured;
    }

    /**
     * A format qualifies only if it ends with "smiles" or "smarts", so a format that already
     * carries options after the name, such as "smiles:u", does not qualify, and null returns
     * false.
     */
    private static boolean isDaylightFormatWithoutOptions(String format) {
        return format != null && (format.endsWith("smiles") || format.endsWith("smarts"));
    }
}
