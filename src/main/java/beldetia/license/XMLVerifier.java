package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the License elements of a license file (.cxl, XML) and verifies the signature of each
 * against the license maker's public key. A license file looks like this:
 * <pre>
 * &lt;Licenses&gt;
 *   &lt;License&gt;
 *     &lt;Software&gt;Reactor&lt;/Software&gt;
 *     &lt;Licensee&gt;...&lt;/Licensee&gt;
 *     &lt;LicenseTerm&gt;Annual&lt;/LicenseTerm&gt;
 *     &lt;ExpirationDate&gt;2027-12-31&lt;/ExpirationDate&gt;
 *     &lt;Restriction name="Server Use"&gt;Allowed&lt;/Restriction&gt;
 *     &lt;Signature&gt;(base64)&lt;/Signature&gt;
 *   &lt;/License&gt;
 * &lt;/Licenses&gt;
 * </pre>
 * The signed data are the License element's children but the Signature, in document order, one
 * line each: the element name, the name attribute in brackets if any, "=" and the text.
 * <p>
 * Only the license maker holds the private key, and the public key that matches it is not part
 * of this source tree, so here no license verifies: every License element is rejected.
 */
class XMLVerifier {

    /**
     * The license maker's public key, X.509 encoded. It is not part of this source tree; without
     * it no signature can be verified.
     */
    private static final byte[] PUBLIC_KEY = null;

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final String KEY_ALGORITHM = "RSA";

    private final Signature signature;

    private final KeyFactory keyFactory;

    /**
     * @throws NoSuchAlgorithmException if the runtime lacks the signature algorithm
     */
    XMLVerifier() throws NoSuchAlgorithmException {
        // One Signature object serves every verify call of this verifier, so one XMLVerifier
        // should not be used by two threads at once.
        signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
    }

    /**
     * Parses the license file and returns its licenses once each has been verified. The first
     * license that does not verify aborts the whole file.
     * @param in the license file content
     * @param log the verification logger
     * @return the verified licenses, empty if the file holds none
     * @throws LicenseProcessingException if a license is unsigned or its signature does not verify
     */
    ArrayList<License> verifyXML(InputStream in, Logger log)
            throws LicenseProcessingException, ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        // Finds License elements at any depth, in document order, not only under a Licenses root.
        NodeList entries = doc.getElementsByTagName("License");
        ArrayList<License> result = new ArrayList<License>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            License license = new License();
            StringBuffer signedData = new StringBuffer();
            String signatureText = null;
            // Only direct child elements are read; text and comments between them are skipped and
            // do not enter the signed data.
            for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element field = (Element) n;
                String name = field.getTagName();
                // The trimmed text is both stored and signed, so whitespace around a value does
                // not change the signature.
                String value = field.getTextContent().trim();
                if (name.equals("Signature")) {
                    // With several Signature elements the last one is used.
                    signatureText = value;
                    continue;
                }
                // A missing name attribute gives an empty string, so no brackets are written.
                String restriction = field.getAttribute("name");
                signedData.append(name);
                if (restriction.length() > 0) {
                    signedData.append('[').append(restriction).append(']');
                }
                // Example: Software "Reactor" then Restriction name="Server Use" "Allowed" give
                // "Software=Reactor\nRestriction[Server Use]=Allowed\n". Changing the children's
                // order changes the signed data; unknown element names are signed but not stored.
                signedData.append('=').append(value).append('\n');
                if (name.equals("Software")) {
                    license.setSoftware(value);
                } else if (name.equals("Licensee")) {
                    license.setLicensee(value);
                } else if (name.equals("LicenseTerm")) {
                    license.setLicenseTerm(value);
                } else if (name.equals("ExpirationDate")) {
                    license.setExpirationDate(value);
                } else if (name.equals("Restriction")) {
                    license.setRestriction(restriction, value);
                }
            }
            // The first license that fails throws, and licenses already verified in this file are
            // dropped with the result list.
            if (!verify(signedData.toString(), signatureText)) {
                log.warning("License of " + license.getSoftware() + " failed verification");
                throw new LicenseProcessingException(LicenseProcessingException.INVALID_LICENSE,
                        new SignatureException("license of " + license.getSoftware()
                                + " does not verify against the license maker's key"),
                        LicenseReader.getInstance().getLastLicensePath());
            }
            log.fine("License of " + license.getSoftware() + " verified");
            result.add(license);
        }
        return result;
    }

    private boolean verify(String data, String signatureText) {
        // An absent or empty signature fails before any key is decoded.
        if (signatureText == null || signatureText.length() == 0 || PUBLIC_KEY == null) {
            return false;
        }
        try {
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(PUBLIC_KEY));
            signature.initVerify(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // The MIME decoder skips line breaks, so signature text wrapped over lines decodes;
            // malformed base64 throws IllegalArgumentException and is caught as a failed check.
            return signature.verify(Base64.getMimeDecoder().decode(signatureText));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
