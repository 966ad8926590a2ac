/*
 * Keeps, for each atom index, an array of 3D points, and ties the property to a graph through
 * setCoordDependent. It can be built from a map keyed by atoms, which are turned into indices with
 * mg.indexOf. It can also be built from an index-keyed map or from whitespace-separated text.
 * getMap turns the indices back into atoms of a given graph. The point data leaves as text through
 * convertToString, and through writeObject and readObject in its own binary form. transform
 * changes the stored points in place.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/*
 * The format:
 *
 * (<LF><atom id> <number of coord. points> (<float> <float> <float>)*)*
 */
public class MHCoords3DProp extends MProp implements MTransformable {
    private static final long serialVersionUID = 6646271128663088908L;
    
    /**
     * Maps an Integer atom index to a DPoint3 array; transient, so readObject rebuilds it.
     */
    private transient HashMap coordMap = new HashMap();
    
    
    public MHCoords3DProp(Map mba, MoleculeGraph mg) {
        for (Iterator it = mba.keySet().iterator(); it.hasNext();) {
            MolAtom ma = (MolAtom)it.next();
            DPoint3[] pts = (DPoint3[])mba.get(ma);
            // Keys on the atom's position in mg, so getMap only finds the right atoms when given a
            // graph with the same atom order.
            coordMap.put(new Integer(mg.indexOf(ma)), pts);
        }
        setCoordDependent(mg.getGrinvCC());
    }
    
    
    /**
     * Takes the map as given, keeping the same arrays; cloneProp passes in freshly copied arrays.
     */
    MHCoords3DProp(Map mba, long grinvCC) {
        for (Iterator it = mba.keySet().iterator(); it.hasNext();) {
            Integer index = (Integer)it.next();
            DPoint3[] pts = (DPoint3[])mba.get(index);
            coordMap.put(index, pts);
        }
        setCoordDependent(grinvCC);
    }
    
    
    public MHCoords3DProp(String s) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(s, " \t\r\n");
        try {
            while (st.hasMoreTokens()) {
                // For example, "5 2 0 0 0 1.5 0 0" stores key 5 with the two points (0,0,0) and
                // (1.5,0,0). If the text ends before a count is filled, StringTokenizer throws
                // NoSuchElementException, which is not caught here.
                int mi = Integer.parseInt(st.nextToken());
                int len = Integer.parseInt(st.nextToken());
                DPoint3[] dp3a = new DPoint3[len];
                
                for (int i = 0; i < len; i++) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    dp3a[i] = new DPoint3(x, y, z);
                }
                coordMap.put(new Integer(mi), dp3a);
            }
        } catch (NumberFormatException nfe) {
            // Only number-parsing errors are wrapped as MolFormatException.
            throw new MolFormatException(nfe);
        }
        setCoordDependent(0L);
    }
    
    
    public String convertToString(String name, int propertyVersion) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = coordMap.keySet().iterator(); it.hasNext();) {
            Integer ind = (Integer)it.next();
            DPoint3[] pts = (DPoint3[])coordMap.get(ind);
            // Each entry begins with a newline, which the parsing constructor treats as
            // whitespace, so the output can be read back. The entry order follows HashMap
            // iteration and is not fixed.
            sb.append('\n');
            sb.append(ind);
            sb.append(' ');
            sb.append(pts.length);
            for (int i = 0; i < pts.length; i++) {
                sb.append(' ');
                sb.append(pts[i].x);
                sb.append(' ');
                sb.append(pts[i].y);
                sb.append(' ');
                sb.append(pts[i].z);
            }
        }
        return sb.toString();
    }
    
    
    public Object getPropValue() {
        // HashMap.clone copies only the map, so the point arrays are still shared with this
        // property.
        return coordMap.clone();
    }
    
    
    /**
     * Getter for the coordinates keyed by atoms.
     * @param mg graph for which the values are being retrieved
     * @return coordinates in a map
     */
    public final Map getMap(MoleculeGraph mg) {
        Iterator it = coordMap.keySet().iterator();
        HashMap h = new HashMap();
        while (it.hasNext()) {
            Integer ind = (Integer)it.next();
            // An index is looked up in mg as is; the arrays put into the new map are the stored
            // ones, not copies.
            h.put(mg.getAtom(ind.intValue()), coordMap.get(ind));
        }
        return h;
    }
    
    
    /**
     * Getter for point array for a given atom.
     * @param id atom index
     * @return coordinates for the given atom
     */    
    public final DPoint3[] getPoints(int id) {
        // Returns null when the index has no entry.
        return (DPoint3[])coordMap.get(new Integer(id));
    }
    
    
    public String getPropType() {
        return "MHCoords3D";
    }
    
    
    public String getPropXSDType() {
        return "ENTITY";
    }
    
    
    public MProp cloneProp() {
        HashMap m = new HashMap();
        for (Iterator it = coordMap.keySet().iterator(); it.hasNext();) {
            Integer ind = (Integer)it.next();
            DPoint3[] pts = (DPoint3[])coordMap.get(ind);
            DPoint3[] cp = new DPoint3[pts.length];
            for (int i = 0; i < pts.length; i++) {
                // Each point is copied, so transforming the clone leaves this property's points
                // unchanged.
                cp[i] = new DPoint3(pts[i].x, pts[i].y, pts[i].z);
            }
            m.put(ind, cp);
        }
        // Carries over the grinvCC value, so the clone keeps the same dependency as the original.
        return new MHCoords3DProp(m, getGrinvCC());
    }
    
    
    public Object clone() {
        return cloneProp();
    }
    
    
    public void transform(CTransform3D t3d) {
        for (Iterator it = coordMap.values().iterator(); it.hasNext();) {
            DPoint3[] dp3a = (DPoint3[])it.next();
            for (int i = 0; i < dp3a.length; i++) {
                // The return value is ignored, so the points change only through what this call
                // does to the object it is given.
                t3d.transform(dp3a[i]);
            }
        }
    }
    
    
    private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException {
        // Deserialization skips the field initializer of this transient field, so the map has to
        // be created here before it is filled.
        coordMap = new HashMap();
        int d = is.readInt();
        for (int i = 0; i < d; i++) {
            int ind = is.readInt();
            int len = is.readInt();
            DPoint3[] dp3a = new DPoint3[len];
            for (int j = 0; j < len; j++) {
                double x = is.readDouble();
                double y = is.readDouble();
                double z = is.readDouble();
                dp3a[j] = new DPoint3(x, y, z);
            }
            coordMap.put(new Integer(ind), dp3a);
        }
    }
    
    /**
     * Writes the entry count, then for each entry the index, the point count and x, y, z as
     * doubles; readObject reads them back in the same order.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        Set keys = coordMap.keySet();
        Iterator it = keys.iterator();
        os.writeInt(keys.size());
        while (it.hasNext()) {
            Integer ind = (Integer)it.next();
            DPoint3[] dp3a = (DPoint3[])coordMap.get(ind);
            os.writeInt(ind.intValue());
            os.writeInt(dp3a.length);
            for (int i = 0; i < dp3a.length; i++) {
                os.writeDouble(dp3a[i].x);
                os.writeDouble(dp3a[i].y);
                os.writeDouble(dp3a[i].z);
            }
        }
    }
    
}
