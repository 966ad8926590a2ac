/*
 * Writes molecules as CDX into byte arrays and walks the binary stream to check its nesting. The
 * fields data and pos form a little-endian cursor: u16 reads two bytes at pos and advances it, so
 * each test sets both before it walks. The walk starts after the 28-byte header at depth 1, for
 * the document object. A zero tag closes an object, a tag with the top bit set opens one followed
 * by a 4-byte id, and any other tag is a property with a 16-bit length, or 0xffff followed by a
 * 32-bit length. Ending exactly at the last byte with depth 0 shows that every opened object was
 * closed.
 */
package beldetia.marvin.io.formats.cdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A molecule with a text box in its document, written as CDX through MolExporter.
 */
public class CDXExportTest {

    /**
     * Holds the bytes being walked; the first test later swaps in the bytes of the text property.
     */
    private byte[] data;
    private int pos;

    private int u16() {
        // Reads the low byte first, so the bytes 0x04 0x80 give the object tag 0x8004.
        int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return v;
    }

    @Test
    public void writesHeaderAtomsBondsAndStyledText() throws Exception {
        Molecule mol = MolImporter.importMol("C(C)O |(0,0,;1.5,0,;-0.75,1.3,)|");
        // Builds the document for its effect on mol, so that mol.getDocument() below has a
        // document to add the box to.
        new MDocument(mol);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, 3), new MPoint(2, 2));
        box.setText("HO");
        // With the cursor after "H", inserting "2" at offset 1 with sub-level -1 makes the text
        // "H2O", with the 2 as a subscript run between two plain runs.
        box.setCursorPos(1, false);
        MTextAttributes sub = new MTextAttributes();
        sub.setSubLevel(-1);
        box.getTextDocument().insertString(1, "2", sub);
        mol.getDocument().addObject(box);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "cdx");
        ex.write(mol);
        ex.close();
        data = out.toByteArray();

        assertEquals("VjCD0100", new String(data, 0, 8, StandardCharsets.US_ASCII));
        // After the 8 ASCII bytes the header continues with the bytes 4, 3, 2, 1.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOfRange(data, 8, 12));
        // walk the tagged objects and properties after the 28 byte header
        pos = 28;
        // Counts the objects still open; the stream begins inside the document object.
        int depth = 1; // the document object
        int nodes = 0, bonds = 0;
        List<byte[]> texts = new ArrayList<byte[]>();
        while (pos < data.length && depth > 0) {
            int tag = u16();
            if (tag == 0) {
                --depth;
            } else if ((tag & 0x8000) != 0) {
                // Skips the 4-byte object id that follows an object tag.
                pos += 4;
                ++depth;
                // Counts node (0x8004) and bond (0x8005) objects at any depth; "C(C)O" gives three
                // atoms and two bonds.
                nodes += tag == 0x8004 ? 1 : 0;
                bonds += tag == 0x8005 ? 1 : 0;
            } else {
                int len = u16();
                if (len == 0xffff) {
                    // Two further u16 values form the long length, low half first.
                    len = u16() | u16() << 16;
                }
                // Only properties with tag 0x0700 are kept; the test reads the last of them as the
                // text box's text.
                if (tag == 0x0700) {
                    texts.add(Arrays.copyOfRange(data, pos, pos + len));
                }
                pos += len;
            }
        }
        // An oversized property length would push pos past the end, so equality also shows that
        // every length fitted the stream.
        assertEquals("objects closed at the end of the stream", data.length, pos);
        assertEquals(0, depth);
        assertEquals(3, nodes);
        assertEquals(2, bonds);
        // the text box: three style runs (H, subscript 2, O) and the text
        byte[] t = texts.get(texts.size() - 1);
        data = t;
        pos = 0;
        // The property begins with the number of style runs; each run is five u16 values, so the
        // text starts at byte 2 + 3 * 10 = 32.
        assertEquals(3, u16());
        int[] starts = new int[3], faces = new int[3];
        for (int i = 0; i < 3; ++i) {
            starts[i] = u16();
            u16(); // font
            faces[i] = u16();
            u16(); // size
            u16(); // color
        }
        assertArrayEquals(new int[] {0, 1, 2}, starts);
        // Only the second run, the subscript "2", carries face bits (0x20).
        assertArrayEquals(new int[] {0, 0x20, 0}, faces);
        assertEquals("H2O", new String(t, pos, t.length - pos, StandardCharsets.US_ASCII));
    }

    @Test
    public void reactionFromSmilesIsWrittenWithItsArrow() throws Exception {
        RxnMolecule rxn = (RxnMolecule) MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
        MolExporter ex = new MolExporter(new ByteArrayOutputStream(), "cdx");
        ex.write(rxn);
        // The same exporter writes the reaction twice, before and after clean(2, null) lays it out
        // in 2D, and closes once.
        rxn.clean(2, null);
        ex.write(rxn);
        ex.close();
        // Midpoint x of the arrow; corner 1 of the second reactant's enclosing cube must lie left
        // of it, and corner 0 of the first product right of it.
        double x = (rxn.getReactionArrow()[0].x + rxn.getReactionArrow()[1].x) / 2;
        assertTrue(rxn.getComponent(RxnMolecule.REACTANTS, 1).getEnclosingCube()[1].x < x);
        assertTrue(rxn.getComponent(RxnMolecule.PRODUCTS, 0).getEnclosingCube()[0].x > x);
    }

    @Test
    public void repeatingUnitWithTwoBracketsClosesEveryObject() throws Exception {
        Molecule sru = MolImporter.importMol(beldetia.formats.MolImporterExporterTest.SRU);
        // The repeating unit borrowed from MolImporterExporterTest carries two brackets on its
        // first S-group, which is the case this walk checks.
        assertEquals(2, sru.getSgroup(0).getBrackets().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "cdx");
        ex.write(sru);
        ex.close();
        data = out.toByteArray();
        // The same walk as above, without counting nodes or bonds.
        pos = 28;
        int depth = 1;
        while (pos < data.length && depth > 0) {
            int tag = u16();
            if (tag == 0) {
                --depth;
            } else if ((tag & 0x8000) != 0) {
                pos += 4;
                ++depth;
            } else {
                int len = u16();
                if (len == 0xffff) {
                    len = u16() | u16() << 16;
                }
                pos += len;
            }
        }
        assertEquals(0, depth);
        assertEquals(data.length, pos);
    }
}
