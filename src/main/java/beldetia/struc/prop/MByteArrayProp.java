/*
 * Holds a byte array as a property value and moves it between memory, Base64 text and Java
 * serialization. Text input is decoded into a fresh array, and convertToString encodes the array
 * back into text. The array field is transient, so readObject and writeObject carry it in their
 * own length-prefixed form.
 */
package beldetia.struc.prop;

import beldetia.common.util.ByteVector;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.base64.Base64InputStream;
import beldetia.marvin.io.formats.base64.Base64OutputStream;
import beldetia.struc.MProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Byte array property, stored as Base64 text.
 */
public class MByteArrayProp extends MProp {
    private static final long serialVersionUID = -4046371792715339701L;
    
    /**
     * Never null once a constructor or readObject has run; each of those paths assigns it.
     */
    private transient byte[] byteValues;
    
    
    public MByteArrayProp(byte[] byteValues) {
        // A null argument throws NullPointerException here; the copy keeps later changes to the
        // caller's array out of this property.
        int len = byteValues.length;
        this.byteValues = new byte[len];
        System.arraycopy(byteValues, 0, this.byteValues, 0, len);
    }
    
    
    public MByteArrayProp(String s, int index, int propertyVersion)
            throws MolFormatException {
        InputStream is = new ByteArrayInputStream(s.getBytes());
        Base64InputStream bis = new Base64InputStream(is);
        ByteVector bv = new ByteVector();
        int c = -1;
        try {
            // Reads one byte at a time until the stream returns -1, and gathers the bytes in a
            // growable vector, since the decoded length is not known in advance.
            while ((c = bis.read()) != -1) {
                bv.addElement((byte)c);
            }
            bis.close();
        } catch (IOException ioe) {
            throw new MolFormatException(ioe);
        }
        byteValues = bv.toArray();
    }


    public int getPropArraySize() {
        return byteValues.length;
    }


    public String convertToString(String name, int propertyVersion) throws MolExportException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream os = new Base64OutputStream(bos);
        try {
            os.write(byteValues);
            os.close();
        } catch (IOException ioe) {
            throw new MolExportException(ioe);
        }
        // Closing the encoding stream before reading bos makes sure everything written has reached
        // the buffer.
        return bos.toString();
    }


    public Object getPropValue() {
        return byteValues;
    }
    
    
    public final byte[] getByteArray() {
        // Returns the stored array itself, not a copy, so the caller's changes to it alter this
        // property.
        return byteValues;
    }
    
    
    public String getPropType() {
        return "byte";
    }
    
    
    public String getPropXSDType() {
        return "byte";
    }
    
    
    public MProp cloneProp() {
        // Goes through the copying constructor, so the clone never shares its array with this one.
        return new MByteArrayProp(byteValues);
    }
    
    
    public Object clone() {
        return cloneProp();
    }
    
    
    private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException {
        // Must read in the same order writeObject writes: an int length, then that many single
        // bytes.
        int len = is.readInt();
        byte[] a = new byte[len];
        for (int i = 0; i < len; i++) {
            a[i] = is.readByte();
        }
        byteValues = a;
    }
    
    private void writeObject(ObjectOutputStream os) throws IOException {
        byte[] b = byteValues;
        os.writeInt(b.length);
        for (int i = 0; i < b.length; i++) {
            os.writeByte(b[i]);
        }
    }
    
}
