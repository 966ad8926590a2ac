package beldetia.struc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Atom property container class.
 *
 */
public class ExtraAtomProperties implements Serializable {

    private static final long serialVersionUID = -1980229820290558380L;
    
    //The property is not set for this atom
    public static final int Q_NONE=-1;
    /**
     * Values up to Q_MAX are plain counts; the larger values are special query markers.
     */
    public static final int Q_MAX=254;
    public static final int Q_DEC=255;
    public static final int Q_TRUE=256;
    public static final int Q_INC=257;
    
    
    //The smallest special atom number
    public static final int ATNO_MIN=200;
    //The SMARTS hydrogen count
    public static final int SMARTS_H=200;
    //The valence
    public static final int SMARTS_VAL=201;
    //The connectivity
    public static final int SMARTS_CONN=202;
    //The number of smallest set of smallest rings
    public static final int SMARTS_RINGS=203;
    //The smallest ring size
    public static final int SMARTS_SRS=204;
    //The atom is aliphatic
    public static final int SMARTS_ALIPHATIC=205;
    //The atom is aromatic
    public static final int SMARTS_AROMATIC=206;
    //The atom has an arbitrary SMARTS string
    public static final int SMARTS_STRING=207;
    //The atom is an alias
    public static final int ATNO_ALIAS=208;
    //The attached value
    public static final int ATNO_VALUE=216;
    //The atom ID is direct atom-to-atom mapping
    public static final int ATNO_AAMAP=209;
    //The atom ID is direct atom-to-index mapping
    public static final int ATNO_AIMAP=210;
    //MDL substitution count
    public static final int MDL_SUBST=211;
    //MDL ring bond count
    public static final int MDL_RBCNT=212;
    //MDL unsaturation
    public static final int MDL_UNSAT=213;

    //The number of implicit H-s
    public static final int SMARTS_IMP_HYDR = 214;
    //The number of total connections
    public static final int SMARTS_EXP_CONN = 215;
    //The largest special atom number
    public static final int ATNO_MAX=ATNO_VALUE;
    
    /**
     * Only the low 15 bits of rgroupId are read, so a sign bit from the short cast is dropped.
     */
    static final int RGROUP_MASK=0x7fff;
    
    /**
     * The flags field packs attach (bits 0-1), reaction stereo (bits 2-3), stereo group type (bits
     * 10-11) and the isotope symbol flag (bit 12).
     */
    static final int ATTACH_OFF=0;
    static final int ATTACH_MASK=0x0003;
    
    static final int RXNSTEREO_OFF=2;
    static final int RXNSTEREO_MASK=0x000C;

    static final int STGRP_TYPE_OFF=10;
    static final int STGRP_TYPE_MASK=0x0C00;

    static final int ISOTOPE_SPEC_SYM_FLAG=0x1000;
    
    /**
     * countFlags packs charge (bits 0-7), implicit H count (bits 8-15) and stereo group number
     * minus one (bits 16-31).
     */
    static final int CHARGE_OFF=0;
    static final int CHARGE_MASK=0x00ff;
    /**
     * Charge is stored with this offset, so the starting countFlags means charge 0.
     */
    private static final int CHARGE0=128;
    
    static final int HCOUNT_OFF=8;
    static final int HCOUNT_MASK=0xff00;
    
    static final int STGRP_NUMBER_OFF=16;
    static final int STGRP_NUMBER_MASK=0xffff0000;
    
    static final int LINKNODE_MINREP_MASK = 0x0000ffff;
    static final int LINKNODE_MAXREP_OFF = 16;
    static final int LINKNODE_MAXREP_MASK = 0xffff0000;
    static final int LINKNODE_OUTERBOND_1_MASK = 0x0000ffff;
    static final int LINKNODE_OUTERBOND_2_OFF = 16;
    static final int LINKNODE_OUTERBOND_2_MASK = 0xffff0000;
    
    static final int EXTRARGB_MASK=0xffffffff;
    static final int EXTRARGB_OFF=32;

    public static final int LP_NOT_SET = -1;
    public static final int RD_NOT_SET = -2;
    public static final int UNDEFINED = -3;
    public static final int MAX_LP_COUNT = 4;


    Sgroup attachParentSgroup=null;

    short valence1=0;

    /**
     * Part of equals and copied by clone and merge.
     */
    int order = 0;
    
    Map<String,Object> qprops=null;
    
    String querystr=null;
    
    String aliasstr=null;

    String extrastr=null;
    
    //Extra rgb values
    long extrargbs=0;

    private int[] list=null;
    
    private int flags=0;

    private short rgroupId=0;

    /**
     * Starts at CHARGE0 so a new object reads as charge 0, H count 0 and stereo group number 1.
     */
    private int countFlags=CHARGE0;

    //Minimum (low 16 bits) and maximum (high 16 bits) repetitions, each stored minus one
    private int repetitionBits=0;
    //Outer bond indexes plus one: the first in the low 16 bits, the second in the high 16 bits
    private int linkNodeOuterBonds=0;

    private int electronProp=UNDEFINED;

    private Map<String,Object> temporaryObjects=null;

    
    public ExtraAtomProperties() {
    }

    
    Object getQProp(String key) {
        Map qprops=this.qprops;
        return (qprops!=null) ? qprops.get(key) : null;
    }
    
    
    int getQPropAsInt(String key) {
        Map qprops=this.qprops;
        Integer num=(qprops!=null) ? (Integer)qprops.get(key) : null;
        return (num!=null) ? num.intValue() : Q_NONE;
    }
    
    
    int[] getList() {
        // An empty list is reported as null, the same as no list.
        if (list==null || list.length==0) {
            return null;
        }
        
        // The caller gets a copy, so changing it does not change this object.
        int[] retlist=new int[list.length];
        for (int i=0;i<list.length;i++) {
            retlist[i]=list[i];
        }

        return retlist;
    }

    
    /**
     * Only the first size elements are copied; inlist must hold at least that many.
     */
    void setList(int[] inlist,int size) {
        if (inlist==null || size<=0) {
            list=null;
        } else {
            list=new int[size];
            for (int i=0;i<size;i++)
                list[i]=inlist[i];
        }
    }

    
    void setList(int[] val) {
        if (val!=null) {
            setList(val,val.length);
        } else {
            list=null;
        }

    }

    
    void setQProp(String key,Object value) {
        Map qprops=this.qprops;
        if (value==null) {
            if (qprops!=null) {
                qprops.remove(key);
                // The map is dropped when it empties, so a null qprops means no query properties.
                if (qprops.isEmpty()) this.qprops=null;
            }
        } else {
            if (qprops==null) qprops=this.qprops=new LinkedHashMap<String,Object>();
            qprops.put(key,value);
        }
    }


    boolean isQuery()
    {
        return hasKnownQueryProps() || querystr!=null;
    }


    boolean hasKnownQueryProps()
    {
        if (qprops==null) {
            return false;
        }
        for (Iterator<String> keys=qprops.keySet().iterator();keys.hasNext();) {
            String str=keys.next();
            if (str.length()==1) {
                // A one-letter key counts only if its letter is in this set; of the longer keys
                // only "rb" counts.
                if ("HXRrasuhDc".indexOf(str.charAt(0))>=0) return true;
            } else {
                if ("rb".equals(str)) return true;
            }
        }
        return false;
    }


    int getRgroup() {
        return rgroupId & RGROUP_MASK;
    }

    
    void setRgroup(int rg) {
        rgroupId=(short)rg;
    }
    
    
    int getAttach() {
        return (flags & ATTACH_MASK) >> ATTACH_OFF;
    }
    
    
    void setAttach(int attach) {
        flags=(flags & ~ATTACH_MASK) | ((attach<<ATTACH_OFF) & ATTACH_MASK);
    }
    
    
    int getReactionStereo() {
        return (flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF;
    }
    
    
    void setReactionStereo(int stereo) {
        flags=(flags & ~RXNSTEREO_MASK) | ((stereo<<RXNSTEREO_OFF) & RXNSTEREO_MASK);
    }
    
    
    /**
     * Returns the stereo group type.
     *
     * @see #setStereoGroupType(int)
     */
    public int getStereoGroupType() {
        return (flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF;
    }
    
    
    /**
     * Sets the stereo group type.
     */
    public void setStereoGroupType(int type) {
        flags=(flags & ~STGRP_TYPE_MASK) | ((type<<STGRP_TYPE_OFF) & STGRP_TYPE_MASK);
    }
    
    
    /**
     * Returns 1-based stereo group number.
     *
     * @see #setStereoGroupNumber(int)
     */
    public int getStereoGroupNumber() {
        // The field is read with a signed shift, but the number was stored as number-1 in the
        // upper bits, so for example 3 is stored as 2 and read back as 3.
        return ((countFlags & STGRP_NUMBER_MASK) >> STGRP_NUMBER_OFF) + 1;
    }


    /**
     * Sets stereo group number.
     *
     * @param number 1-based number, e.g. both AND and OR groups can have number 1
     * @see #getStereoGroupNumber()
     */
    public void setStereoGroupNumber(int number) {
        if (number < 1) {
            throw new IllegalArgumentException("Invalid stereochemical group number "+number);
        }
        // Numbers below 1 throw; larger numbers lose their upper bits when shifted into the 16-bit
        // field.
        countFlags=(countFlags & ~STGRP_NUMBER_MASK) | (((number-1)<<STGRP_NUMBER_OFF) & STGRP_NUMBER_MASK);
    }


    boolean isSpecIsotopeSymbolPreferred() {
        return (flags & ISOTOPE_SPEC_SYM_FLAG)!=0;
    }
    

    void setSpecIsotopeSymbolPreferred(boolean spec) {
        if (spec) {
            flags |= ISOTOPE_SPEC_SYM_FLAG;
        } else {
            flags &= ~ISOTOPE_SPEC_SYM_FLAG;
        }
    }

    
    //Formal charge is always stored in the 0-255 range (internal)
    //Given by the range 0-127: -128 - -1
    //Given by the range 128-255: 0 - 127
    int getCharge() {
        // Stored as charge+128 in 8 bits: charge -1 is kept as 127 and charge 2 as 130; values
        // outside -128..127 wrap.
        return ((countFlags & CHARGE_MASK) >> CHARGE_OFF) - CHARGE0;
    }
    
    
    void setCharge(int charge) {
        countFlags=(countFlags & ~CHARGE_MASK) | (((charge+CHARGE0)<<CHARGE_OFF) & CHARGE_MASK);
    }
    
    
    int getImplicitHcount() {
        return (countFlags & HCOUNT_MASK) >> HCOUNT_OFF;
    }

    
    void setImplicitHcount(int hcount) {
        // Setting a plain count drops any "H" query property so the two cannot disagree.
        setNonQueryImplicitHcount(hcount);
        if (qprops!=null)
            qprops.remove("H");
    }
    
    
    void setNonQueryImplicitHcount(int hcount) {
        // Only the low 8 bits of hcount are kept, so 256 is stored as 0.
        countFlags=(countFlags & ~HCOUNT_MASK) | ((hcount<<HCOUNT_OFF) & HCOUNT_MASK);
    }


    /**
     * Gets the minimum number of repetitions.
     *
     * @return 1-based minimum repetition value
     */
    int getMinRepetitions() {
        return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
    }


    /**
     * Sets the minimum number of repetitions.
     *
     * @param value 1-based minimum repetition value
     * @throws IllegalArgumentException if value is out of range
     */
    void setMinRepetitions(int value) throws IllegalArgumentException {
        // Allowed range is 1 to 65536, stored as value-1 in the low 16 bits.
        if (value<1 || value>LINKNODE_MINREP_MASK+1) {
            throw new IllegalArgumentException("illegal link node minimum repetition value "+value);
        }
        repetitionBits = (repetitionBits & ~LINKNODE_MINREP_MASK) | (value-1);
        // Raises the maximum when needed, so the minimum is never above the maximum.
        if (getMaxRepetitions() < value) {
            setMaxRepetitions(value);
        }
    }


    /**
     * Gets the maximum number of repetitions.
     * The maximum number of repetitions cannot be less than the minimum number of repetitions.
     *
     * @return maximum repetition value
     */
    int getMaxRepetitions() {
        // Unsigned shift, since the maximum can fill the top bit of the int.
        return ((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF) + 1;
    }


    /**
     * Sets the maximum number of repetitions.
     *
     * @param value 1-based maximum repetition value
     * @throws IllegalArgumentException if value is out of range
     */
    void setMaxRepetitions(int value) throws IllegalArgumentException {
        if (value<1 || value>LINKNODE_MINREP_MASK+1) {
            throw new IllegalArgumentException("illegal link node maximum repetition value "+value);
        }
        // Keeps the low 16 bits (minimum) and replaces the high 16 bits, so maximum 65536 fills
        // the top bit.
        repetitionBits = (repetitionBits & LINKNODE_MINREP_MASK) | ((value-1) << LINKNODE_MAXREP_OFF);
        // Lowers the minimum when needed; the recursive call ends because the maximum is then not
        // below it.
        if (getMinRepetitions() > value) {
            setMinRepetitions(value);
        }
    }


    /**
     * Returns the outer bond of the link node at the specified parameter. There are two outer bonds
     * for each link node.
     *
     * @param parameter 0 or 1
     * @return a non-negative 0-based bond index, or -1 if that outer bond is associated to no new bond.
     * @throws IllegalArgumentException if the parameter is not 0 or 1
     */
    int getLinkNodeOuterBondIdx(int parameter) {
        int v;
        if (parameter==0) {
            v=linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
        } else if (parameter==1) {
            v=(linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK) >>> LINKNODE_OUTERBOND_2_OFF;
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index "+parameter);
        }
        // Stored as index+1 so that 0 means none: a stored 0 gives -1 and a stored 5 gives 4.
        return v-1;
    }


    /**
     * Sets outer bond index of the link node at the specified parameter.
     *
     * @param parameter 0 or 1
     * @param value a non-negative 0-based bond index, or -1 for none.
     * @throws IllegalArgumentException if the parameter is not 0 or 1 or the value is out of range
     */
    void setLinkNodeOuterBondIdx(int parameter, int value) {
        // Checked before the parameter, so a bad value throws even when the parameter is also
        // wrong.
        if (value<-1 || value>LINKNODE_OUTERBOND_1_MASK-1) {
            throw new IllegalArgumentException("illegal link node outer bond "+value);
        }
        if (parameter==0) {
            linkNodeOuterBonds = (linkNodeOuterBonds & ~LINKNODE_OUTERBOND_1_MASK) | (value + 1);
        } else if (parameter==1) {
            linkNodeOuterBonds = (linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK) | ((value + 1) << LINKNODE_OUTERBOND_2_OFF);
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index "+parameter);
        }
    }

    
    @Override
    public boolean equals(Object obj){
    	if(!(obj instanceof ExtraAtomProperties)){
    		return false;
    	}
    	ExtraAtomProperties eap = (ExtraAtomProperties)obj;
    	return 
    		compareObjects(qprops, eap.qprops) &&
    		compareObjects(querystr, eap.querystr) &&
    		compareObjects(aliasstr, eap.aliasstr) &&
    		compareObjects(extrastr, eap.extrastr) &&
    		compareObjects(list, eap.list) &&
    		extrargbs==eap.extrargbs &&
    		flags==eap.flags &&
    		rgroupId==eap.rgroupId &&
    		countFlags==eap.countFlags &&
    		repetitionBits == eap.repetitionBits &&
    		linkNodeOuterBonds == eap.linkNodeOuterBonds &&
    		electronProp == eap.electronProp &&
    		order == eap.order;
    }
    
    
    private static boolean compareObjects(Object o1, Object o2){
    	if(o1==null && o2==null)
    		return true;
    	if(o1==null || o2==null)
    		return false;
    	if(o1 instanceof Map){
    		if(!(o2 instanceof Map))
    			return false;
    		Map m1 = (Map)o1;
    		Map m2 = (Map)o2;
			if(m1.size()!=m2.size())
				return false;
			// Values are compared with equals on m1's value; a key missing in m2 gives a null
			// there and so false.
			for(Object key : m1.keySet()){
				if(!m1.get(key).equals(m2.get(key)))
					return false;
			}
    		return true;
    	}else if(o1 instanceof int[]){
			if(!(o2 instanceof int[]))
				return false;
    	    int[] isArray1 = (int[]) o1;
    	    int[] isArray2 = (int[]) o2;
			if(isArray1.length!=isArray2.length)
				return false;
    	    for(int i=0; i<isArray1.length; i++){
    	        if(isArray1[i]!=isArray2[i])
    	            return false;
    	    }
    	    return true;
		}
		return o1.equals(o2);
    }

    
    public Object clone() {
        ExtraAtomProperties eap=new ExtraAtomProperties();
        eap.valence1=valence1;
        // The map is copied at the top level only; the values inside are shared.
        eap.qprops=(qprops!=null) ? new LinkedHashMap<String,Object>(qprops) : null;
        eap.list=getList();
        eap.querystr=querystr;
        eap.aliasstr=aliasstr;
        eap.extrastr=extrastr;
        eap.extrargbs=extrargbs;
        eap.countFlags=countFlags;
        eap.flags=flags;
        eap.rgroupId=rgroupId;
        eap.repetitionBits = repetitionBits;
        eap.linkNodeOuterBonds = linkNodeOuterBonds;
        eap.electronProp = electronProp;
        eap.order = order;
        return eap;
    }
    
    /**
     * Only fields that hold their default are filled from eap, so values already set here win.
     */
    public void merge(ExtraAtomProperties eap) {
        if(eap==null)
            return;
        
        if(valence1==0)
            valence1=eap.valence1;
        if(list==null)
            list=eap.getList();
        if(querystr==null)
            querystr=eap.querystr;
        if(aliasstr==null)
            aliasstr=eap.aliasstr;
        if(extrastr==null)
            extrastr=eap.extrastr;
        if(extrargbs==0)
            extrargbs=eap.extrargbs;
        
        if(getCharge()==0)
            setCharge(eap.getCharge());
        if(getImplicitHcount()==0 && (qprops==null || !qprops.containsKey("H")))
            setImplicitHcount(eap.getImplicitHcount());

        // Runs before the type is merged below, and replaces the group number even when one is
        // already set here.
        if(getStereoGroupType()<=1) {
            setStereoGroupNumber(eap.getStereoGroupNumber());
        }

        if(getRgroup()==0) {
            setRgroup(eap.getRgroup());
        }
        if(getAttach()==0) {
            setAttach(eap.getAttach());
        }
        if(getReactionStereo()==0) {
            setReactionStereo(eap.getReactionStereo());
        }
        if(getStereoGroupType()==0){
        	setStereoGroupType(eap.getStereoGroupType());
        }
        // The outer bonds are taken only together with the repetitions, never alone.
        if (repetitionBits == 0) {
            repetitionBits = eap.repetitionBits;
            linkNodeOuterBonds = eap.linkNodeOuterBonds;
        }
        if (electronProp == UNDEFINED) {
            electronProp = eap.electronProp;
        }
        if (order == 0) {
            order = eap.order;
        }
        if(eap.qprops!=null){
        	if(qprops==null){
            	qprops = new LinkedHashMap<String,Object>(eap.qprops);
            }else{
	            for(String s : eap.qprops.keySet()){
	        		if(!qprops.containsKey(s)){
	        			setQProp(s, eap.getQProp(s));
	        		}
	        	}
            }
        }
        // The map is always rebuilt so this object never shares a map with eap.
        qprops = qprops != null ? new LinkedHashMap<String,Object>(qprops) : null;
    }

    /**
     * Returns the electron property of the atom.
     * @return the stored value or any of {@link ExtraAtomProperties#LP_NOT_SET LP_NOT_SET},
     * {@link ExtraAtomProperties#RD_NOT_SET RD_NOT_SET} or {@link ExtraAtomProperties#UNDEFINED UNDEFINED}
     */
    public int getElectronProp() {
        return this.electronProp;
    }

    /**
     * Sets the electron property of the atom.<br>
     * The input value may be:
     * <ul>
     *     <li>{@link ExtraAtomProperties#UNDEFINED UNDEFINED} </li>
     *     <li>{@link ExtraAtomProperties#LP_NOT_SET LP_NOT_SET}</li>
     *     <li>{@link ExtraAtomProperties#RD_NOT_SET RD_NOT_SET}</li>
     *     <li>a non-negative count</li>
     * </ul>
     * @param electronProp
     */
    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }

    /**
     * Stores an auxiliary object under the given key; a null value removes it.
     * @param key
     * @param value
     */
    public void storeTemporaryObject(String key, Object value) {
        Map tempObjs = this.temporaryObjects;
        if (value==null) {
            if (tempObjs!=null) {
                tempObjs.remove(key);
                if (tempObjs.isEmpty()) this.temporaryObjects=null;
            }
        } else {
            if (tempObjs==null) tempObjs = this.temporaryObjects = new LinkedHashMap<String,Object>();
            tempObjs.put(key, value);
        }

    }

    /**
     * Returns the auxiliary object stored under the given key, or null.
     * @param key
     * @return
     */
    public Object getTemporaryObject(String key) {
        return temporaryObjects!=null ? temporaryObjects.get(key) : null;
    }

	public BicycloStereoDescriptor[] getBicycloStereo() {
		return bicycloStereoDescriptors;
	}

	public void setBicycloStereo(BicycloStereoDescriptor[] descriptors) {
		this.bicycloStereoDescriptors = descriptors;
	}

    private BicycloStereoDescriptor[] bicycloStereoDescriptors;
}
