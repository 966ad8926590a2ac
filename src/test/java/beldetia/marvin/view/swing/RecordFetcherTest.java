/*
 * Builds a storage over three in-memory ethanol documents and a RecordFetcher with null
 * collaborators and no progress bar, starts its preread and expects the storage to count all three
 * records.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;

import org.junit.Test;

/**
 * Fetches the records of a view from its storage.
 */
public class RecordFetcherTest {

    @Test
    public void prereadCountsTheRecordsWithoutAProgressBar() throws Exception {
        MDocument[] docs = new MDocument[3];
        for (int i = 0; i < docs.length; ++i) {
            docs[i] = new MDocument(MolImporter.importMol("CCO"));
        }
        MDocStorage storage = new MDocStorage();
        storage.setDocSource(new ArrayMDocSource(docs), 0, 0);
        RecordFetcher fetcher = new RecordFetcher(storage, null, null, null, Integer.MAX_VALUE);
        fetcher.startPrereadIfNeeded();
        // Waiting on the fetcher's scheduler makes the size be read only after the scheduled
        // preread has finished.
        fetcher.getScheduler().waitForAll();
        assertEquals(3, storage.getSize());
    }
}
