/*
 * Reads template sets from a file: location. A structure file gives a set of its templates. A
 * folder gives a parent set with one child set for each structure file. An editable location keeps
 * templates handed to it, while a fixed location reads its file and treats a missing file as
 * empty.
 */
package beldetia.marvin.sketch.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Template sets read from their location: a file of structures, and a folder of such files.
 */
public class TemplateSetLocationTest {

    /**
     * Writes each SMILES as a separate record of an MRV file. The exporter is closed before the
     * stream.
     */
    private static File writeSet(File dir, String name, String... smiles) throws Exception {
        File f = new File(dir, name);
        FileOutputStream os = new FileOutputStream(f);
        MolExporter ex = new MolExporter(os, "mrv");
        for (String s : smiles) {
            ex.write(MolImporter.importMol(s));
        }
        ex.close();
        os.close();
        return f;
    }

    @Test
    public void readsTheTemplatesOfAFileAndTheSetsOfAFolder() throws Exception {
        // The nanoTime suffix gives each run its own folder under the system temp directory.
        File dir = new File(System.getProperty("java.io.tmpdir"), "tsl" + System.nanoTime());
        dir.mkdirs();
        File rings = writeSet(dir, "rings.mrv", "C1CC1", "c1ccccc1", "C1CCCCC1");
        // A non-structure file in the folder, which the folder read must skip.
        new File(dir, "notes.txt").createNewFile();

        TemplateSetLocation loc = new TemplateSetLocation("Rings", "file:" + rings.getPath());
        TemplateSet set = loc.getTemplateSet();
        assertEquals("Rings", set.getName());
        ArrayList<Template> templates = set.getTemplates();
        assertEquals(3, templates.size());
        // Template 1 is benzene, and its six atoms show that the templates keep the file's order.
        assertEquals(6, templates.get(1).getMolecule().getAtomCount());

        // A folder gives one child set for each structure file; other files are left out.
        TemplateSet folder = new TemplateSetLocation("All", "file:" + dir.getPath()).getTemplateSet();
        assertFalse(folder.containsTemplates());
        assertEquals(1, folder.getTemplateSets().size());
        assertEquals("rings.mrv", folder.getTemplateSets().get(0).getName());
        assertEquals(3, folder.getTemplateSets().get(0).getTemplates().size());
    }

    @Test
    public void onlyEditableSetsTakeNewTemplates() {
        ArrayList<Template> list = new ArrayList<Template>();
        // Both locations point at a file that does not exist. The third constructor argument,
        // true, makes "mine" editable.
        TemplateSetLocation fixed = new TemplateSetLocation("Fixed", "file:/nonexistent/none.mrv");
        fixed.setTemplates(list);
        TemplateSetLocation mine = new TemplateSetLocation("Mine", "file:/nonexistent/none.mrv", true);
        mine.setTemplates(list);
        // The editable set hands back the very list it was given. The fixed one ignored
        // setTemplates.
        assertTrue(mine.getTemplateSet().getTemplates() == list);
        // A set whose file is missing is read as empty.
        assertTrue(fixed.getTemplateSet().getTemplates().isEmpty());
    }

    @Test
    public void readsAFolderWhoseUrlIsPercentEncoded() throws Exception {
        // The space in the folder name becomes %20 in toURI, so the location must decode the URL
        // to find the folder.
        File dir = new File(System.getProperty("java.io.tmpdir"), "tsl " + System.nanoTime());
        dir.mkdirs();
        writeSet(dir, "rings.mrv", "C1CC1");
        TemplateSet folder = new TemplateSetLocation("All", dir.toURI().toString()).getTemplateSet();
        assertEquals(1, folder.getTemplateSets().size());
    }
}
