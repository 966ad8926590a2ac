/*
 * Holds the description of one transferable: a name used as a property key, a representation class
 * name, output and input priorities, and flags for default, Copy As and drag-and-drop use. Fields
 * are set only in the constructors and read through getters. Equality and hashing cover all seven
 * fields, while the natural ordering looks at priority alone, so a sorted collection arranges
 * descriptors by that one number.
 */
package beldetia.marvin.modules.datatransfer;

public class TransferableDescriptor implements Comparable<TransferableDescriptor>{

    private String name; // module property key returns display name
    private String representationClass;
    /**
     * Drives compareTo; inputPriority is only stored here and takes part in equals and hashCode.
     */
    private Integer priority;
    private Integer inputPriority;
    private boolean defaultTransferable;
    private boolean copyAsTransferable;
    /**
     * Stays false when the deprecated six-argument constructor is used.
     */
    private boolean dndTransferable = false;

    
    @Deprecated
    public TransferableDescriptor(String name, String representationClass, Integer priority, Integer inputPriority, boolean defaultTransferable, boolean copyAsTransferable) {
        this.name = name;
        this.representationClass = representationClass;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = defaultTransferable;
        this.copyAsTransferable = copyAsTransferable;
    }
    
    /**
     * Same as the deprecated form but also sets the drag-and-drop flag.
     */
    public TransferableDescriptor(String name, String representationClass, Integer priority, Integer inputPriority, boolean defaultTransferable, boolean copyAsTransferable, boolean dndTransferable) {
        this.name = name;
        this.representationClass = representationClass;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = defaultTransferable;
        this.copyAsTransferable = copyAsTransferable;
        this.dndTransferable = dndTransferable;
    }

    /** @return the display name */
    public String getName() {
        return name;
    }

    /** @return the representationClass */
    public String getRepresentationClass() {
        return representationClass;
    }

    /** @return <code>true</code> iff this is the default transferable */
    public boolean isDefaultTransferable() {
        return defaultTransferable;
    }

    /** @return <code>true</code> iff it can provide content to Copy As commands */
    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }

    /** @return the priority */
    public Integer getPriority() {
        return priority;
    }

    /** @return the inputPriority */
    public Integer getInputPriority() {
        return inputPriority;
    }

    /** @return <code>true</code> iff it is possible to drag-n-drop content from this transferable */
    public boolean isDndTransferable() {
        return dndTransferable;
    }

    /**
     * Returns a positive integer if the Transferable has a higher priority than the other one.
     * 
     * @param o the other TransferableDescriptor
     * @return a positive integer if the Transferable has a higher priority than the other one.
     */
    @Override
    public int compareTo(TransferableDescriptor o) {
        // Orders by ascending priority through Integer.compareTo, so priority 1 sorts before 5. A
        // null priority on either side throws NullPointerException. Two descriptors sharing a
        // priority compare as 0 even when equals returns false for them.
        return this.priority.compareTo(o.getPriority());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. Each field is
        // folded in with multiplier 31, using the same fields as equals, so equal descriptors get
        // equal hashes.
        result = prime * result + (copyAsTransferable ? 1231 : 1237);
        result = prime * result + (defaultTransferable ? 1231 : 1237);
        result = prime * result + (dndTransferable ? 1231 : 1237);
        // A null Integer or String field contributes 0 instead of throwing.
        result = prime * result + ((inputPriority == null) ? 0 : inputPriority.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        result = prime * result + ((representationClass == null) ? 0 : representationClass.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain
        // TransferableDescriptor.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TransferableDescriptor other = (TransferableDescriptor) obj;
        if (copyAsTransferable != other.copyAsTransferable) {
            return false;
        }
        if (defaultTransferable != other.defaultTransferable) {
            return false;
        }
        if (dndTransferable != other.dndTransferable) {
            return false;
        }
        // Two null values count as equal; a null on only one side makes the descriptors unequal.
        if (inputPriority == null) {
            if (other.inputPriority != null) {
                return false;
            }
        } else if (!inputPriority.equals(other.inputPriority)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!priority.equals(other.priority)) {
            return false;
        }
        if (representationClass == null) {
            if (other.representationClass != null) {
                return false;
            }
        } else if (!representationClass.equals(other.representationClass)) {
            return false;
        }
        return true;
    }

}
