/*
 * Wraps a molecule iterator so that its molecules can be traversed again after restart. On the
 * first pass each molecule comes from the wrapped iterator and is stored: in a memory list while
 * enough heap remains, then in a temporary file written in the given format. After restart,
 * molecules are served by position. Positions below the memory list size come from the list, and
 * the rest are read back in order from the file. Because the memory list stops growing once the
 * file is in use, the file holds the molecules that follow those in the list.
 */
package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CachedMoleculeIterator implements MoleculeIterator {
    private static final Logger logger = Logger.getLogger(CachedMoleculeIterator.class.getName());
    private static String cacheFilePrefix = "molcache";
    private MoleculeIterator it;
    private String format;
    /**
     * Free heap, in megabytes, below which new molecules go to the disk file instead of memory.
     */
    private double reserveMemorySize = 64; // MB

    private File cacheFile = null; // cache file temp file

    // number of Molecules returned either by the iterator or by the cache
    // on restart this is reset to 0; after the first pass cacheSize holds
    // the number of cached molecules
    private int index = 0;
    /**
     * Set only when first-pass hasNext finds the wrapped iterator exhausted; it bounds every later
     * pass.
     */
    private int cacheSize = 0;

    private boolean restarted = false; // restarted means this is not the first pass

    private ArrayList<Molecule> memCache = null;
    /**
     * Once false it stays false, because isMemoryCacheAvailable rechecks the heap only while this
     * is true.
     */
    private boolean memoryCacheAvailable = true;

    private MolExporter diskCacheWriter = null;
    private MolImporter diskCacheReader = null;

    private Runtime runtime = null;

    public CachedMoleculeIterator(MoleculeIterator it, String format, double reserveMemorySize) {
        this.it = it;
        this.format = format;
        this.reserveMemorySize = reserveMemorySize;
        this.index = 0;
        memCache = new ArrayList<Molecule>();
        runtime = Runtime.getRuntime();
    }

    public void restart() {
        index = 0;
        restarted = true; // once restarted, it will always read from the cache

        // Closing the reader makes the next disk read reopen the file, so the new pass starts
        // again from the file's first molecule.
        if (diskCacheReader != null) {
            try {
                diskCacheReader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot close importer.", e);
            }
            diskCacheReader = null;
        }
    }

    public Molecule next() {
        if (!hasNext()) {
            return null;
        }
        Molecule m = null;

        if (!restarted) {
            m = it.next(); // m read from the iterator

            if (isMemoryCacheAvailable()) {
                memCache.add(m);
            } else {
                // The temp file and its writer are created lazily, on the first molecule that does
                // not fit in memory; deleteOnExit also removes the file at JVM exit.
                if (diskCacheWriter == null) {
                    try {
                        cacheFile = File.createTempFile(cacheFilePrefix, null);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Temp file created:: " + cacheFile.getAbsolutePath());
                        }
                        cacheFile.deleteOnExit();
                        diskCacheWriter = new MolExporter(new BufferedOutputStream(new FileOutputStream(cacheFile)), format);
                    } catch (MolExportException e) {
                        throw new NoSuchElementException("Export error ocurred when writing file: " + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("File " + cacheFile.getAbsolutePath() + " cannot be created, or cannot write to file.");
                    }
                }
                try {
                    diskCacheWriter.write(m);
                } catch (MolExportException e) {
                    throw new NoSuchElementException("Export error ocurred when writing file: " + cacheFile.getAbsolutePath());
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot write to file: " + cacheFile.getAbsolutePath());
                }
            }
            index++;
        } else {
            // molecules within the memory cache are indexed by index
            if (index < memCache.size()) {
                m = memCache.get(index);
            } else {
                // m read from disk file
                if (diskCacheReader == null) {
                    try {
                        // The file is opened only after the memory list is used up, so reading
                        // starts with the file's first molecule, which sits at position
                        // memCache.size().
                        diskCacheReader = new beldetia.formats.MolImporter(cacheFile, format);
                    } catch (MolFormatException e) {
                        throw new NoSuchElementException("Cannot read file: " + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("Cannot read file: " + cacheFile.getAbsolutePath());
                    }
                }
                try {
                    m = diskCacheReader.read();
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot read file: " + cacheFile.getAbsolutePath());
                }
            }
            index++;
        }

        return m;
    }

    /**
     * Returns true if the cache not runs out of memory during caching mode, otherwise false.
     * Cache runs out of memory during caching mode if the remaining memory is less than or equal to reserveMemorySize.
     * @return whether molecules can still be cached in memory
     */
    private boolean isMemoryCacheAvailable() {
        // The heap is checked only when the list size is a multiple of 100, zero included, so the
        // first molecule and every hundredth one trigger a check; in between, the last result is
        // reused.
        if (memoryCacheAvailable && ((memCache.size() % 100) == 0)) {
            // Free memory counts unused heap plus the heap the JVM may still allocate, in whole
            // megabytes because the division is on longs; e.g. 30 MB free, 512 MB max and 256 MB
            // total give 286.
            double freemem = (runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory())) / (1024 * 1024);
            if (freemem < reserveMemorySize) {
                // A garbage collection is requested, and the check redone, before the cache gives
                // up on memory.
                runtime.gc();
                freemem = (runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory())) / (1024 * 1024);
            }
            memoryCacheAvailable = freemem > reserveMemorySize;
        }
        return memoryCacheAvailable;
    }

    public boolean hasNext() {
        if (!restarted) {
            // if the iterator has ended then cache is also ended
            boolean listAvail = it.hasNext();
            if (!listAvail) {
                // When the wrapped iterator ends, the writer is closed so the file is complete
                // before a later pass reads it; if closing fails, false is returned and cacheSize
                // is left unset.
                if (diskCacheWriter != null) {
                    try {
                        diskCacheWriter.close();
                    } catch (MolExportException e) {
                        logger.log(Level.WARNING, "Export error when closing file: " + cacheFile.getAbsolutePath(), e);
                        return false; // cache is not available
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Cannot close file: " + cacheFile.getAbsolutePath(), e);
                        return false; // cache is not available
                    }
                }
                cacheSize = index;
            }
            return listAvail;
        } else {
            // After restart the count comes from the first pass, not from the wrapped iterator.
            return index < cacheSize;
        }
    }

    public Throwable getThrowable() {
        return null;
    }

    public double estimateProgress() {
        if (!restarted) {
            return it.estimateProgress();
        } else {
            // Fraction of the cached molecules already served; e.g. 25 of 100 gives 0.25.
            return ((double)index) / cacheSize;
        }
    }

    /**
     * Releases the reader, the writer and the temp file when the object is collected.
     */
    protected void finalize() throws Throwable {
        if (diskCacheReader != null) {
            diskCacheReader.close();
        }

        if (diskCacheWriter != null) {
            diskCacheWriter.close();
        }

        if (cacheFile != null) {
            cacheFile.delete();
        }
    }
}
