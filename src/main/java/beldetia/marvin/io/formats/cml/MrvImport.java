/*
 * Turns MRV text into molecules. The first readMol call reads the whole input into one string,
 * parses it with a DOM parser and keeps the top-level molecule elements in a list; each call then
 * fills the given molecule from the next element of that list. fill builds the atoms, their
 * R-group attachment points and the bonds of one molecule element, keyed by their id attributes,
 * and passes that id map to readSgroups, which adds the S-groups and their brackets. For an
 * RgMolecule, readMol also fills one new molecule for each member of each Rgroup element.
 * initMolImport must come first, and it resets the list and the index.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.mdl.MolImport;
import beldetia.marvin.io.formats.mdl.MolfileUtil;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads Marvin documents (MRV), the plain part that {@link MrvExport} writes: the
 * <code>molecule</code> elements of the <code>MDocument</code>s with their atoms (element,
 * 2D or 3D coordinates, charge, isotope, radical, map number), bonds (order and wedge), S-groups
 * with their brackets, and the R-group definitions of a Markush structure.
 * Each call of {@link #readMol} reads the next molecule of the input.
 */
public class MrvImport extends MolImportModule {

    /**
     * Left open before '>' so that an MDocument tag with attributes also matches; parse cuts the
     * text from the first DOC_START to the end of the last DOC_END.
     */
    private static final String DOC_START = "<MDocument";
    private static final String DOC_END = "</MDocument>";

    private MolInputStream istream;
    /**
     * Null until the first readMol call parses the input; next is the index of the molecule
     * element that readMol fills next.
     */
    private List<Element> molecules;
    private int next;

    /**
     * Sets the input; it is read at the first {@link #readMol} call.
     * @param in the input
     */
    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
        istream = in;
        // Clearing the list makes the next readMol parse this new input rather than return
        // molecules of the previous one.
        molecules = null;
        next = 0;
    }

    /**
     * Reads the next molecule.
     * @param mol the molecule to fill
     * @return false if the input holds no more molecules
     * @throws MolFormatException if the XML is not well formed or an element is unknown
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // The whole input is read and parsed only once; later calls just step through the list.
        if (molecules == null) {
            molecules = parse(readAll());
        }
        if (next >= molecules.size()) {
            return false;
        }
        Element m = molecules.get(next++);
        mol.clearForImport("mrv");
        // DOM getAttribute gives an empty string for a missing attribute, so a missing title sets
        // no name here.
        String title = m.getAttribute("title");
        if (title.length() > 0) {
            mol.setName(title);
        }
        int dim = fill(m, mol);
        // Rgroup elements are children of the top molecule element and are read only into an
        // RgMolecule; a plain Molecule gets the root graph alone.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (!"Rgroup".equals(c.getNodeName())) {
                    continue;
                }
                Element r = (Element) c;
                // A missing rgroupID reads as 0 through number.
                int id = (int) number(r, "rgroupID");
                for (Node d = r.getFirstChild(); d != null; d = d.getNextSibling()) {
                    if ("molecule".equals(d.getNodeName())) {
                        Molecule member = new Molecule();
                        // The dimension is the highest over the root and all members: a 2D root
                        // with a 3D member gives 3.
                        dim = Math.max(dim, fill((Element) d, member));
                        member.valenceCheck();
                        rg.addRgroup(id, member);
                    }
                }
                // The range is set only when it was written, since MrvExport leaves out ">0"; the
                // group index is looked up after the members have been added under this id.
                if (r.hasAttribute("rlogicRange")) {
                    rg.setRlogicRange(rg.findRgroupIndex(id), r.getAttribute("rlogicRange"));
                }
            }
        }
        mol.setDim(dim);
        mol.valenceCheck();
        mol.setInputFormat("mrv");
        return true;
    }

    /**
     * Reads R-group definitions into an R-group molecule, simplified to a plain molecule when
     * the document has none.
     * @return a new R-group molecule
     */
    @Override
    public Molecule createMol() {
        // Returning an RgMolecule lets readMol take its R-group branch for molecules made here.
        return new RgMolecule();
    }

    /**
     * Adds the atoms and bonds of a molecule element to a graph: an R atom's group number
     * (<code>rgroupRef</code>) and R-group member attachment points (<code>attachmentPoint</code>
     * 1, 2 or both) too.
     * @return the dimension of the coordinates
     */
    private static int fill(Element m, Molecule mol) throws MolFormatException {
        // Only atoms and bonds directly under this element's atomArray and bondArray count, not
        // those of nested molecule elements.
        List<Element> atoms = children(m, "atomArray", "atom");
        List<Element> bonds = children(m, "bondArray", "bond");
        // Maps id attributes such as "a1" to atoms, and bonds and S-groups reach atoms only
        // through it. A repeated id leaves both atoms in mol, but only the later one can be
        // reached.
        Map<String, MolAtom> byId = new HashMap<String, MolAtom>();
        int dim = 0;
        for (Element e : atoms) {
            int z = MolAtom.numOf(e.getAttribute("elementType"));
            if (z < 0) {
                throw new MolFormatException("Unknown element \"" + e.getAttribute("elementType") + "\"");
            }
            MolAtom a = new MolAtom(z);
            // x3 takes precedence over x2, and dim only rises: one 3D atom makes the graph 3D, and
            // with no coordinates at all it stays 0.
            if (e.hasAttribute("x3")) {
                a.setXYZ(number(e, "x3"), number(e, "y3"), number(e, "z3"));
                dim = 3;
            } else if (e.hasAttribute("x2")) {
                a.setXY(number(e, "x2"), number(e, "y2"));
                dim = Math.max(dim, 2);
            }
            // Missing attributes read as 0, the same values that MrvExport leaves out.
            a.setCharge((int) number(e, "formalCharge"));
            a.setMassno((int) number(e, "isotope"));
            a.setAtomMap((int) number(e, "mrvMap"));
            String rad = e.getAttribute("radical");
            // Each radical name appears once in RADICALS, so at most one index matches; for
            // example, "trivalent" sets 3. An empty attribute matches none, since the null entries
            // never equal a string.
            for (int r = 0; r < MrvExport.RADICALS.length; r++) {
                if (rad.equals(MrvExport.RADICALS[r])) {
                    a.setRadical(r);
                }
            }
            if (e.hasAttribute("rgroupRef")) {
                a.setRgroup((int) number(e, "rgroupRef"));
            }
            byId.put(e.getAttribute("id"), a);
            mol.add(a);
        }
        // A second pass, run once every atom is in mol. MrvExport writes "both" for codes 1 and 2
        // together (3), so it adds both points.
        for (Element e : atoms) {
            String ap = e.getAttribute("attachmentPoint");
            MolAtom a = byId.get(e.getAttribute("id"));
            if (ap.equals("1") || ap.equals("both")) {
                a.addRgroupAttachmentPoint(1, 1);
            }
            if (ap.equals("2") || ap.equals("both")) {
                a.addRgroupAttachmentPoint(2, 1);
            }
        }
        for (Element e : bonds) {
            // "a1 a2" gives two ids; a single id leaves a2 null and fails below.
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            MolAtom a1 = byId.get(refs[0]);
            MolAtom a2 = refs.length > 1 ? byId.get(refs[1]) : null;
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Bad atomRefs2 \"" + e.getAttribute("atomRefs2") + "\"");
            }
            String order = e.getAttribute("order");
            int type;
            try {
                // "A" is aromatic; anything else must be an integer such as "2", the form
                // MrvExport writes.
                type = order.equals("A") ? MolBond.AROMATIC : Integer.parseInt(order);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Unknown bond order \"" + order + "\"");
            }
            MolBond b = new MolBond(a1, a2, type);
            // Only the first bondStereo under the bond counts: W maps to UP and H to DOWN as in
            // MrvExport, and anything else leaves no wedge.
            NodeList st = e.getElementsByTagName("bondStereo");
            String wedge = st.getLength() > 0 ? st.item(0).getTextContent().trim() : "";
            if (wedge.equals("W")) {
                b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            } else if (wedge.equals("H")) {
                b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
            }
            mol.add(b);
        }
        // S-groups come last because they refer to atoms through byId.
        readSgroups(m, mol, byId);
        return dim;
    }

    /**
     * Adds the S-groups written as <code>molecule</code> elements in a molecule element (see
     * {@link MrvExport}); abbreviated groups not marked <code>expanded</code> are contracted.
     */
    private static void readSgroups(Element m, Molecule mol, Map<String, MolAtom> byId)
            throws MolFormatException {
        // Holds only the groups read so far, so a parentRef is looked up among the molecule
        // elements before this one.
        Map<String, Sgroup> byRef = new HashMap<String, Sgroup>();
        // add(0, ...) reverses the order, so contraction runs from the last group to the first:
        // for superatoms sg1 and sg2, sg2 contracts first.
        List<SuperatomSgroup> contracted = new ArrayList<SuperatomSgroup>();
        for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!"molecule".equals(c.getNodeName())) {
                continue;
            }
            Element e = (Element) c;
            Integer type = MolfileUtil.getSgroupType(e.getAttribute("role"));
            if (type == null) {
                throw new MolFormatException("Unknown S-group type \"" + e.getAttribute("role") + "\"");
            }
            Sgroup sg = MolImport.createSgroup(mol, type);
            byRef.put(e.getAttribute("molID"), sg);
            // Only whether the expanded attribute is present counts, not its value.
            if (sg instanceof SuperatomSgroup && !e.hasAttribute("expanded")) {
                contracted.add(0, (SuperatomSgroup) sg);
            }
            for (String ref : words(e, "atomRefs")) {
                mol.setSgroupParent(atom(byId, ref), sg, true);
            }
            for (String ref : words(e, "attach")) {
                // An entry such as "a3:1" gives atom a3 and attachment code 1.
                String[] p = ref.split(":");
                atom(byId, p[0]).setAttach((int) number(p[1], "attach"), sg);
            }
            if (e.hasAttribute("title")) {
                sg.setSubscript(e.getAttribute("title"));
            }
            // A missing connect reads as 0, which MrvExport leaves out.
            sg.setConnectivity((int) number(e, "connect"));
            if (e.hasAttribute("parentRef")) {
                byRef.get(e.getAttribute("parentRef")).addChildSgroup(sg);
            }
            if (sg instanceof MultipleSgroup) {
                ((MultipleSgroup) sg).setMultiplier((int) number(e, "mult"));
                for (String ref : words(e, "patoms")) {
                    ((MultipleSgroup) sg).setRepeatingUnitAtom(atom(byId, ref), true);
                }
            }
            // text keeps a missing attribute as null, while a missing fieldData becomes an empty
            // string, the booleans become false and the tag becomes a space.
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                d.setFieldName(text(e, "fieldName"));
                d.setFieldType((int) number(e, "fieldType"));
                d.setData(e.getAttribute("fieldData"));
                d.setUnits(text(e, "units"));
                d.setContext(text(e, "context"));
                d.setQueryCode(text(e, "queryType"));
                d.setQueryOp(text(e, "queryOp"));
                d.setX(number(e, "x"));
                d.setY(number(e, "y"));
                d.setDataDetached(Boolean.parseBoolean(e.getAttribute("detached")));
                d.setAbsolutePlacement(Boolean.parseBoolean(e.getAttribute("absolute")));
                d.setUnitDisplayed(Boolean.parseBoolean(e.getAttribute("unitsShown")));
                d.setDisplayedChars((int) number(e, "chars"));
                d.setDisplayedLines((int) number(e, "lines"));
                d.setTag(e.getAttribute("tag").length() > 0 ? e.getAttribute("tag").charAt(0) : ' ');
                d.setPos((int) number(e, "pos"));
            }
            for (Node bn = e.getFirstChild(); bn != null; bn = bn.getNextSibling()) {
                if ("MBracket".equals(bn.getNodeName())) {
                    NodeList pl = ((Element) bn).getElementsByTagName("MPoint");
                    MPoint[] pts = new MPoint[pl.getLength()];
                    for (int k = 0; k < pts.length; k++) {
                        pts[k] = new MPoint(number((Element) pl.item(k), "x"), number((Element) pl.item(k), "y"));
                    }
                    // Two points at least are needed: the first and the last span the bracket
                    // before all points are set, so with four points those are pts[0] and pts[3].
                    if (pts.length < 2) {
                        throw new MolFormatException("A bracket needs its points");
                    }
                    MBracket b = new MBracket(pts[0], pts[pts.length - 1], 0);
                    b.setPoints(pts);
                    // Any type other than ROUND becomes square.
                    b.setType("ROUND".equals(((Element) bn).getAttribute("type")) ? MBracket.T_ROUND : MBracket.T_SQUARE);
                    sg.addBracket(b);
                }
            }
        }
        // Contracted after the loop, once every group has its atoms, attachments and brackets.
        for (SuperatomSgroup sg : contracted) {
            sg.contract(0);
        }
    }

    /** The words of an attribute, none if it is missing. */
    private static String[] words(Element e, String name) {
        // Trimming and the empty check avoid the single empty word that split gives for ""; " a1
        // a2 " gives a1 and a2.
        String v = e.getAttribute(name).trim();
        return v.length() == 0 ? new String[0] : v.split("\\s+");
    }

    /** The value of an attribute, null if it is missing. */
    private static String text(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static MolAtom atom(Map<String, MolAtom> byId, String ref) throws MolFormatException {
        MolAtom a = byId.get(ref);
        if (a == null) {
            throw new MolFormatException("Bad atom reference \"" + ref + "\"");
        }
        return a;
    }

    /**
     * Reads the whole input into memory, with a line feed after each line.
     */
    private String readAll() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = istream.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Parses the text, a whole document or the MDocument elements of one, and finds the
     * molecules at the top of each document.
     */
    private static List<Element> parse(String text) throws MolFormatException, IOException {
        // When both markers are found, the text from the first MDocument start to the end of the
        // last MDocument is wrapped in a cml root. This drops anything around it, such as the XML
        // header and the MarvinGUI settings; otherwise the text is parsed as it stands.
        int s = text.indexOf(DOC_START);
        int e = text.lastIndexOf(DOC_END);
        String xml = s >= 0 && e > s ? "<cml>" + text.substring(s, e + DOC_END.length()) + "</cml>" : text;
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE then fails the parse and is reported as a bad MRV document; a factory
            // that lacks this feature throws ParserConfigurationException, which is rethrown as an
            // IOException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = f.newDocumentBuilder();
            root = db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (SAXException ex) {
            throw new MolFormatException("Bad MRV document: " + ex.getMessage());
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
        List<Element> mols = new ArrayList<Element>();
        // getElementsByTagName returns all descendants in document order. Molecules whose parent
        // is a molecule (S-groups) or an Rgroup (members) are skipped here and left to readSgroups
        // and readMol.
        NodeList all = root.getElementsByTagName("molecule");
        for (int i = 0; i < all.getLength(); i++) {
            Element m = (Element) all.item(i);
            Node p = m.getParentNode();
            if (!"molecule".equals(p.getNodeName()) && !"Rgroup".equals(p.getNodeName())) {
                mols.add(m);
            }
        }
        return mols;
    }

    /** The grandchildren of an element under a child of the given name. */
    private static List<Element> children(Element e, String list, String item) {
        // Collects the children named item of every child named list, for example each atom of
        // atomArray.
        List<Element> r = new ArrayList<Element>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (list.equals(c.getNodeName())) {
                for (Node d = c.getFirstChild(); d != null; d = d.getNextSibling()) {
                    if (item.equals(d.getNodeName())) {
                        r.add((Element) d);
                    }
                }
            }
        }
        return r;
    }

    private static double number(Element e, String name) throws MolFormatException {
        return number(e.getAttribute(name), name);
    }

    private static double number(String v, String name) throws MolFormatException {
        try {
            // An empty value, which getAttribute gives for a missing attribute, counts as 0; "1e2"
            // gives 100.
            return v.length() == 0 ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Bad number \"" + v + "\" in attribute " + name);
        }
    }
}
