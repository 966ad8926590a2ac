/*
 * STAND-IN, not the real services: a small local replacement for the two compound web services
 * that edu.galbero.util.WGet downloads molfiles from, the KEGG DBGET server
 * (http://www.genome.jp/dbget-bin/www_bget?-f+m+compound+<ID>) and the HMDB structures server
 * (http://structures.wishartlab.com/molecules/<ID>.mol), neither of which can be reached here.
 * It holds a small compound table and answers as an HTTP proxy target: started on a port, and
 * with the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) pointing
 * at it, WGet's unchanged URLs reach it as absolute-URI requests, routed on host, path and query.
 * A known ID gets its V2000 molfile; an unknown ID gets an empty reply, as the real services give.
 */
package compoundservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CompoundWebService {

    /** Host of the KEGG DBGET service. */
    public static final String KEGG_HOST = "www.genome.jp";
    /** Host of the HMDB structures service. */
    public static final String HMDB_HOST = "structures.wishartlab.com";

    /**
     * Only three compounds are held, so any other ID gets an empty reply here, while the real KEGG
     * and HMDB services serve their whole compound databases.
     */
    private static final Map<String, String> KEGG = new HashMap<>();
    private static final Map<String, String> HMDB = new HashMap<>();

    static {
        // pyruvate: CH3-C(=O)-C(=O)OH
        KEGG.put("C00022", molfile("C00022", false,
                new String[] {"C", "C", "C", "O", "O", "O"},
                new double[][] {{0, 0}, {1.299, 0.75}, {2.598, 0}, {1.299, 2.25}, {2.598, -1.5},
                        {3.897, 0.75}},
                new int[][] {{1, 2, 1, 0}, {2, 3, 1, 0}, {2, 4, 2, 0}, {3, 5, 2, 0}, {3, 6, 1, 0}}));
        // D-glucose (D-glucopyranose, anomeric carbon unspecified); atoms C1..C6, O1..O5 (ring), O6
        KEGG.put("C00031", molfile("C00031", true,
                new String[] {"C", "C", "C", "C", "C", "C", "O", "O", "O", "O", "O", "O"},
                new double[][] {{1.299, -0.75}, {0, -1.5}, {-1.299, -0.75}, {-1.299, 0.75},
                        {0, 1.5}, {0, 3.0}, {2.598, -1.5}, {0, -3.0}, {-2.598, -1.5},
                        {-2.598, 1.5}, {1.299, 0.75}, {1.299, 3.75}},
                new int[][] {{1, 2, 1, 0}, {2, 3, 1, 0}, {3, 4, 1, 0}, {4, 5, 1, 0}, {5, 11, 1, 0},
                        {11, 1, 1, 0}, {1, 7, 1, 0}, {2, 8, 1, 6}, {3, 9, 1, 1}, {4, 10, 1, 6},
                        {5, 6, 1, 1}, {6, 12, 1, 0}}));
        // L-lactic acid: (S)-CH3-CH(OH)-C(=O)OH
        HMDB.put("HMDB0000190", molfile("HMDB0000190", true,
                new String[] {"C", "C", "C", "O", "O", "O"},
                new double[][] {{0, 0}, {1.299, 0.75}, {2.598, 0}, {1.299, 2.25}, {2.598, -1.5},
                        {3.897, 0.75}},
                new int[][] {{1, 2, 1, 0}, {2, 3, 1, 0}, {2, 4, 1, 6}, {3, 5, 2, 0}, {3, 6, 1, 0}}));
    }

    private final HttpServer server;

    private CompoundWebService(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on all local addresses.
     * @param port the port, or 0 for any free one
     * @return the running stand-in
     */
    public static CompoundWebService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", CompoundWebService::handle);
        server.start();
        return new CompoundWebService(server);
    }

    /** @return the port the stand-in listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the stand-in. */
    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in on the port given as the first argument (default 8089). */
    public static void main(String[] args) throws IOException {
        CompoundWebService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Compound web services stand-in on port " + s.getPort()
                + "; use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        // a proxy request carries the absolute URI; a direct one only the Host header
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        if (host != null)
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String mol = answer(host, uri.getPath(), uri.getRawQuery());
        if (mol == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] body = mol.getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * The reply to a request: a molfile, "" for an unknown compound, null for no such service.
     */
    static String answer(String host, String path, String rawQuery) {
        if (KEGG_HOST.equals(host) && "/dbget-bin/www_bget".equals(path) && rawQuery != null) {
            // -f m compound <ID>: the molfile (format m) of an entry of the compound database
            String[] args = rawQuery.split("\\+");
            for (int i = 0; i < args.length; i++)
                args[i] = URLDecoder.decode(args[i], StandardCharsets.UTF_8);
            int n = args.length;
            boolean molFormat = false;
            for (int i = 0; i + 1 < n - 2; i++)
                if (args[i].equals("-f") && args[i + 1].equals("m"))
                    molFormat = true;
            if (!molFormat || !(args[n - 2].equals("compound") || args[n - 2].equals("cpd")))
                return null;
            return KEGG.getOrDefault(args[n - 1].toUpperCase(Locale.ROOT), "");
        }
        if (HMDB_HOST.equals(host) && path != null && path.startsWith("/molecules/")
                && path.endsWith(".mol")) {
            String id = path.substring("/molecules/".length(), path.length() - ".mol".length());
            // old five-digit IDs (HMDB00190) name the same entries as the seven-digit ones
            if (id.matches("HMDB\\d{5}"))
                id = "HMDB00" + id.substring(4);
            return HMDB.getOrDefault(id, "");
        }
        return null;
    }

    /**
     * Writes a V2000 molfile.
     * @param bonds rows of first atom, second atom, order, stereo (1 wedge, 6 hash), from 1
     */
    private static String molfile(String name, boolean chiral, String[] symbols, double[][] xy,
            int[][] bonds) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('\n');
        sb.append("  stand-in").append('\n');
        sb.append('\n');
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0%3d  0  0  0  0  0999 V2000\n",
                symbols.length, bonds.length, chiral ? 1 : 0));
        for (int i = 0; i < symbols.length; i++)
            sb.append(String.format(Locale.ROOT,
                    "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    xy[i][0], xy[i][1], 0.0, symbols[i]));
        for (int[] b : bonds)
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d  0  0  0\n", b[0], b[1], b[2], b[3]));
        sb.append("M  END\n");
        return sb.toString();
    }
}
