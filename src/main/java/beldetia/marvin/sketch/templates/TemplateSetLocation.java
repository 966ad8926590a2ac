/*
 * Describes a named template-set location and turns it into a TemplateSet and template lists. The
 * location string is resolved to a URL in stages: an absolute URL, then a classpath resource, then
 * a codebase-relative path, then a dot file. A file URL is walked into a tree of sub-sets that
 * keeps directories and files with known molecule extensions; a URL with any other protocol only
 * gets a name and location. The loaded set is cached in tset until isValidTemplateSet clears it.
 * Editable locations accept replacement templates and write them to the "marvin.mytemplates" dot
 * file in mrv format.
 */
package beldetia.marvin.sketch.templates;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents an MView template set path that can be
 * - a file:/ url path; directories are searched recursively for sub TemplateSets
 * - a non file:/ url path
 * These TemplateSets can be optionally editable (ie user templates, saved into marvin.mytemplates)
 */
public class TemplateSetLocation implements Comparable<TemplateSetLocation> {
    /**
     * Position in the location list; -1 means unset, and compareTo sorts unset entries after every
     * set one.
     */
    private int index = -1;
    private String name; // descriptive name
    private String loc; // search path
    /**
     * Lazily built by getTemplateSet and reused until isValidTemplateSet clears it.
     */
    private TemplateSet tset = null;
    private boolean editable = false;

    /**
     * Shared by all instances; isKnownFormat matches file extensions against it case-sensitively.
     */
    private static ArrayList<String> knownMoleculeExtensions = new ArrayList<String>(Arrays.asList(MFileFormatUtil.getMolfileFormats()));
    static {
            // Lets ".t" files count as templates too; importTemplates reads them in the "csmol"
            // format.
            knownMoleculeExtensions.add("t");
    }
    
    public TemplateSetLocation(String name, String loc) {
        this(name, loc, false);
    }
    
    public TemplateSetLocation(String name, String loc, boolean editable) {
        super();
        this.name = name;
        this.loc = loc;
        this.editable = editable;     
    }


    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** 
     * @return Returns the index in the location list.
     */
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    /**
     * Imports a list of templates by format with maxSize limmitation.
     */
    public static ArrayList<Template> importTemplates(String loc, int maxSize) throws TemplateIOException {
        // Each failure path below returns this list as it stands: an unresolvable location or a
        // missing file gives it empty, and another IOException gives whatever was read before it.
        ArrayList<Template> templates = new ArrayList<Template>();
        try {
            URL url = TemplateSetLoader.getURL(loc);
            if (url == null) {
                return templates;
            }          
            // The format is chosen by suffix, for example "x.t" uses "csmol" and ".../mytemplates"
            // uses "mrv". Any other name falls to the overload that lets MolImporter detect the
            // format.
            if (loc.endsWith(".csmol") || loc.endsWith(".t")) {
                readMoleculeStream("csmol", maxSize, templates, url);
            } else if (loc.endsWith(".mrv") || loc.endsWith("mytemplates")) {
                readMoleculeStream("mrv", maxSize, templates, url);
            } else {
              readMoleculeStream(maxSize, templates, url);
            }
        } catch (FileNotFoundException e) {
            // just create empty set
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return templates;
    }

    private static void readMoleculeStream(String format, int maxSize, ArrayList<Template> templates, URL url)
                                    throws IOException {
        MRecordImporter ip;
        Molecule mol;
        try {
            // If the stream cannot be opened in the given format, the method returns and the
            // caller's list stays unchanged.
            ip = new MRecordImporter(new MolInputStream(url.openStream(), format), null);
            mol = null;
        } catch (MolFormatException e) {
            return;
        }
        int templateCount = 0;
        while (templateCount < maxSize) {
            try {
                mol = ip.readMol(null);
            } catch (MRecordParseException e) {
                e.printStackTrace();
            }
            // A null molecule means the input is exhausted and ends the loop before maxSize is
            // reached.
            if (mol == null) {
                break;
            }
            templates.add(Template.createTemplate(mol));
            templateCount++;
        }
    }

    private static void readMoleculeStream(int maxSize, ArrayList<Template> templates, URL url) throws IOException {
        MolImporter ip = new MolImporter(url.openStream());
        int templateCount = 0;
        Molecule mol;
        // The molecule is read before the count is checked, so with maxSize 0 one molecule is read
        // and nothing is added.
        while ((mol = ip.read()) != null && templateCount < maxSize) {
            templates.add(Template.createTemplate(mol));
            templateCount++;
        }
    }
    
    /**
     * Try to convert from file format into Templates.
     */
    public static ArrayList<Template> convertToTemplates(String csSketch) throws TemplateIOException {
        ArrayList<Template> templates = new ArrayList<Template>();
        // An empty sketch gives an empty list without building an importer.
        if ("".equals(csSketch)) {
            return templates;
        }
        
        try {
            // getBytes uses the platform default charset to encode the sketch text.
            ByteArrayInputStream bais = new ByteArrayInputStream(csSketch.getBytes());
            MolInputStream mis = new MolInputStream(bais, null, null, null);
            MRecordImporter ip = new MRecordImporter(mis, "Xsg,S");
            MDocument doc;
            while ((doc = ip.readDoc()) != null) {
                // Only the main molecule graph of each document becomes a template; the cast
                // assumes it is a Molecule.
                Molecule mol = (Molecule) doc.getMainMoleculeGraph();
                templates.add(Template.createTemplate(mol));
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MRecordParseException e) {
            e.printStackTrace();
        }
        return templates;
    }
    
       
    /**
     * Returns a valid path. Used to save into dotmarvin and user config.
     */
    public static String getValidPath(String path) {
        try {
            URL url = new URL(path);
            // Rebuilds the URL as protocol plus File path, so "file:/home/u/t.mrv" becomes
            // "file:/home/u/t.mrv" on a Unix file system. A malformed path gives "".
            return url.getProtocol()+":"+new File(url.getFile()).getPath();
        } catch (MalformedURLException e) {
        }
        return "";
    }
    
    public TemplateSet getTemplateSet() {
        if (this.tset == null) {
            createTemplateSet();
            // Runs only after a successful load, because createTemplateSet throws on an
            // unresolvable location.
            tset.setEditable(this.editable);
        }
        return this.tset;
    }

    public String getName() {
        return this.name;
    }
    
    public String getLocation() {
        return this.loc;
    }
    
    public boolean isEditable() {
        return editable;
    }

    /**
     * Checks only that the location resolves to a URL, and clears the cached set so the next
     * getTemplateSet loads it again, unless an editable location already holds a set.
     */
    public boolean isValidTemplateSet() {
        // The set is kept only when the location is editable and already holds a set, which may
        // contain templates not yet saved.
        boolean keepSet = editable && tset != null;
        initTemplateSet();
        TemplateSetLoader loader = new TemplateSetLoader(loc);
        boolean valid = loader.isValidURL();
        if (!keepSet) {
            tset = null;
        }
        return valid;
    }
    
    private void createTemplateSet() {
        TemplateSetLoader loader = new TemplateSetLoader(loc);
        if (!loader.isValidURL()) {
            // Leaves an empty named set cached before throwing, so later getTemplateSet calls
            // return that empty set instead of retrying the load.
            initTemplateSet();
            // TemplateIOException must be unchecked, since this method declares no throws clause.
            throw new TemplateIOException(null, loc);
        } else {
            loader.load();
            tset = loader.getSet();
            // Overrides the name the loader took from the directory or URL with the one given to
            // this location.
            tset.setName(name); // set name from location list..
        }
    }
    
    private void initTemplateSet() {
        // Creates the empty set only when none exists, so an already loaded set is never replaced
        // here.
        if (this.tset == null ) {
            this.tset = new TemplateSet(loc);
            tset.setName(name); // set name from location list..
            tset.setLocation(loc);
        }
    }

    public void setTemplates(ArrayList<Template> templates) {
        // Non-editable locations ignore the call and keep their loaded templates.
        if (!this.editable) {
            return;
        }
        initTemplateSet();
        tset.setTemplates(templates);
    }
    
    /**
     * Save is allowed if and only if it is editable; otherwise nothing is done.
     * @throws IOException If writing the templates fails.
     */
    public void save() throws IOException {
        if (!editable) {
            return;
        }
        
        // Writes to the fixed dot file whatever loc is, which is where importTemplates reads a
        // "mytemplates" location as mrv.
        OutputStream os = DotfileUtil.create("marvin.mytemplates");
        TemplateSet tmpSet = getTemplateSet();
        MolExporter mExp = new MolExporter(os, "mrv");
        ArrayList<Template> templates = tmpSet.getTemplates();
        for (Template t : templates) {
            mExp.write(t.getMolecule());
        }
        // The exporter is closed before the stream it writes to.
        mExp.close();
        os.close();
    }
    
    /**
     * Sort by index attribute. An unset index (-1) is higher than all set ones.
     * If index attributes are equal it will compare names.
     */
    public int compareTo(TemplateSetLocation other) {
        int res;
        if (this.index == other.index) {
            res = this.getName().compareTo(other.getName());
        } else {
            // For example, indices 2 and 5 give -3, and -1 against 3 gives 1, so an unset index
            // sorts last.
            res = this.index == -1 ? 1 : other.index == -1 ? -1 : this.index-other.index;
        }
        return res;
    }
    
    /**
     * Uses filename extensions to filter not known molecule formats.
     */
    private static boolean isKnownFormat(File file) {
        int extPos = file.getPath().lastIndexOf(".");
        // Takes the text after the last dot in the whole path, so "/x/benzene.mrv" gives "mrv". A
        // path with no dot is rejected.
        return extPos != -1 && knownMoleculeExtensions.contains(file.getPath().substring(extPos+1));
    }
    
    /**
     * Loads a TemplateSet from a path. May be a single file or a directory
     * (file:/ URL), or a non file:/ URL.
     */
    private static class TemplateSetLoader {
        
        private URL url;
        private TemplateSet set;
        
        /**
         * Resolves the URL of the given location.
         */
        TemplateSetLoader(String loc) {
            // A null URL here makes isValidURL false, and createTemplateSet then throws.
            url = getURL(loc);
            set = new TemplateSet(loc);
        }
        
        public TemplateSet getSet() {
            return set;
        }
        
        private static URL getURL(String loc) {
            URL url1 = null;
            try {
                // Only a malformed location reaches the fallbacks below. A well-formed URL is
                // returned even if nothing exists at it.
                url1 = new URL(loc);
            } catch (MalformedURLException mue) {
                url1 = getResourceURL(loc);
                if (url1 == null) {
                    url1 = getDotFileURL(loc);
                }
            }
            return url1;
        }

        private static URL getResourceURL(String loc) {
            URL url = null;
            // Class resources are looked up from the root, so a missing leading slash is added.
            url = TemplateSetLoader.class.getResource(loc.startsWith("/") ? loc : "/"+loc);
            if (url == null) {
                try {
                    URL codeBase = Environment.getCodeBase();
                    if (codeBase != null) {
                        // The codebase lookup needs a relative path, so a leading slash is
                        // removed.
                        url = new URL(codeBase, loc.startsWith("/") ? loc.substring(1) : loc);
                    }
                } catch (MalformedURLException e) {
                }
            }
            return url;
        }

        private static URL getDotFileURL(String loc) {
            URL url = null;
            File dotFile = DotfileUtil.getDotFile(loc);
            // A missing dot file is created empty, with its parent directories, unless
            // Environment.UNTRUSTED is set. That lets a new user location resolve to an empty
            // file. If it is set, or creation fails, the URL is null.
            if (dotFile.exists()) {
                try {
                    url = dotFile.toURI().toURL();
                } catch (MalformedURLException e) {
                }
            } else if (!Environment.UNTRUSTED) {
                try {
                    dotFile.getParentFile().mkdirs();
                    dotFile.createNewFile();
                    url = dotFile.toURI().toURL();
                } catch (IOException e) {
                    url = null;
                }
            }
            return url;
        }
        
        public boolean isValidURL() {
            return url != null;
        }
        
        /**
         * Loads template sets from URL.
         */
        public void load() {
            if (!isValidURL()) {
                return;
            }
            // Only file URLs are scanned. For other protocols no templates are read here, just the
            // name and location.
            if (url.getProtocol().equals("file")) {
                    processFile(toFile(url), set);
            } else {
                set.setName(url.getFile());
                set.setLocation(url.toString());
            }
        }
        
        private static File toFile(URL url) {
            try {
                // If the URL cannot be turned into a URI, the raw path from getFile is used
                // instead.
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                return new File(url.getFile());
            } catch (IllegalArgumentException e) {
                return new File(url.getFile());
            }
        }

        private boolean processFile(File sourceFile, TemplateSet tlf) {
            // Directories always return true, even empty ones, so they stay in the tree as
            // sub-sets holding no templates directly.
            if (sourceFile.isDirectory()) {
                tlf.setName(sourceFile.getName());
                // Uses the same protocol plus ":" plus path form that getValidPath produces.
                tlf.setLocation(url.getProtocol()+":"+sourceFile.getPath());
                tlf.setContainsTemplates(false);
                ArrayList<TemplateSet> tlfs = new ArrayList<TemplateSet>();
                tlf.setTemplateSets(tlfs);
                for (File dirFile : sourceFile.listFiles()) {
                    // Child sets take the root set's identifier, so every node in the tree shares
                    // it.
                    TemplateSet tlfi = new TemplateSet(this.set.getIdentifier());
                    if (processFile(dirFile, tlfi)) {
                        tlfs.add(tlfi);
                    }
                }
                return true;
            } else {
                tlf.setName(sourceFile.getName());
                tlf.setLocation(url.getProtocol()+":"+sourceFile.getPath());
                // Files are always named and located, but the parent adds them only when their
                // extension is a known molecule format.
                return isKnownFormat(sourceFile);
            }
        }
    }
    
   
}
