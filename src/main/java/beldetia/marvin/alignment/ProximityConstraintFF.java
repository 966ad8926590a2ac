package beldetia.marvin.alignment;

/**
 * A proximity constraint whose energy is the force field's long-range (van der Waals and
 * electrostatic) term of the two atoms; the force field also gives the dihedrals their torsion
 * energies.
 */
class ProximityConstraintFF extends ProximityConstraint<ProximityPotential> {

    private final ForceFieldInterface ffi;

    /**
     * @param ffi the force field, set up for the molecule
     */
    ProximityConstraintFF(ForceFieldInterface ffi) {
        // This potential's own values are not used for the energy: getEnergy() and
        // derivateDividedByDist() ask the force field.
        super(new ProximityPotentialComplex());
        this.ffi = ffi;
    }

    /** @return the force field */
    ForceFieldInterface getFfi() {
        return ffi;
    }

    @Override
    public double getEnergy() {
        return ffi.longRangeEnergy(node1.getFirstAtomSeq(), node2.getFirstAtomSeq());
    }

    @Override
    public double derivateDividedByDist() {
        calcDist();
        // The force field gives dE/dr; dividing by the distance matches the Interaction contract.
        // A zero distance divides by zero.
        return ffi.longRangeGradient(node1.getFirstAtomSeq(), node2.getFirstAtomSeq()) / dist;
    }
}
