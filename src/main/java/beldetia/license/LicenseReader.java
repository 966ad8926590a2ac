/*
 * Collects license texts from several sources, verifies them into License records and answers
 * lookup, expiry and report queries about those records. read() gathers raw text in a fixed order
 * into the static cxlFileContents list: first the beldetia.license.url system property, then the
 * BELDETIA_LICENSE_URL environment variable, then, unless those switched it off, a classpath
 * resource and the user's dot directory. setLicense and setLicenseFile add to the same list, and
 * fetch() must run afterwards to pass each text through an XMLVerifier and fill the static
 * licenses list that the query methods scan. setLoggers must be called first, because the reading
 * paths log through installLogger, which starts as null.
 */
package beldetia.license;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class LicenseReader {

    /**
     * Raw license texts that have been collected but not yet verified; fetch() turns them into
     * entries of licenses.
     */
    private static ArrayList<LicenseFileContent> cxlFileContents = new ArrayList<LicenseFileContent>();

    static final String DEFAULT_LICENSE_FILE = "license.cxl";

    static final String DEFAULT_LICENSE_DIRECTORY = "licenses";

    /**
     * Verified licenses; every query and report method scans this list.
     */
    private static ArrayList<License> licenses = new ArrayList<License>();

    /**
     * Created on first use in verifyCXLContents and kept for later calls.
     */
    private static XMLVerifier verifier = null;

    /**
     * lastLicensePath and fullLicensePath are static and clear() does not reset them, so paths
     * from earlier reads are still present after a clear.
     */
    private static String lastLicensePath = "";

    private static String fullLicensePath = "";

    /**
     * Largest search limit seen across licenses; 0 until setJChemSearchPerMin accepts a value.
     */
    private static int maximumSearchPerMin = 0;

    private static Logger installLogger = null;

    private static Logger verifyLogger = null;

    /**
     * Instance field that decides whether read() looks at the built-in resource and the user home;
     * clear() does not reset it, so a value set to false by one read() call still applies to the
     * next call.
     */
    private boolean readUserHome = true;

    private final static String DEFAULT = "default";
    private LicenseReader() {
    }

    public static LicenseReader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setLoggers( Logger iLogger, Logger vLogger ) {
        installLogger = iLogger;
        verifyLogger = vLogger;
    }


    /**
     * Empties both license lists and reports "not read" to LicenseExceptionHandler; the path
     * fields, the search limit and the verifier are left as they are.
     */
    public void clear() {
        licenses.clear();
        cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().setLicenseRead( false );
    }

    /**
     * The order matters: readSystemProperty runs first, so a property can turn off the user-home
     * sources, and readEnvironmentVariable only turns them off when nothing was recorded before
     * it.
     */
    public void read() {
        readSystemProperty();
        readEnvironmentVariable();
        if ( readUserHome ) {
            readBuiltIn();
            readUserHome();
        }
    }

    /**
     * Verifies every collected text into the shared licenses list; call it after read(),
     * setLicense or setLicenseFile, because those only collect text.
     */
    public void fetch() throws LicenseProcessingException {
        for ( LicenseFileContent licenseFileContent : cxlFileContents )
            verifyCXLContents( new ByteArrayInputStream( licenseFileContent.getContent().getBytes()), licenseFileContent.isUrlPath(), licenses );
    }

    public synchronized int getJChemSearchPerMin() {
        return maximumSearchPerMin;
    }

    /**
     * "Unlimited" sets the limit to Integer.MAX_VALUE; a number only replaces the limit when it is
     * larger, and text that is not a number is ignored. Example: "50" followed by "20" leaves 50,
     * and after "Unlimited" no number can lower the limit.
     */
    void setJChemSearchPerMin(String searches) {
        if (searches.equals("Unlimited")) {
            maximumSearchPerMin = Integer.MAX_VALUE;
        } else {
            try {
                int searchNum = Integer.parseInt(searches);
                if (searchNum > maximumSearchPerMin) {
                    maximumSearchPerMin = searchNum;
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
    }


    /**
     * Marks the text as urlPath=true, so verification drops any license in it whose "Server Use"
     * restriction is "Not Allowed". Unlike addLicenseFileContent, it adds the text without
     * checking for an equal entry already in the list.
     */
    public synchronized void setLicense(String licenseFileContent) {
        cxlFileContents.add( new LicenseFileContent( licenseFileContent, true ) );
    }

    /**
     * The path is recorded before the file is opened, so it appears in the path fields even when
     * this throws code 3 (not found) or code 2 (read error). The content is only collected here;
     * fetch() must run before it appears in licenses.
     */
    public synchronized void setLicenseFile(String licenseFilePath) throws LicenseProcessingException {
        setLastLicensePath(licenseFilePath);
        installLogger.config("Setting license file: " + licenseFilePath);
        LicenseInputStream licenseInputStream = getInputStream( licenseFilePath );

        if ( licenseInputStream == null ) {
            installLogger.warning("License file not found: " + licenseFilePath);
            throw new LicenseProcessingException( 3, null, licenseFilePath);
        }

        try {
            addLicenseFileContent( licenseInputStream.getInputStream(), licenseInputStream.isUrlPath(), cxlFileContents );
        } catch (IOException ioe) {
            installLogger.warning("Problem reading license file: " + licenseFilePath);
            throw new LicenseProcessingException(2, ioe,licenseFilePath);
        }
    }


    /**
     * Reads and verifies a single file into local lists and returns the result without touching
     * the shared license lists. A source that cannot be opened gives an empty list instead of an
     * exception. Any failure, including a LicenseProcessingException from verification, is
     * rethrown as code 2 for this path.
     */
    public synchronized ArrayList<License> readLicensesFromFile(String filePath) throws LicenseProcessingException {
        ArrayList<LicenseFileContent> licenseFileContents = new ArrayList<LicenseFileContent>();
        ArrayList<License>             licenses = new ArrayList<License>();
        LicenseInputStream licenseInputStream = getInputStream( filePath );

        if ( licenseInputStream == null ) {
            return licenses;
        }

        try {
            addLicenseFileContent( licenseInputStream.getInputStream(), licenseInputStream.isUrlPath(), licenseFileContents );

            for ( LicenseFileContent licenseFileContent : licenseFileContents )
                verifyCXLContents( new ByteArrayInputStream( licenseFileContent.getContent().getBytes()), licenseFileContent.isUrlPath(), licenses );

        } catch ( Exception ioe ) {
            installLogger.warning("Problem reading license file: " + filePath);
            throw new LicenseProcessingException(2, ioe,filePath);
        }
        return licenses;
    }


    private void addLicensePath( String fileNameWithPath ) {
        // Joins paths with ';'. Example: "" then "a.cxl" gives "a.cxl", and adding "b.cxl" gives
        // "a.cxl;b.cxl".
        fullLicensePath = "".equals(fullLicensePath) ? fileNameWithPath : fullLicensePath + ";" + fileNameWithPath;
        LicenseReader.lastLicensePath = fileNameWithPath;
        LicenseExceptionHandler.getInstance().setLicensePath( lastLicensePath );
    }

    /**
     * Same effect as addLicensePath, but callable from outside; setLicenseFile uses it.
     */
    public void setLastLicensePath( String fileNameWithPath ) {
        fullLicensePath = "".equals(fullLicensePath) ? fileNameWithPath : fullLicensePath + ";" + fileNameWithPath;
        LicenseReader.lastLicensePath = fileNameWithPath;
        LicenseExceptionHandler.getInstance().setLicensePath( lastLicensePath );
    }

    public String getFullLicensePath() {
        return fullLicensePath;
    }

    public String getLastLicensePath() {
        return lastLicensePath;
    }


    /**
     * Returns a new list, so callers can change it without affecting the stored list, but the
     * License objects inside are the same ones the reader holds.
     */
    public synchronized ArrayList<License> getReadLicenses() {
        ArrayList<License> ret = new ArrayList<License>();
        ret.addAll(licenses);
        return ret;
    }

    /**
     * Matches the software name without regard to case and skips expired licenses; only the first
     * match is copied, because actualIndex stops any later one from replacing it. The result is a
     * new License with licensee, term, software and expiration date only, and it stays an empty
     * License when nothing matches.
     */
    public synchronized License getStrongestLicense(String software) {
        int actualIndex = -1;
        License result = new License();
        for (int i=0;i<licenses.size();i++) {
            License temp = licenses.get(i);
            if (temp.getSoftware().toLowerCase().equals(software.toLowerCase()) && !LicenseStateChecker.isExpired(temp)) {
                if (actualIndex == -1) {
                    actualIndex = i;
                    result.setLicensee(temp.getLicensee());
                    result.setLicenseTerm(temp.getLicenseTerm());
                    result.setSoftware(temp.getSoftware());
                    result.setExpirationDate(temp.getExpirationDate());
                }
            }
        }
        return result;
    }

    /**
     * A null software or term matches anything. The software comparison ignores case, but the term
     * must match exactly. Clones are returned, and if cloning fails, the clones collected so far
     * are returned.
     */
    public synchronized ArrayList<License> getLicenses(String software, String term) {
        License temp;
        ArrayList<License> licenseReturn = new ArrayList<License>();
        for (int i=0;i<licenses.size();i++) {
            temp = licenses.get(i);
            if (software == null || (temp.getSoftware().toLowerCase().equals(software.toLowerCase()))) {
                if (term == null || (temp.getLicenseTerm().equals(term))) {
                    try {
                        licenseReturn.add((License) temp.clone());
                    } catch (CloneNotSupportedException e) {
                        return licenseReturn;
                    }
                }
            }
        }
        return licenseReturn;
    }

    private void readSystemProperty() {
        String systemProperty = null;
        installLogger.config( "Searching for license file given with Java system property: beldetia.license.url" );
        try {
            systemProperty = System.getProperty("beldetia.license.url");
            if ( systemProperty != null ) {
                // An explicit property replaces the built-in and user-home sources, unless one of
                // its entries is "default" (see readPaths).
                readUserHome = false;
                readPaths(systemProperty);
            }
        } catch ( SecurityException e ) {
            installLogger.warning( "Reading Java system property is not allowed: " + systemProperty );
            return;
        }
    }

    /**
     * Entries are separated by ';'. The literal entry "default" is recorded as a path and switches
     * the built-in and user-home sources back on. Any other entry is tried as a URL first and then
     * as a file; entries that cannot be opened are skipped, and a path is recorded only after its
     * content has been read.
     */
    private void readPaths(String licensePath) {
        String [] paths = licensePath.split(";");

        for (int i=0; i< paths.length;i++) {

            if (DEFAULT.equals(paths[i]))   {
                addLicensePath(paths[i]);
                readUserHome = true;
            }
            else {
                LicenseInputStream licenseInputStream = getInputStreamFromVariable( paths[i] );
                if (licenseInputStream != null) {
                    try {
                        addLicenseFileContent( licenseInputStream.getInputStream(), licenseInputStream.isUrlPath(), cxlFileContents );
                        addLicensePath(paths[i]);
                        installLogger.config("Reading license file from: " + paths[i]);
                    } catch (IOException e) {
                        installLogger.warning("Reading file given as Java system property failed:" + paths[i]);
                    }
                }
            }
        }
    }
    private void readEnvironmentVariable() {
        String envPropNam = "BELDETIA_LICENSE_URL";
        String envVar = null;
        installLogger.config("Searching for license file given with environment variable: " + envPropNam );
        try {
            envVar = System.getenv( envPropNam );
            if ( envVar != null ) {
                // The user-home sources are turned off only when no path has been recorded yet.
                // Example: if the property was "default", lastLicensePath is "default" and the
                // user home stays enabled.
                if (readUserHome && "".equals(getLastLicensePath()) ) {
                    readUserHome = false;
                }
                readPaths(envVar);
            }
        } catch ( SecurityException e ) {
            installLogger.warning( "Reading environment variable is not allowed: " + envVar );
            return;
        }
    }

    /**
     * Reads the license file packaged on the classpath, flagged as not URL-based; a missing
     * resource or a read error makes it return false without logging a warning.
     */
    private boolean readBuiltIn() {
        InputStream licenseResourceStream = null;
        try {
            licenseResourceStream = Environment.getResourceAsStream( LicenseHandler.class, "/beldetia/license.cxl" );
            if ( licenseResourceStream == null )
                return false;
            installLogger.fine("Reading built-in license.cxl");
            addLicenseFileContent( licenseResourceStream, false, cxlFileContents );
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    public String getDefaultLicensePath() {
        return DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_FILE;
    }

    /**
     * Reads the default license.cxl first and then every entry of the licenses directory under the
     * dot directory; an entry that cannot be opened as a file is only logged by
     * readFileFromUserHome.
     */
    private void readUserHome() {
        try {
            readFileFromUserHome(getDefaultLicensePath());
            File licenses = new File(DotfileUtil.getDotDir() + File.separator + DEFAULT_LICENSE_DIRECTORY);
            if (licenses.exists() && licenses.isDirectory()) {
                File [] licenesFiles =licenses.listFiles();
                for (int i =0; i < licenesFiles.length;i++) {
                    readFileFromUserHome(licenesFiles[i].getPath());
                }
            }
        } catch ( SecurityException e ) {
            installLogger.warning( "Reading license.cxl file from user home is not allowed: " + lastLicensePath );
        }
    }

    /**
     * The path is recorded only when the file opens. A read error after that is logged at config
     * level, but the path stays recorded.
     */
    private void readFileFromUserHome(String path) {
        try {
            FileInputStream returnValue = new FileInputStream(path);
            addLicensePath(path);
            addLicenseFileContent( returnValue, false, cxlFileContents );
            installLogger.config("Reading license file from user home: " + path);
        }
        catch (IOException e) {
            installLogger.config("Reading license file from user home failed: " + path);
        }
    }

    /**
     * Marks the license as read before reading, so a read that fails still counts as read. Lines
     * are joined with "\n" and decoded with the platform default charset. A text equal to one
     * already in the target list is not added again; equality compares content only, so the same
     * text arriving first from a file and then from a URL keeps the flag of the first arrival. The
     * streams are closed only when reading succeeds.
     */
    private void addLicenseFileContent(InputStream inputStream, boolean urlPath, ArrayList<LicenseFileContent> licenses ) throws IOException {
        LicenseExceptionHandler.getInstance().setLicenseRead( true );

        String licenseFileContent = "";
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );

        String actual;
        while ( (actual = reader.readLine()) != null )
           licenseFileContent += actual + "\n";
        LicenseFileContent content = new LicenseFileContent(licenseFileContent,  urlPath );
        if ( !licenses.contains( content ) )
            licenses.add( content );

        reader.close();
        inputStream.close();
    }

    /**
     * Tries three sources in order: a file (urlPath=false), then a classpath resource, then a URL
     * (both urlPath=true). Returns null when the URL also fails or when a SecurityException
     * occurs.
     */
    private LicenseInputStream getInputStream(String path) {
        InputStream returnValue = null;
        try {
            File licenseFile = new File(path);
            returnValue =  new FileInputStream(licenseFile);
            installLogger.fine("Creating FileInputStream from " + path);
            return new LicenseInputStream(returnValue, false);
        } catch (FileNotFoundException e1) {
            returnValue =  Environment.getResourceAsStream( LicenseHandler.class, path );
            if (returnValue != null) {
                installLogger.fine("Creating ResourceStream from " + path);
                return new LicenseInputStream(returnValue, true);
            }
            installLogger.fine("Creating URLStream from " + path);
            return getURLStream(path);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Uses the opposite order from getInputStream: URL first, then file, with no classpath lookup.
     * A plain path such as "licenses/a.cxl" fails as a URL and is opened as a file.
     */
    private LicenseInputStream getInputStreamFromVariable(String value) {
        LicenseInputStream inputStream;
        inputStream = getURLStream(value);
        if ( inputStream != null )
            return inputStream;
        else {
            try {
                InputStream returnValue =  new FileInputStream(value);
                return new LicenseInputStream(returnValue, false);
            } catch (FileNotFoundException e1) {
                installLogger.config("FileInputStream could not created from " + value);
                return null;
            }
        }
    }

    /**
     * Any problem, such as a string with no URL scheme or a connection error, gives null instead
     * of an exception.
     */
    private LicenseInputStream getURLStream(String url) {
        try  {
            URL cxlURL = new URL(url);
            return new LicenseInputStream(cxlURL.openConnection().getInputStream(), true);
        } catch ( Exception e ) {
            installLogger.config("URL stream could not be created from " + url);
            return null;
        }
    }

    /**
     * A missing crypto algorithm is reported as code 4. Verifier errors that are already
     * LicenseProcessingException are rethrown unchanged; other errors become code 1 with
     * lastLicensePath, which may name a file other than the one being verified. Licenses that
     * contains() already finds are skipped, and licenses from URL sources with "Server Use" set to
     * "Not Allowed" are dropped. Each license kept is marked validated.
     */
    private synchronized void verifyCXLContents(InputStream in, boolean urlPath, ArrayList<License> theLicenses ) throws LicenseProcessingException {

        if ( verifier == null ) {
            try {
               verifier = new XMLVerifier();
            } catch ( NoSuchAlgorithmException e ) {
                installLogger.severe("Fatal error - required java cryptography algorithm is not available.");
                throw new LicenseProcessingException(4, e);
            }
        }

        License licenseData = null;
        ArrayList<License> lic;
        try {
            lic = verifier.verifyXML(in, verifyLogger);
        } catch (LicenseProcessingException lpe) {
            installLogger.warning(lpe.getMessage());
            throw lpe;
        } catch (Exception e) {
            installLogger.warning("Problem reading license file: " + lastLicensePath);
            throw new LicenseProcessingException(1, e,lastLicensePath);
        }
        for ( int i=0;i<lic.size();i++) {
            licenseData = lic.get(i);
            if ( !theLicenses.contains(licenseData) ) {
                if ( !(urlPath && licenseData.getRestriction("Server Use").equals("Not Allowed")) ) {
                    licenseData.validated = true;
                    theLicenses.add(licenseData);
                }
            }
        }
    }



    /**
     * One line per stored license, using its full license data, in list order.
     */
    public synchronized String report() {
        StringBuffer result = new StringBuffer();
        for (int i=0;i<licenses.size();i++) {
            result.append(licenses.get(i).getLicenseData());
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Static, and unlike getLicenses it matches software case-sensitively; null filters match
     * anything. Returns a fixed message instead of an empty string when nothing matches.
     */
    public static synchronized String report(String software, String term) {
        StringBuffer result = new StringBuffer();
        License temp;

        Iterator<License> iter = licenses.iterator();
        while (iter.hasNext()) {
            temp = (License) iter.next();
            if (software == null || (temp.getSoftware().equals(software))) {
                if (term == null || (temp.getLicenseTerm().equals(term))) {
                    result.append(temp.toString());
                    result.append("\n");
                }
            }
        }
        if (result.length() == 0) {
            result.append("License is not found with the given condition.");
        }
        return result.toString();
    }

    public synchronized String report(String software, String term, boolean expired) {
        StringBuffer result = new StringBuffer();
        License temp;

        Iterator<License> iter = licenses.iterator();
        while (iter.hasNext()) {
            temp = (License) iter.next();
            if (software == null || (temp.getSoftware().equals(software))) {
                if (term == null || (temp.getLicenseTerm().equals(term))) {
                    // Expiry is judged per product through isExpired(software), not per license.
                    // An expired license is therefore listed under expired=false when another
                    // license of the same product is still valid.
                    if (isExpired(temp.getSoftware()) == expired) {
                        result.append(temp.toString());
                        result.append("\n");
                    }
                }
            }
        }
        if (result.length() == 0) {
            result.append("License is not found with the given condition.");
        }
        return result.toString();
    }


    /**
     * A matching non-expired license that is not about to expire makes the answer false at once.
     * The answer is true only when at least one non-expired license exists and all of them are
     * about to expire. Example: one far-off license and one about to expire give false; none give
     * false.
     */
    public synchronized boolean isAboutToExpire(String software) {
        boolean aboutToExpire = false;
        for (int i=0;i<licenses.size();i++) {
            License temp = licenses.get(i);
            if (temp.getSoftware().toLowerCase().equals(software.toLowerCase())) {
                if (!LicenseStateChecker.isExpired(temp)) {
                    if (LicenseStateChecker.isAboutToExpire(temp)) {
                        aboutToExpire = true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return aboutToExpire;
    }


    /**
     * One timestamp is used for every check. The answer is true when no license matches or when
     * all matching licenses are expired, so an unknown product counts as expired.
     */
    public synchronized boolean isExpired(String software) {
        long now = System.currentTimeMillis();
        for (int i=0;i<licenses.size();i++) {
            License temp = licenses.get(i);
            if (temp.getSoftware().toLowerCase().equals(software.toLowerCase())) {
                if (!LicenseStateChecker.isExpired(temp, now)) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getValidationState(License compared) {
        return getValidationState(compared, System.currentTimeMillis());
    }

    /**
     * A time of 0 means now. The states are checked in order, Expired, then About to Expire, then
     * Invalid when the license is not in the stored list, so an expired license that is not stored
     * is still reported as Expired.
     */
    public String getValidationState(License compared, long time) {
        if ( time == 0 ) {
            return getValidationState( compared, System.currentTimeMillis() );
        }
        if ( LicenseStateChecker.isExpired( compared, time ) )
            return "Expired";
        else if ( LicenseStateChecker.isAboutToExpire( compared, time ) )
            return "About to Expire";
        else if ( !licenses.contains( compared ) )
            return "Invalid";
        return "Valid";
    }

    /**
     * Pairs an opened stream with a flag that records whether it came from a URL or a classpath
     * resource; the flag later decides whether "Server Use" restrictions apply.
     */
    private final class LicenseInputStream {

        private InputStream inputStream;
        private boolean urlPath;

        private LicenseInputStream(InputStream stream, boolean url) {
            inputStream = stream;
            urlPath = url;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }
    }


    /**
     * Holds one collected license text with its source flag; this is what cxlFileContents stores
     * until fetch() runs.
     */
    private final class LicenseFileContent {

        private String content;
        private boolean urlPath;

        private LicenseFileContent( String inputStream, boolean url ) {
            content = inputStream;
            urlPath = url;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isUrlPath() {
            return urlPath;
        }

        public void setUrlPath(boolean urlPath) {
            this.urlPath = urlPath;
        }

        /**
         * Equality compares only the text, so the same text from a file and from a URL counts as a
         * duplicate.
         */
        @Override
        public boolean equals(Object o) {
            if ( this == o )
                return true;
            if ( o == null || getClass() != o.getClass() )
                return false;

            LicenseFileContent that = (LicenseFileContent) o;

            if ( content != null ? !content.equals(that.content) : that.content != null )
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (urlPath ? 1 : 0);
            return result;
        }
    }


    /**
     * The instance is created when getInstance() first loads this holder class; JVM class
     * initialization guarantees that exactly one instance is built.
     */
    private static class SingletonHolder {

        private static final LicenseReader INSTANCE = new LicenseReader();

    }
}
