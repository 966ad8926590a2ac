/*
 * Preset alignment configurations, each bundling a proximity potential type, a rule for
 * unspecified colors, a coloring scheme, a node type, an orientation method, the shape descriptor
 * points and a distance-range flag. AlignmentBase.setProperty forwards all of these except
 * orientation into its molecule factory. The nested enums list the options each setting can take.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;

public enum AlignmentProperties implements Serializable {

	GAUSS_44_SAME(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME, NodeType.GAUSS_VOLUME_SIMPLE_44, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
	GAUSS_FAST_EXTENDED_ATOMTYPE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
	GAUSS_FAST_PHARMACOPHORE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.PHARMACOPHORE, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),


	/**
	 * The only preset with a node type that is not Gaussian-like, and the only one with
	 * ALIGN_AS_IS orientation.
	 */
	PAIRED(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.SIMPLE, OrientationType.ALIGN_AS_IS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
	/**
	 * Differs from GAUSS_FAST_EXTENDED_ATOMTYPE only in using MCS orientation.
	 */
	GAUSS_FAST_EXTENDED_ATOMTYPE_MCS(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES, NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.MCS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false);



	private boolean distancerangeSet;
	private ProximityPotentialType proxy;
	private ColorNotSpecifiedCase notSpec;
	private ColoringScheme color;
	private NodeType type;
	private OrientationType orientation;


	private ShapeDescriptorPoints shape;

	/**
	 * Arguments come in a different order from the field declarations, and every preset passes
	 * false for distancerangeSet.
	 */
	AlignmentProperties(ProximityPotentialType proxy, ColorNotSpecifiedCase notSpec, ColoringScheme color, NodeType type, OrientationType orientation, ShapeDescriptorPoints shape, boolean distancerangeSet) {
		this.notSpec = notSpec;
		this.color = color;
		this.type = type;
		this.orientation = orientation;
		this.shape = shape;
		this.distancerangeSet = distancerangeSet;
		this.proxy = proxy;
	}


	public ColoringScheme getColor() {
		return color;
	}

	public boolean isDistancerangeSet() {
		return distancerangeSet;
	}

	public ColorNotSpecifiedCase getNotSpec() {
		return notSpec;
	}

	/**
	 * AlignmentBase.setProperty does not forward this setting to the factory.
	 */
	public OrientationType getOrientation() {
		return orientation;
	}

	ProximityPotentialType getProxy() {
		return proxy;
	}

	ShapeDescriptorPoints getShape() {
		return shape;
	}

	NodeType getType() {
		return type;
	}

	public enum OrientationType implements Serializable {

		MCS,
		SIMPLE,
		ALIGN_AS_IS,
	}

	public enum ColoringScheme implements Serializable {
		SAME,
		ATOM_TYPES,
		EXTENDED_ATOMTYPES,
		PHARMACOPHORE,
	}

	public enum ColorNotSpecifiedCase {
		ACCEPT_ONLY_SAME,
		DENY_IF_NOT_SPECIFIED,
		EVERY_WEIGHT_IS_ONE
	}


	/**
	 * isGaussLike is true for the four GAUSS_VOLUME kinds and false for SIMPLE and MODEL_NODE.
	 */
	enum NodeType implements Serializable {
		SIMPLE(false),
		GAUSS_VOLUME_SIMPLE_FULL(true),
		GAUSS_VOLUME_SIMPLE_FAST(true),
		GAUSS_VOLUME_SIMPLE_45(true),
		GAUSS_VOLUME_SIMPLE_44(true),
		MODEL_NODE(false);

		private final boolean gaussLike;

		NodeType(boolean gaussLike) {
			this.gaussLike = gaussLike;
		}

		public boolean isGaussLike() {
			return gaussLike;
		}
	}

	enum ShapeDescriptorPoints implements Serializable {

		MAX_DISTANCE, MAX_DISTANCE_WITH_CENTER, MAX_4_DISTANT_POINTS, NOTHING, ADAPTIVE,
	}

	enum ProximityPotentialType implements Serializable {
		PROX_SIMPLE,
		PROX_COMPLEX,
		PROX_GAUSS,
		NONE,
	}
}
