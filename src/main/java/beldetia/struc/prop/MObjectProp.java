/*
 * Wraps a non-null object as a property that can be turned into text and back. convertToString
 * serializes the object with Java serialization and Base64-encodes the bytes. The String
 * constructor reverses this: it decodes the Base64 into a byte buffer, then deserializes it under
 * a class filter. Because the object is transient, the private readObject/writeObject pair writes
 * and reads it as a separate object whenever the property itself is Java-serialized. cloneProp
 * copies the held object reflectively when it can and otherwise shares it.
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
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Stores any object as Base64-encoded Java serialized data. Only strings,
 * boxed primitives and arrays of these or of primitives are read back.
 */
public class MObjectProp extends MProp {
    private static final long serialVersionUID = 4005646748655675692L;

    /** The classes that the serialized data may hold. */
    private static final ObjectInputFilter CLASS_FILTER =
        ObjectInputFilter.Config.createFilter("java.lang.String;java.lang.Number;"
            + "java.lang.Boolean;java.lang.Character;java.lang.Byte;java.lang.Short;"
            + "java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;!*");

    /**
     * Transient because the custom readObject/writeObject below carry it instead of default field
     * serialization.
     */
    private transient Object object;

    public MObjectProp(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "MObjectProp cannot be created with null argument");
        }
        this.object = object;
    }


    /**
     * Decodes in two passes: the whole Base64 stream is first read byte by byte into a ByteVector,
     * then those bytes are deserialized; the bytes of s come from the platform default charset.
     */
    public MObjectProp(String s) throws MolFormatException {
        InputStream is = new ByteArrayInputStream(s.getBytes());
        Base64InputStream bis = new Base64InputStream(is);
        ByteVector bv = new ByteVector();
        int c = -1;
        try {
            while ((c = bis.read()) != -1) {
                bv.addElement((byte)c);
            }
            bis.close();
        } catch (IOException ioe) {
            throw new MolFormatException(ioe);
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(bv.toArray());
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter has to be set before readObject, which is the call it applies to.
            ois.setObjectInputFilter(CLASS_FILTER);
            object = ois.readObject();
            ois.close();
        } catch (IOException ioe) {
            throw new MolFormatException(ioe);
        } catch (ClassNotFoundException cnfe) {
            throw new MolFormatException(cnfe);
        }
    }


    /**
     * name and propVersion are not used here; bos2.toString turns the Base64 bytes into text with
     * the platform default charset.
     */
    public String convertToString(String name, int propVersion)
            throws MolExportException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
        } catch (IOException ioe) {
            throw new MolExportException(ioe);
        }

        ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
        try {
            OutputStream os = new Base64OutputStream(bos2);
            os.write(bos.toByteArray());
            os.close();
        } catch (IOException ioe) {
            throw new MolExportException(ioe);
        }
        return bos2.toString();
    }


    public Object getPropValue() {
        return object;
    }


    public String getPropType() {
        return "object";
    }


    public String getPropXSDType() {
        return "ENTITY";
    }


    /**
     * If the object is Cloneable, its public clone method is called reflectively; any failure
     * leaves clonedObject as the same reference, so the original and the copy then share one
     * object.
     */
    public MProp cloneProp() {
        Object clonedObject = object;
        if (object instanceof Cloneable) {
            // try to clone
            Class cls = object.getClass();
            try {
                Method m = cls.getMethod("clone");
                clonedObject = m.invoke(object);
            } catch (Exception e) {
                // not clonable, don't clone
            }
        }
        return new MObjectProp(clonedObject);
    }


    public Object clone() {
        return cloneProp();
    }


    /**
     * Counterpart of writeObject below; both must handle exactly one object in the same order for
     * the transient field to be restored.
     */
    private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException {
        object = is.readObject();
    }


    private void writeObject(ObjectOutputStream os)
            throws IOException {
        os.writeObject(object);
    }
}
