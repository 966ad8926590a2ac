/*
 * Builds OpenGL drawables for rings, bonds and atoms. Each shape is built once per factory as a
 * reference object, kept in a field on first request and then reused. The Create methods wrap that
 * shared reference in a new GLList instead of rebuilding the geometry. Sizes are read from the
 * settings provider when a reference is first made. The constructor stores the GL and GLU handles
 * in GLBase, which every drawable draws through, so a factory must exist before anything is drawn.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.DrawableCollection;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.DrawableTypes;
import beldetia.marvin.space.drawing.geom.Circle;
import beldetia.marvin.space.drawing.geom.Torus;
import beldetia.marvin.space.drawing.iface.IDrawable;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GLDefaultDrawableFactory extends DrawableFactory
{
	/**
	 * Each stays null until its GetReference method first runs. These fields belong to the factory
	 * instance and are not static.
	 */
	private IDrawable _referenceTorus = null;
	private IDrawable _referenceCircle = null;
	private IDrawable _referenceCylinderStick = null;
	private IDrawable _referenceCylinderBond = null;
	private IDrawable _referenceCylinderDoubleAndTripleBond = null;
	private IDrawable _referenceLine = null;
	private IDrawable _referenceBall = null;
	private IDrawable _referenceJoint = null;

	/**
	 * Only AromaticRing is handled: aromatic 4 or 6 gives the torus and any other value gives the
	 * circle. Every other type returns null.
	 */
	public IDrawable Create(int aromatic, DrawableTypes type)
	{
		switch (type)
		{
			case AromaticRing:
				if (aromatic == 4 || aromatic == 6)
					return new GLList(GetReferenceTorus());
				return new GLList(GetReferenceCircle());
			default:
				return null;
		}
	}
	
	public IDrawable GetReferenceTorus()
	{
		IDrawable ret;
		if (_referenceTorus == null)
		{
			ret=_referenceTorus = new GLTorus();
		} else {
			ret=_referenceTorus;
		}
		return ret;		
	}
	public IDrawable GetReferenceCircle()
	{
		IDrawable ret;
		if (_referenceCircle == null)
		{
			ret=_referenceCircle = new GLCircle();
		} else {
			ret=_referenceCircle;
		}
		return ret;		
	}
	public IDrawable GetReferenceCylinderStick()
	{
		IDrawable ret;
		if (_referenceCylinderStick == null)
		{
			// The radius is read only on this first call, so later changes to the stick radius
			// setting do not reach the cached cylinder. It has height 1, 20 sides and one segment.
			ret=_referenceCylinderStick = new GLCylinder(GetSettingsProvider().GetStickRadius(), 1.0f, 20, 1);
		} else {
			ret = _referenceCylinderStick;
		}
		return ret;		
	}
	
	public IDrawable GetReferenceCylinderBond()
	{
		IDrawable ret;
		if (_referenceCylinderBond == null)
		{
			ret=_referenceCylinderBond = new GLCylinder(GetSettingsProvider().GetBondRadius(), 1.0f, 20, 1);
		} else {
			ret = _referenceCylinderBond;
		}
		return ret;		
		
	}
	
	public IDrawable GetReferenceCylinderDoubleAndTripleBond()
	{
		IDrawable ret;
		if (_referenceCylinderDoubleAndTripleBond == null)
		{
			ret=_referenceCylinderDoubleAndTripleBond = new GLCylinder(GetSettingsProvider().GetDoubleBondRadius(), 1.0f, 20, 1);
		} else {
			ret= _referenceCylinderDoubleAndTripleBond;	
		}
		return ret;		
	}
	public IDrawable GetReferenceLine()
	{
		IDrawable ret;
		if (_referenceLine == null)
		{
			ret=_referenceLine = new GLLine();
		} else {
			ret=_referenceLine;
		}
		return ret;		
	}
	public IDrawable GetReferenceBall()
	{
		IDrawable ret;
		if (_referenceBall == null)
		{
			// A sphere subdivided to level 4 and sized by the ball radius setting.
			ret=_referenceBall = new GLUniformSphere(GetSettingsProvider().GetBallRadius(), 4);
		} else {
			ret=_referenceBall;
		}
		return ret;		
	}
	public IDrawable GetReferenceJoint()
	{
		IDrawable ret;
		if (_referenceJoint == null)
		{
			ret=_referenceJoint = new GLUniformSphere(GetSettingsProvider().GetJointRadius(), 4);
		} else {
			ret=_referenceJoint;	
		}
		return ret;		
	}
	
	public GLDefaultDrawableFactory(GL gl, GLU glu)
	{
		GLBase.setGL(gl);
		GLBase.setGLU(glu);
	}
	
	public IDrawable CreateCircle(float r, int s) { return new GLCircle(r,s); }
	public IDrawable CreateCircle(float r) { return new GLCircle(r, Circle.S); }

	public IDrawable CreateLines(FloatBuffer lines) { return new GLLine(lines); }
	public IDrawable CreateLines(float []lines) { return GLLine.FromArray(lines); }

	public IDrawable CreateTorus(float r_inner, float r_outer, int s1, int s2)
	{
		return new GLTorus(r_inner,r_outer,s1,s2);
	}
	
	public IDrawable CreateTorus(float r_outer)
	{
		// The tube radius comes from the GetARingR1 setting and the ring radius from the caller,
		// with Torus's default 10 by 20 segment counts.
		return new GLTorus(GetSettingsProvider().GetARingR1(),r_outer,Torus.S1,Torus.S2);
	}

	/**
	 * Unlike Create, this builds a new torus or circle on every call at the given radius instead
	 * of using a cached reference.
	 */
	public IDrawable CreateAromaticRing(int aromatic, float r)
	{
		switch (aromatic)
		{
			case 4:
			case 6:
				return new GLList(CreateTorus(r));
			default:
				return new GLList(CreateCircle(r));
		}
	}
	
	protected IDrawable CreateDoubleBond()
	{
		ArrayList<IDrawable> dlist = new ArrayList<IDrawable>(2);
		IDrawable glc;
		
		glc = new GLList(GetReferenceCylinderDoubleAndTripleBond());
		// Half the gap between the two cylinders, scaled by the bond radius. A bond distance of 50
		// and a bond radius of 0.2 give 0.1, which places them at x = -0.1 and x = 0.1.
		float  mul = (float) GetSettingsProvider().GetBondDistance() * GetSettingsProvider().GetBondRadius() / 100.0f;
		glc.transform().setPos(-mul, 0, 0);
		dlist.add(glc);
		glc = new GLList(GetReferenceCylinderDoubleAndTripleBond());
		glc.transform().setPos(mul, 0, 0);
		dlist.add(glc);
	
		return new GLList(new DrawableCollection(dlist));
	}
	
	protected IDrawable CreateTripleBond()
	{
		ArrayList<IDrawable> dlist = new ArrayList<IDrawable>(3);
		IDrawable glc;
		
		glc = new GLList(GetReferenceCylinderDoubleAndTripleBond());
		// This uses the same offset as the double bond. The three cylinders sit at (-o, -o), (o,
		// -o) and (0, o) in the x-y plane, across the cylinders' z axis.
		float  offset = (float) GetSettingsProvider().GetBondDistance() * GetSettingsProvider().GetBondRadius() / 100.0f;
		glc.transform().setPos(-offset, -offset, 0);
		dlist.add(glc);
		glc = new GLList(GetReferenceCylinderDoubleAndTripleBond());
		glc.transform().setPos(offset, -offset, 0);
		dlist.add(glc);
		glc = new GLList(GetReferenceCylinderDoubleAndTripleBond());
		glc.transform().setPos(0, offset, 0);
		dlist.add(glc);
	
		return new GLList(new DrawableCollection(dlist));
	}

	/**
	 * Bond 4 gives the stick cylinder. Bond 6 picks by bondType: 2 gives a double bond, 3 a triple
	 * bond and anything else a single bond cylinder. Any other bond value draws a line.
	 */
	public IDrawable CreateBond(int bond, int bondType)
	{		
		if(bond == 4)	return new GLList(GetReferenceCylinderStick());
		if(bond == 6)
		{
			switch (bondType)
			{
				case 2:
					return CreateDoubleBond();
				case 3:
					return CreateTripleBond();
				default:
					return new GLList(GetReferenceCylinderBond());
			}
		}
		return new GLList(GetReferenceLine());
	}

	/**
	 * Atom 4 uses the joint sphere; every other value uses the ball sphere.
	 */
	public IDrawable CreateAtom(int atom)
	{		
		if (atom==4)
			return new GLList(GetReferenceJoint());
		else
			return new GLList(GetReferenceBall());	
	}
}
