package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Smolecule;

/**
 * This class is used to connect information sources (molecules, biomacromolecules, etc)
 * to the 3D visualisation and the AtomIterator class. It is necessary because an AtomIterator 
 * handles different type of atoms belonging to different type of structures in the same way. 
 * <p>AtomProperty provides a low-level but universal interface to 
 * the visualisation for detecting structure properties.   
 */
public class AtomProperty {

    /**
     * Creates an atom property accessor for a Molecule.
     */
    public MoleculeAtomProperty getAtomProperty() {
        return new MoleculeAtomProperty();
    }


    /**
     * This class implements the AtomProperty interface for Marvin structures
     * (Molecule, Reaction, and Molecule graph)
     */
    public class MoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {
        /**
         * Reads atom data from a Molecule by atom index; every getter expects setMolecule to have
         * been called and i to be a valid atom index.
         */
        protected Molecule mol = null;
        private ChargePlugin chargeCalc = null;

        /**
         * Sets the molecule which is being visualized and abstracted by this object.
         */
        public void setMolecule(Object a) {
            this.mol = (Molecule)a;
            // Charges calculated for the previous molecule must not be reused.
            this.chargeCalc = null;
        }

        /**
         * Return an integer value which represent the type of the atom. In this case
         * it is the atomic number.
         */
        public int getType(int i) {
            return mol.getAtom(i).getAtno();
        }

        /**
         * A String which describes the atom alias string is returned if exist, otherwise 
         * the element symbol is returned.
         */
        public String getLabel(int i) {
            String aliasstr = mol.getAtom(i).getAliasstr();
            // An alias, when present, is shown instead of the element symbol.
            return aliasstr != null ? aliasstr : PeriodicSystem.getSymbol(mol.getAtom(i).getAtno());
        }

        /**
         * This defines the atom charge returned by the AtomIterator.
         */
        public float getCharge(int i) {
            // Formal charge stored on the atom, not a calculated partial charge.
            return (float)mol.getAtom(i).getCharge();
        }

        /**
         * B-factor is a measure of movement of atoms in crystal structures. 
         * <br>In this case 0.
         */
        public float getBFactor(int i) {
            return 0.0f;
        }

        /**
         * Calculates the partial charge of the molecule and returns charge of the atom (index: i).
         */
        public float getPartialAtomCharge(int i) throws Exception {
            if (chargeCalc == null) {
                this.calcCharges();
            }
            return (float) chargeCalc.getTotalCharge(i);
        }

        /**
         * int value which represents residue type for example a part of molecule.
         * <br>In this case -1.
         */
        public int getResidueTypeId(int i) {
            return -1;
        }

        /**
         * Defines the "secondary structure type" for a given atom. 
         * <br>In this case 0.
         */
        public int getSecondaryStructureType(int i) {
            return 0;
        }

        /** 
         * Returns the x-coordinate of the model
         */
        public float getX(int i) {
            return (float)mol.getAtom(i).getX();
        }

        /** 
         * Returns the y-coordinate of the model
         */
        public float getY(int i) {
            return (float)mol.getAtom(i).getY();
        }

        /** 
         * Returns the z-coordinate of the model
         */
        public float getZ(int i) {
            return (float)mol.getAtom(i).getZ();
        }

        private void calcCharges() throws PluginException {
            this.chargeCalc = new ChargePlugin();
            this.chargeCalc.setMolecule(mol);
            this.chargeCalc.run();
        }
    }


    /**
     * Creates an atom property accessor for a Smolecule.
     */
    public SmoleculeAtomProperty getSmoleculeAtomProperty() {
        return new SmoleculeAtomProperty();
    }


    /**
     * This class implements the AtomProperty interface for a Marvin Smolecule structure
     */
    public class SmoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {
        /**
         * Coordinates come from the arrays given through setCoordinates, not from the Smolecule,
         * so getX, getY and getZ need the matching array set and long enough for index i.
         */
        Smolecule smol = null;
        public float[] xCoords = null;
        public float[] yCoords = null;
        public float[] zCoords = null;

        public SmoleculeAtomProperty() {
        }

        /**
         * Sets the molecule which is being visualized and abstracted by this object.
         */
        public void setMolecule(Object a) {
            this.smol = (Smolecule)a;
        }

        /**
         * Set the coordinates of Smolecule atoms 
         * if these coordinates were not defined in the Smolecule file.
         */  
        public void setCoordinates(Object coord, int dim) {
            switch(dim) {
            case 0:
                xCoords = (float[])coord;
                break;
            case 1:
                yCoords = (float[])coord;
                break;
            case 2:
                zCoords = (float[])coord;
            }   
        }

        /**
         * Return an integer value which represent the type of the atom. In this case
         * it is the atomic number.
         */
        public int getType(int i) {
            // Atom type is taken from the Smolecule as is.
            return smol.getAtomType(i);
        }

        /**
         * A String which describes the atom alias string is returned if exist.
         * In this case null.
         */
        public String getLabel(int i) {
            return null;
        }

        /**
         * This defines the atom charge returned by the AtomIterator.
         * In this case 0.
         */
        public float getCharge(int i) {
            return 0.0f;
        }

        /**
         * B-factor is a measure of movement of atoms in crystal structures. 
         * <br>In this case 0.
         */
        public float getBFactor(int i) {
            return 0.0f;
        }

        /**
         * Partial charge of the atom (index: i).
         * In this case 0.
         */
        public float getPartialAtomCharge(int i) throws Exception {
            return 0.0f;
        }

        /**
         * int value which represents residue type for example a part of molecule.
         * <br>In this case 0.
         */
        public int getResidueTypeId(int i) {
            // Unlike the Molecule accessor, which returns -1 here, this returns 0.
            return 0;
        }

        /**
         * Defines the "secondary structure type" for a given atom. 
         * <br>In this case 0.
         */
        public int getSecondaryStructureType(int i) {
            return 0;
        }

        /** 
         * Returns the x-coordinate of the model
         */
        public float getX(int i) {
            return xCoords[i];
        }

        /** 
         * Returns the y-coordinate of the model
         */
        public float getY(int i) {
            return yCoords[i];
        }

        /** 
         * Returns the z-coordinate of the model
         */
        public float getZ(int i) {
            return zCoords[i];
        }

    }

}
