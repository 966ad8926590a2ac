/*
 * Checks how a viewer's storage reads records only when asked for and keeps a limited number in
 * its cache. A listener records each size change, with -1 marking that the size is final. The file
 * test reads three records out of order with capacity 2, checks which stay cached, counts the
 * records and asks for one past the end. A second test keeps an edited record through an eviction,
 * and a third checks that a scheduler's invokeAndWait waits for a task queued earlier.
 */
package beldetia.marvin.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.struc.MDocument;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The records of a viewer read on demand from a file, in a cache of limited size.
 */
public class MDocStorageTest {

    @Test
    public void readsRecordsOnDemandAndKeepsTheRecentOnes() throws Exception {
        File f = File.createTempFile("three", ".smi");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // Three SMILES records: ethanol, benzene and acetic acid.
        w.write("CCO ethanol\nc1ccccc1 benzene\nCC(=O)O acetic acid\n");
        w.close();
        MDocStorage st = new MDocStorage();
        final List<Integer> sizes = new ArrayList<Integer>();
        st.setListeners(new MDocStorage.Listener[] {new MDocStorage.Listener() {
            public void docProduced(MDocStorage s, beldetia.struc.MDocument d, int i) {
            }
            public void storageSizeChanged(MDocStorage s, int newSize, int fix) {
                sizes.add(newSize);
            }
            public void storageSizeFinalized(MDocStorage s) {
                // -1 is stored to mark the size being finalized, so the list's last entry shows
                // whether counting finished.
                sizes.add(-1);
            }
        }});
        st.setDocSource(new MolImporter(f.getPath()), 0, 0);
        // With room for two, reading a third record evicts one.
        st.setCacheCapacity(2);
        assertEquals("C2H4O2", st.getMainDoc(2).getMainMoleculeGraph().getFormula());
        assertEquals("C2H6O", st.getMainDoc(0).getMainMoleculeGraph().getFormula());
        // The reads go 2, 0, 1, so when record 1 arrives, 2 is the least recently used and is
        // dropped.
        assertEquals("C6H6", st.getMainDoc(1).getMainMoleculeGraph().getFormula());
        // the least recently used record (2) left the cache
        assertArrayEquals(new int[] {0, 1}, st.getCachedDocIndices());
        // Counting fixes the size at 3, and the finalize event must come after every size change.
        st.countRecords(null, 1, null, 0);
        assertEquals(3, st.getSize());
        assertEquals(Integer.valueOf(-1), sizes.get(sizes.size() - 1));
        try {
            // Index 3 is past the last record, so the read throws and the size stays 3.
            st.getMainDoc(3);
            fail("a record beyond the end was read");
        } catch (MDocStorage.RecordUnavailableException e) {
            assertEquals(3, st.getSize());
        }
    }

    @Test
    public void keepsAChangedRecordWhenOthersAreRead() throws Exception {
        // A cache capacity of one, passed to the constructor.
        MDocStorage st = new MDocStorage(1);
        st.setDocSource(new ArrayMDocSource(new MDocument[] {new MDocument(MolImporter.importMol("C")),
            new MDocument(MolImporter.importMol("N"))}), 0, 0);
        st.getMainDoc(0);
        MDocument edited = new MDocument(MolImporter.importMol("O"));
        st.setDoc(0, edited);
        // With capacity 1, reading record 1 would push record 0 out, but a changed record is kept.
        st.getMainDoc(1);
        // The same edited object, not a fresh read from the source.
        assertSame(edited, st.getMainDoc(0));
    }

    @Test
    public void invokeAndWaitWaitsForAnAlreadyQueuedTask() throws Exception {
        SequentialScheduler sch = new SequentialScheduler();
        final boolean[] ran = new boolean[1];
        Runnable task = () -> ran[0] = true;
        // The first task sleeps 300 ms, so the one queued next is still waiting when invokeAndWait
        // is called.
        sch.invokeLater(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }, 0);
        sch.invokeLater(task, 1);
        // The task is already queued; invokeAndWait must not return until it has run.
        sch.invokeAndWait(task);
        assertTrue(ran[0]);
    }
}
