/*
 * Runs the items of an input producer on a fixed pool of worker threads and hands back their
 * results in the order the items were read. One feeder thread reads each item, waits for an idle
 * work unit, gives it the item, submits the unit's call to the pool and queues the future on a
 * bounded queue. The consumer takes entries from that queue in order and waits on each future, so
 * a slow item holds back later results without reordering them. A unit goes back to the idle queue
 * when its call ends, whether it returned or threw.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Creates concurrent processors.
 */
public final class ConcurrentProcessors {

    private ConcurrentProcessors() {
    }

    /**
     * Creates a processor that gives the results in the order of the items.
     * @param threadMode kept for the callers; every mode keeps the item order
     * @param producer the items
     * @param factory creates the work unit of each worker
     * @return the processor, not started
     */
    public static ConcurrentProcessor create(int threadMode, InputProducer producer,
                                             WorkUnitFactory factory) throws ExecutionException {
        return new Ordered(producer, factory);
    }

    /** Results in item order: a feeder thread queues one future per item. */
    private static final class Ordered implements ConcurrentProcessor {

        /**
         * Marker queued after the last entry; hasNext compares by identity, so no result or
         * exception can be taken for it.
         */
        private static final Object END = new Object();

        private final InputProducer producer;
        private final WorkUnitFactory factory;
        /**
         * Defaults to one worker per available processor; start reads it for the number of work
         * units, pool threads and the queue bound.
         */
        private int threads = Runtime.getRuntime().availableProcessors();
        private ExecutorService pool;
        private Thread feeder;
        private BlockingQueue<Object> results;
        /**
         * Entry taken from the queue but not yet handed out; null means none is held, so repeated
         * hasNext calls take only once.
         */
        private Object next = null;

        Ordered(InputProducer producer, WorkUnitFactory factory) {
            this.producer = producer;
            this.factory = factory;
        }

        @Override
        public void setWorkerThreadCount(int n) {
            // A count of 0 or below becomes 1.
            threads = Math.max(1, n);
        }

        @Override
        public void start() throws ExecutionException {
            // One unit per thread is made up front, and the feeder takes one before each submit,
            // so at most that many items are in work and a unit never runs two items at once.
            final BlockingQueue<WorkUnit> idle = new LinkedBlockingQueue<WorkUnit>();
            for (int i = 0; i < threads; i++) {
                try {
                    idle.add(factory.createWorkUnit());
                } catch (Exception e) {
                    throw new ExecutionException(e);
                }
            }
            pool = Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            // The bound is four entries per thread plus one, so 2 threads give 9; when the
            // consumer falls behind, put blocks the feeder and reading stops.
            results = new ArrayBlockingQueue<Object>(4 * threads + 1);
            feeder = new Thread(() -> {
                try {
                    while (producer.hasNext()) {
                        final Object item = producer.getNext();
                        // Blocks until a call returns its unit, which paces reading to the pool.
                        final WorkUnit wu = idle.take();
                        wu.setInput(item);
                        Future<Object> f = pool.submit(() -> {
                            try {
                                return wu.call();
                            } finally {
                                // Returned in finally, so a call that throws still frees its unit;
                                // otherwise the feeder's take would wait forever once every unit
                                // was lost.
                                idle.add(wu);
                            }
                        });
                        results.put(f);
                    }
                } catch (InterruptedException e) {
                    // The interruption comes from cleanup; the flag is restored and no error is
                    // queued.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    try {
                        // A failure of the producer or of setInput takes the place of a result, so
                        // getNext rethrows it at that position, after the entries queued before
                        // it.
                        results.put(e);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    try {
                        // This put throws if the feeder was interrupted, so the marker is queued
                        // only when the feeder ends by itself.
                        results.put(END);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            feeder.setDaemon(true);
            feeder.start();
        }

        @Override
        public boolean hasNext() throws InterruptedException {
            if (next == null) {
                next = results.take();
            }
            // After the marker, next keeps it, so later calls return false without blocking.
            return next != END;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getNext() throws InterruptedException, ExecutionException {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException();
            }
            Object o = next;
            next = null;
            if (o instanceof Exception) {
                throw new ExecutionException((Exception) o);
            }
            // Waits for that item's call; an exception thrown by the work unit reaches the caller
            // as the ExecutionException of Future.get.
            return ((Future<Object>) o).get();
        }

        @Override
        public void cleanup() throws InterruptedException {
            // The feeder is stopped first, so it submits nothing more before shutdownNow
            // interrupts running calls; the null checks let cleanup run before start.
            if (feeder != null) {
                feeder.interrupt();
                feeder.join();
            }
            if (pool != null) {
                pool.shutdownNow();
            }
        }
    }
}
