/*
 * Turns a Molecule and the graphics of its document into a little-endian binary CDX byte image
 * built in memory. convert writes the header, a page box, the color and font tables and a page
 * object. It then hands the structure to addMol, addReaction or addRgroup, which nest atoms,
 * bonds, brackets and labels, and last it appends the document's text boxes, shapes and arrows.
 * Each object takes its id from the shared counter cID, which every writer reads and then
 * advances, so ids rise in write order. The atomIds map links atoms, bonds, fragments and fonts to
 * their id strings so later records can refer back to them, and xCoord and yCoord depend on the
 * shifts that convert sets before any record that uses them is written.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * All export state lives in instance fields that convert sets or advances: cID, is3d, xShift,
 * yShift and encoding. None of them is put back at the end, so a second convert on the same
 * instance continues numbering where the first stopped.
 */
public class CDXExport extends MolExportModule implements CDXConstants {
	
	String format = "cdx";
	/**
	 * Id for the next object. Each writer that opens an object writes the current value and then
	 * increments it, so ids stay unique within one export.
	 */
	int cID = 1;
	/**
	 * Bond length in CDX units, written into the page header. toCDXUnits scales model coordinates
	 * so that 1.54 model units equal this length, e.g. 1.54 becomes 1966080.
	 */
	double cdxBondLength = 1.96608E06;
	/**
	 * Set by convert when the input molecule has more than two dimensions; addAtom then also
	 * writes a 3D position record.
	 */
	boolean is3d = false;
	/**
	 * Offsets in CDX units that xCoord and yCoord add. convert sets them so that the document
	 * center lands at model point (13.5, 20).
	 */
	int xShift = 0;
	int yShift = 0;
	/**
	 * Registered first in the font table, so it always has an id, and used for text sections that
	 * carry no font of their own.
	 */
	MFont defFont = new MFont("SansSerif", 0, 10.0);
	/**
	 * Charset name that convert picks from the os.name property and addTextBox uses to encode
	 * plain text. It is null until convert has run.
	 */
	String encoding;
	
   public boolean isDocumentExport() {
	return true;
}

    
  /**
   * Writes bracket graphics and a bracketed-group object for one Sgroup, then the group's bracket
   * properties and a list of its atom ids. Without stored brackets, one pair is derived from the
   * min and max of the Sgroup atoms, whose y was already negated in convert. With stored brackets,
   * each bracket's own points give its box, and y is negated here because bracket points are not
   * flipped in convert. The atoms must already be in atomIds, which holds because addMol writes
   * its atoms before it calls this.
   */
  private void addBracketedGroup( Sgroup sg, HashMap atomIds, ByteArrayOutputStream os) throws IOException{
  	MoleculeGraph sgg = sg.getSgroupGraph();  	
  	ArrayList brackets = sg.getBrackets();  	

  	if(brackets == null){
	  	double minx = Double.MAX_VALUE;
	  	double maxx = -Double.MAX_VALUE;
	  	double miny = Double.MAX_VALUE;
	  	double maxy = -Double.MAX_VALUE;  	
	  	for(int j = sgg.getAtomCount() - 1; j >=0; j--){
	  		MolAtom a = sgg.getAtom(j);
	  		double x = a.getX();
	  		minx = Math.min(x, minx);
	  		maxx = Math.max(x, maxx);
	  		double y = a.getY();
	  		miny = Math.min(y, miny);
	  		maxy = Math.max(y, maxy);  		
	  	}
	  	  	
	  	DPoint3 sp = new DPoint3(minx,miny,0);  
	  	DPoint3 ep = new DPoint3(maxx,maxy,0);  	
	  	
	  	// cID before the call is the id that addRigthBracket gives the right bracket, so r can be
	  	// used in the attachment below. l is captured the same way for the left bracket.
	  	int r = cID;
	  	addRigthBracket(sp, ep, sg, os, true,1);	  		  	
	  	int l = cID;
	  	addLeftBracket(sp, ep, os, true,1);

	  	// Bracketed group
	  	writeInt16(32791, os);
	  	// The group object takes the id after the two brackets. Its two attachment children point
	  	// back to r and l.
	  	writeInt32(cID, os);
			cID ++;
			addGrapAttach( r, os); // Right Bracket 
			addGrapAttach( l, os); // Left Bracket	  	

	  } else {	  		  	
	  	int[] bgroups = new int[brackets.size()];
	  	for(int i = 0; i < brackets.size(); i++){
		  	// From the second bracket on, the previous group object is closed first. The last
		  	// group stays open for the properties and atom list written after the loop, and the
		  	// end at the bottom closes it.
		  	if(i > 0)
		  		end(os);
		  	bgroups[i] = cID;
	  	  MBracket br = (MBracket) brackets.get(i);
	  	  MPoint[] brpoints = br.getPoints();
		  	double minx = Double.MAX_VALUE;
		  	double maxx = -Double.MAX_VALUE;
		  	double miny = Double.MAX_VALUE;
		  	double maxy = -Double.MAX_VALUE;
		  	for(int j = 0; j < brpoints.length; j++){
		  		double x = brpoints[j].getLocation().x;
		  		minx = Math.min(x, minx);
		  		maxx = Math.max(x, maxx);
		  		// Bracket points are stored with the opposite y sign from the atoms, which convert
		  		// flipped, so they are negated here to match.
		  		double y = -brpoints[j].getLocation().y;
		  		miny = Math.min(y, miny);
		  		maxy = Math.max(y, maxy);  		
		  	}
		  	DPoint3 sp = new DPoint3(minx,miny,0);  
		  	DPoint3 ep = new DPoint3(maxx,maxy,0);  	
		  	
		  	//Right bracket
		  	int r = cID;
		  	addRigthBracket(sp, ep, sg, os, false,br.getType());	  		  	
		  	int l = cID;
		  	addLeftBracket(sp, ep, os, false,br.getType());
		  	
		  	// Bracketed group
		  	writeInt16(32791, os);
		  	writeInt32(cID, os);
				cID ++;
				addGrapAttach( r, os); // right bracket
				addGrapAttach( l, os); // left bracket
	  	}
	  }
  	writeBracketUsage(sg, os);
  	writeRepeatPattern(sg, os);
  	writeFlipType(sg, os);
  	writeRepatCount(sg, os);
  	
  	MolAtom[] aar = sgg.getAtomArray();
  	
		writeInt16(2599, os);
		// The atom list takes 4 bytes per atom, e.g. 3 atoms give a length of 12. A length above
		// 0xffff is written as the 0xffff escape followed by a 32-bit length.
		int s = 4 * aar.length;
		if(s > 0xffff){
			writeInt16(0xffff, os);
			writeInt32(s, os);
		} else 
			writeInt16(s, os);

  	for(MolAtom a : aar){
  		// An atom missing from atomIds yields null, which makes parseInt throw a
  		// NumberFormatException.
  		writeInt32(Integer.parseInt((String) atomIds.get(a)), os);
  	}
		end(os);  	
  }
    
  /**
   * Writes output only for repeating-unit Sgroups: a 2-byte flip value (2 when flipped, 1
   * otherwise), then the subscript as a string. The declared string length adds 2 bytes for the
   * zero prefix that writeUnformattedString writes.
   */
  private void writeFlipType(Sgroup s, ByteArrayOutputStream os) throws IOException{
  	if(s instanceof RepeatingUnitSgroup){
  		RepeatingUnitSgroup rs= (RepeatingUnitSgroup) s;

    	writeInt16(2598, os);
    	writeInt16(2, os);
    	if(rs.isFlipped())
    		writeInt16(2, os);
    	else 
    		writeInt16(1, os);
    	String str = rs.getSubscript();
    	writeInt16(2602, os);
			if(str.length() + 2> 65535){
				writeInt16(0xffff, os);
		  	writeInt32(str.length() + 2, os);			
			} else 
		  	writeInt16(str.length() + 2, os);			
    	writeUnformattedString(str.toCharArray(), os);    	    	
  	}  	
  }
  
  /**
   * Writes a child object with its own id that holds one 4-byte reference to graphic bid, and
   * closes it right away.
   */
  private void addGrapAttach(int bid, ByteArrayOutputStream os) throws IOException{
  	writeInt16(32792, os);
		writeInt32(cID, os); 	  	
  	cID ++;
  	writeInt16(2603, os);		
  	writeInt16(4, os);
  	writeInt32(bid, os);		
  	end(os);		
  }
  
  /**
   * Draws the left bracket down the box's left edge. In default mode it sits 5% of the width to
   * the left and reaches 9% of the height beyond each end: a box from (0,0) to (10,4) gives x =
   * -0.5 and y from -0.36 to 4.36. Given brackets use the box edges unchanged. The box is written
   * end point first, the reverse order of addRigthBracket. Bracket type 0 writes the value 5 and
   * any other type writes 3.
   */
  private void addLeftBracket(DPoint3 sp, DPoint3 ep, ByteArrayOutputStream os, boolean defbr, int brtype) throws IOException{

		 double dx = ep.x - sp.x;
		 double dy = ep.y - sp.y;
		 double sy;
		 double sx;
		 double ey;
		 double ex;
		 if(defbr){
		  sy = sp.y - dy * 0.09;
		  sx = sp.x - 0.05 * dx;
		  ey = ep.y + dy * 0.09;
		  ex = sp.x - 0.05 * dx;		 	
		 } else {
		  sy = sp.y;
		  sx = sp.x;
		  ey = ep.y;
		  ex = sp.x;		 	
		 }
	 	//		 Left bracket	  		  	
	 	writeInt16(32775, os);
     writeInt32(cID,os);
      cID ++; 
     writeInt16(516, os);
     writeInt16(16, os);
     writeInt32(yCoord(ey), os);
     writeInt32(xCoord(ex), os);
     writeInt32(yCoord(sy), os);
     writeInt32(xCoord(sx), os);
     writeInt16(2560, os);           
     writeInt16( 2, os);
     writeInt16(6, os);         

     writeInt16(2566, os);
     writeInt16( 2, os);
     switch(brtype){
     	case 0:
     		writeInt16(5, os);     	
     		break;
     	default:
     		writeInt16(3, os);     		
     }
     end(os);		 		
  }

  /**
   * Writes one R-group definition: an object whose id was reserved in convert, each member
   * fragment through addMol, then boxes derived from the members. The member boxes are merged and
   * grown by 5% of the width and height on every side. A square one bond length wide is placed
   * just below the minimum y at the minimum x, and it holds the 'R' label. A third box spans from
   * that square to the far corner of the group.
   */
  private void addRgroup(RgMolecule mol, int rgpart, HashMap atomIds, HashMap rgIds, ByteArrayOutputStream os) throws IOException{
  	writeInt16(32778, os);
  	// rgIds maps the R-group id, as a decimal string, to the reserved object id string. A group id
  	// missing from the map makes parseInt fail.
  	writeInt32(Integer.parseInt((String) rgIds.get(Integer.toString(mol.getRgroupId(rgpart)))), os);
  	int gminx = Integer.MAX_VALUE;
  	int gmaxx = -Integer.MAX_VALUE;
  	int gminy = Integer.MAX_VALUE;
  	int gmaxy = -Integer.MAX_VALUE;  
  	for(int i = 0; i < (mol.getRgroupMemberCount(rgpart)); i++){
  		int[] bbox = addMol(mol.getRgroupMember(rgpart, i), atomIds, null, os);
  		gminy = Math.min(bbox[0], gminy);
  		gminx = Math.min(bbox[1], gminx);
  		gmaxy = Math.max(bbox[2], gmaxy);
  		gmaxx = Math.max(bbox[3], gmaxx);
  	}
  
  	int w = gmaxx - gminx;
  	int h = gmaxy - gminy;
  	
  	// E.g. w = 1000 and gminx = 5000 give a new gminx of 4950. The int cast truncates any
  	// fraction.
  	gminy = (int) (gminy - h * 0.05);
  	gminx = (int) (gminx - w * 0.05);
  	gmaxy = (int) (gmaxy + h * 0.05);
  	gmaxx = (int) (gmaxx + w * 0.05);
  	
  	writeInt16(2817, os);
  	writeInt16(16, os);
  	writeInt32(gminy, os);
  	writeInt32(gminx, os);
  	writeInt32(gmaxy, os);
  	writeInt32(gmaxx, os);
  	writeInt16(2816, os);
  	writeInt16(16, os);
  	writeInt32((int) (gminy - cdxBondLength), os);
  	writeInt32(gminx, os);  	
  	writeInt32(gminy, os);
  	writeInt32((int) (gminx + cdxBondLength), os);  	
  	writeInt16(516, os);
  	writeInt16(16, os);
  	writeInt32((int) (gminy - cdxBondLength), os);
  	writeInt32(gminx, os);  	
  	writeInt32(gmaxy, os);
  	writeInt32(gmaxx, os); 
  	
  	int grId = mol.getRgroupId(rgpart);
  	// A group id of 0 gives the bare label 'R'.
  	String text = "";
  	if(grId != 0)
  		text = Integer.toString(grId);
  	
  	addSubTextbox("R" + text, (int) (gminy - cdxBondLength / 2), (int) (gminx + cdxBondLength / 2), gminy, (int) (gminx + cdxBondLength), os);
  	end(os);		
  }
    
   /**
    * Mirrors addLeftBracket on the right edge: in default mode x moves out by 5% of the width, so
    * a box from (0,0) to (10,4) gives x = 10.5. Unlike the left bracket, this graphic also carries
    * the Sgroup's usage, repeat pattern, flip type and repeat count. For a multiple Sgroup it also
    * holds a nested object with the multiplier as text, placed at the bracket's end point with a
    * box 30 units further in each direction.
    */
   private void addRigthBracket(DPoint3 sp, DPoint3 ep, Sgroup sg, ByteArrayOutputStream os, boolean defbr, int brtype) throws IOException{

    		 double dx = ep.x - sp.x;
    		 double dy = ep.y - sp.y;
    		 double sy;
    		 double sx;
    		 double ey;
    		 double ex;
    		 if(defbr){
    		  sy = sp.y - dy * 0.09;
    		  sx = ep.x + 0.05 * dx;
    		  ey = ep.y + dy * 0.09;
    		  ex = ep.x + 0.05 * dx;		 	
    		 } else {
    		  sy = sp.y;
    		  sx = ep.x;
    		  ey = ep.y;
    		  ex = ep.x;		 	
    		 }
    	 	//		 Right bracket	  		  	
    	 	writeInt16(32775, os);
         writeInt32(cID,os);
          cID ++; 
         writeInt16(516, os);
         writeInt16(16, os);
         writeInt32(yCoord(sy), os);
         writeInt32(xCoord(sx), os);
         writeInt32(yCoord(ey), os);
         writeInt32(xCoord(ex), os);
         writeInt16(2560, os);           
         writeInt16( 2, os);
         writeInt16(6, os);         
 
         writeInt16(2566, os);
         writeInt16( 2, os);
         switch(brtype){
         	case 0:
         		writeInt16(5, os);     	
         		break;
         	default:
         		writeInt16(3, os);     		
         }  
         
  	//Bracket Usage
    	writeBracketUsage(sg, os);
    	
    	//Repeat Pattern
    	writeRepeatPattern(sg, os);
    	
    	//Flip Type;
    	writeFlipType(sg, os);
    	
    	//Repeat Count
    	writeRepatCount(sg, os);
    	
    	if(sg instanceof MultipleSgroup){
    		MultipleSgroup ms = (MultipleSgroup) sg;
    		writeInt16(32785, os);
    		// The nested object is written with id 0 and cID does not advance.
    		writeInt32(0, os);
    		writeInt16(3328, os);
    		writeInt16(2, os);
    		writeInt16(0, os);
    		
    		writeInt16(8, os);
    		byte[] text = "bracketusage".getBytes();
    		writeInt16(text.length, os);
    		os.write(text);
    		addSubTextbox(Integer.toString(ms.getMultiplier()), yCoord(ey), xCoord(ex), 
	 	 			 		 yCoord(ey) + 30, xCoord(ex) +30, os);
 
    		end(os);	
    	}
    	
        // Closes the bracket graphic opened at the top; the nested multiplier object was already
        // closed inside the if block.
        end(os);		 		
     }
  
  
    /**
     * Writes a label text child at the atom's shifted position, with id 0 and without using cID.
     * The text length includes 2 bytes for the zero 16-bit value that writeUnformattedString
     * writes where addTextBox writes its section count.
     */
    private void addSubTextbox(String text, MolAtom a, ByteArrayOutputStream os) throws IOException{
  	writeInt16(32774, os);
  	writeInt32(0, os);
  	writeInt16(512, os);
  	writeInt16(8, os);
  	int y = yCoord(a.getY());
  	int x = xCoord(a.getX());	
  	writeInt32(y, os);
  	writeInt32(x, os); 	
  	writeInt16(1792, os);
  	char[] t = text.toCharArray();
  	writeInt16(t.length + 2, os);
  	writeUnformattedString(t, os);
  	end(os);
  }
  
  /**
   * Same as the atom form, but it takes a position already in shifted CDX units and also writes a
   * box from (y1,x1) to (y2,x2).
   */
  private void addSubTextbox(String text, int y1, int x1, int y2, int x2, ByteArrayOutputStream os) throws IOException{
  	writeInt16(32774, os);
  	writeInt32(0, os);
  	writeInt16(512, os);
  	writeInt16(8, os);
  	writeInt32(y1, os);
  	writeInt32(x1, os); 	
  	
  	writeInt16(516, os);
  	writeInt16(16, os);
  	writeInt32(y1, os);
  	writeInt32(x1, os);
  	writeInt32(y2, os);
  	writeInt32(x2, os); 	
  	
  	writeInt16(1792, os);
  	char[] text1 = text.toCharArray();
  	writeInt16(text1.length + 2, os);
  	writeUnformattedString(text1, os);
  	end(os);
  }
    
  /**
   * Writes a box property around all atoms and returns it as {minY, minX, maxY, maxX} in shifted
   * CDX units, which addRgroup merges across members.
   */
  private int[] writeBoundingBox(MoleculeGraph mol, ByteArrayOutputStream os) throws IOException{        
  	writeInt16(516, os);
  	writeInt16(16, os);
    double minx = Double.MAX_VALUE;
  	double maxx = -Double.MAX_VALUE;
  	double miny = Double.MAX_VALUE;
  	double maxy = -Double.MAX_VALUE;
    
    for(int j = mol.getAtomCount() - 1; j >=0; j--){
    	MolAtom a = mol.getAtom(j);
    	double x = a.getX();
    	minx = Math.min(x, minx);
    	maxx = Math.max(x, maxx);
    	double y = a.getY();
    	miny = Math.min(y, miny);
    	maxy = Math.max(y, maxy);    	
    }    
  	// margin around the atom positions
  	int by1 = yCoord(miny) - toCDXUnits(0.07700000000000001);
		int bx1 = xCoord(minx) - toCDXUnits(0.07700000000000001);
		int by2 = yCoord(maxy) + toCDXUnits(0.07700000000000001);
		int bx2 = xCoord(maxx) + toCDXUnits(0.07700000000000001);        
    writeInt32(by1, os);
    writeInt32(bx1, os);
    writeInt32(by2, os);
    writeInt32(bx2, os);
    return new int[]{by1, bx1, by2, bx2};
  }
  
  /**
   * Writes the same box for arbitrary points with no margin. Text boxes reach it through the
   * MObject overload.
   */
  private int[] writeBoundingBox(DPoint3[] p, ByteArrayOutputStream os) throws IOException{
  	writeInt16(516, os);
  	writeInt16(16, os);
    double minx = Double.MAX_VALUE;
  	double maxx = -Double.MAX_VALUE;
  	double miny = Double.MAX_VALUE;
  	double maxy = -Double.MAX_VALUE;
    
    for(int j = 0; j < p.length; j++){
    	double x = p[j].x;
    	minx = Math.min(x, minx);
    	maxx = Math.max(x, maxx);
    	double y = p[j].y;
    	miny = Math.min(y, miny);
    	maxy = Math.max(y, maxy);    	
    }    
  	
  	int by1 = yCoord(miny);
		int bx1 = xCoord(minx);
		int by2 = yCoord(maxy);
		int bx2 = xCoord(maxx);        
    writeInt32(by1, os);
    writeInt32(bx1, os);
    writeInt32(by2, os);
    writeInt32(bx2, os);
    return new int[]{by1, bx1, by2, bx2};
  }
  
  /**
   * Maps the Sgroup type, and for type 5 also its subtype, onto a one-byte usage value. Types not
   * listed write 0; e.g. type 5 with subtype 2 writes 8 and type 5 with subtype 0 writes 6.
   */
  private void writeBracketUsage(Sgroup s, ByteArrayOutputStream os) throws IOException{
  	writeInt16(2596, os);
  	writeInt16(1, os);
  	int type = s.getType();
  	int subtype = s.getSubType();
  	int bu;
  	switch(type){
  		case 1: bu = 16; break;
  		case 2: bu = 3; break;
  		case 3: bu = 4; break;
  		case 4: bu = 5; break;
  		case 5:
		  switch(subtype){
		  	case 1: bu = 7; break;
		  	case 2: bu = 8; break;
		  	case 3: bu = 9; break;
		  	default: bu = 6;
		  }
		  break;
  		case 6: bu = 10; break;
  		case 7: bu = 12; break;
  		case 8: bu = 14; break;
  		case 9: bu = 15; break;
  		case 11: bu = 18; break;
  		case 12: bu = 17; break;
  		case 13: bu = 13; break;
  		case 15: bu = 11; break;
  		default: bu = 0;
  	}
  	// os.write(int) writes only the low byte, which matches the length of 1 declared above.
  	os.write(bu);  	
  }

  /**
   * Writes one byte from the connectivity: 0 gives 2, 1 gives 1 and any other value gives 0.
   */
  private void writeRepeatPattern(Sgroup s, ByteArrayOutputStream os) throws IOException{
  	writeInt16(2597, os);
  	writeInt16(1, os);
  	
  	switch(s.getConnectivity()){
  		case 0:
  	    os.write(2);
  			break;
  		case 1:
  	    os.write(1);
  			break;  			
  		default:
  	    os.write(0);  			
  	}
  }  
  
  
  /**
   * Writes low byte first. Only the low 16 bits of arg survive, so 65535 and -1 both give ff ff;
   * callers write 0xffff as the escape before a 32-bit length.
   */
  private void writeInt16(int arg, ByteArrayOutputStream os) throws IOException{
		byte[] b16 = new byte[2];
		b16[1] = (byte) ((arg & 0xff00) >>> 8);
		b16[0] = (byte) (arg & 0xff);
		os.write(b16);	  	
  }
 
  /**
   * Writes little-endian, low byte first: 0x01020304 gives the bytes 04 03 02 01.
   */
  private void writeInt32(int arg, ByteArrayOutputStream os) throws IOException{
  	byte[] b32 = new byte[4];
  	b32[3] = (byte) ( (arg & 0xff000000) >>> 24);
  	b32[2] = (byte) ( (arg & 0x00ff0000) >>> 16);
  	b32[1] = (byte) ( (arg & 0x0000ff00) >>> 8);
  	b32[0] = (byte) ( arg & 0x000000ff);
  	os.write(b32);
  }
  
  /**
   * Writes the IEEE bits of the float in the same byte order as writeInt32.
   */
  private void writeFloat(float arg, ByteArrayOutputStream os) throws IOException{
  	int i32 = Float.floatToIntBits(arg);
  	byte[] b32 = new byte[4];
  	b32[3] = (byte) ( (i32 & 0xff000000) >>> 24);
  	b32[2] = (byte) ( (i32 & 0x00ff0000) >>> 16);
  	b32[1] = (byte) ( (i32 & 0x0000ff00) >>> 8);
  	b32[0] = (byte) ( i32 & 0x000000ff);
  	os.write(b32);
  }  
  
  /**
   * A zero 16-bit tag closes the innermost open object. Every object header elsewhere is matched
   * by one call here, and a missing or extra call moves all later records into the wrong parent.
   */
  private void end(ByteArrayOutputStream os) throws IOException{
  	writeInt16(0, os);
  }
  
  /**
   * Builds the whole byte image in memory and returns it. Order matters: the bounds and shifts are
   * set before any record uses xCoord or yCoord, the color and font ids exist before text boxes
   * and shapes look them up, and the structure is written before the document graphics. An
   * IOException is printed and the bytes written so far are returned. A runtime exception, such as
   * a failed parseInt, leaves the method.
   */
  public Object convert(Molecule molecule) throws MolExportException {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	
	try{
		byte[] header = {  
			// Classifier
			0x56, 0x6a, 0x43, 0x44, // V j C D
			0x30, 0x31, 0x30, 0x30, // 0 1 0 0
			// 0x01020304 followed by zero bytes
			0x04, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
		};

		HashMap atomIds = new HashMap();

		// The dimension is read from the input before cloning. A value above 2 makes addAtom write
		// 3D positions.
		if(2 < molecule.getDim())
			is3d = true;
		molecule = molecule.cloneMoleculeWithDocument();
		MDocument doc = molecule.getDocument();
		// A molecule without a document gets a new one, so that the bounds loop and calcCenter
		// below have a document to read.
		if(doc == null)
			doc = new MDocument(molecule);
		
		os.write(header);		

		Sgroup[] sgs = molecule.getSgroupArray();
		for(int i = 0; i < sgs.length; i++){
			Sgroup s = sgs[i];
			// Only visible superatom Sgroups are switched to XSTATE_C; all others keep their
			// state.
			if(s instanceof SuperatomSgroup){
				if( s.isVisible()){
					s.setXState(Sgroup.XSTATE_C);
				}			
			}
		}
		
		// Starting at ±100 instead of at infinity means minx never exceeds 100 and maxx never
		// drops below -100. For example, atoms only at x = 200 give minx = 100 and maxx = 200.
		double minx = 100;
		double maxx = -100;
		double miny = 100;
		double maxy = -100;
		double minz = 100;
		double maxz = -100;
		
		for( int i = 0; i < doc.getObjectCount(); i++){
							
			MObject mo = doc.getObject(i);
			// Each polyline's points are replaced by new points with y negated, the same flip that
			// atoms get below, and their extents feed the page box.
			if(mo instanceof MPolyline){
				MPolyline mpl = (MPolyline) mo;
				MPoint[] np = new MPoint[mpl.getPointCount()];
				for(int j = 0; j < mpl.getPointCount(); j++){
					DPoint3 pl = mpl.getPoint(j).getLocation();
					np[j] = new MPoint(pl.x, -pl.y, pl.z);
					if(minx > pl.x)
						minx = pl.x;
						
					if(maxx < pl.x)
						maxx = pl.x;
						
					if(miny > -pl.y)
						miny = -pl.y;
						
					if(maxy < -pl.y)
						maxy = -pl.y;

					if(minz > pl.z)
						minz = pl.z;
						
					if(maxz < pl.z)
						maxz = pl.z;
												
				}
				mpl.setPoints(np);				
			}
		}				

		MolAtom[] atoms = molecule.getAtomArray();
		for(MolAtom a: atoms){
			// Atom y is negated in place, so every later yCoord call on an atom sees the flipped
			// value.
			double y = -a.getY();	
			double x = a.getX();	
			double z = a.getZ();				
			if(y < miny)
				miny = y;
			if(x < minx)
				minx = x;
			if(z < minz)
				minz = z;					
			if(z > maxz)
				maxz = z;					
			if(y > maxy)
				maxy = y;
			if(x > maxx)
				maxx = x;				

			a.setY(y);
		}
		
		// The shifts move the document center to model point (13.5, 20). A center at x = 3.5 gives
		// xdiff = 10, which toCDXUnits turns into 12766753 units.
		DPoint3 mcp = doc.calcCenter();
		double xdiff = 13.5 - mcp.x;
		xShift = toCDXUnits(xdiff);
		
		double ydiff = 20 - mcp.y;
		yShift = toCDXUnits(ydiff);
	
		// Page box in shifted CDX units, followed by the bond length on which toCDXUnits is based.
		writeInt16(516, os);
		writeInt16(16, os);
		writeInt32(yCoord(miny), os);
		writeInt32(xCoord(minx), os);
		writeInt32(yCoord(maxy), os);
		writeInt32(xCoord(maxx), os);
		writeInt16(2052, os);
	  writeInt16(4, os);
		writeInt32((int) cdxBondLength, os);


		// Colors are kept in first-seen order. White and black go in first so they are never added
		// twice, and they get the fixed ids 2 and 3 below.
		Vector colors = new Vector();
		HashMap fonts = new HashMap();
		// The default font takes the first font id, which is 1 on a fresh instance, so addTextBox
		// can always resolve it.
		fonts.put(defFont, Integer.toString(cID));
		cID ++;
		colors.add(Color.white);
		colors.add(Color.black);
		
		MDocument mdoc = molecule.getDocument();
		for(int i = 0; i < mdoc.getObjectCount(); i++){
			
			if(mdoc.getObject(i) instanceof MTextBox){
				MTextBox mt = (MTextBox) mdoc.getObject(i);
				MTextDocument mtd = mt.getTextDocument();
											
					// Moving the cursor to each character position registers every font and
					// foreground color used anywhere in the text before the tables are written.
					// containsKey and contains skip duplicates.
					for(int j = 0; j < mt.getText().length(); j++){
						mt.setCursorPos(j, false);	
						MTextAttributes at = mt.getCurrentTextAttributes(0x03ff);
												
						MFont f = mtd.getAttrFont(at);
						Color c = at.getForeground();						
						if( f != null && !(fonts.containsKey(f))){
							fonts.put(f, Integer.toString(cID));
							cID ++;
						}
												
						if( c != null && !(colors.contains(c)))
							colors.add(c);
					}						
			}
			
			// The background, line and drawing colors of every document object are collected, not
			// only those of text boxes.
			Color c = mdoc.getObject(i).getBackground();			
			if( c != null && !(colors.contains(c)))
				colors.add(c);			
			c = mdoc.getObject(i).getLineColor();			
			if( c != null && !(colors.contains(c)))
				colors.add(c);
			c = mdoc.getObject(i).getColor();			
			if( c != null && !(colors.contains(c)))
				colors.add(c);
		}		
		
		HashMap colIds = new HashMap();
		writeInt16(768, os);
		// The length is 6 bytes per color plus 2 for the count, taken while white and black are
		// still in the list: 3 colors give 20.
		int l = colors.size() * 6 + 2;
		if(l >= 65535){
			writeInt16(0xffff, os);
			writeInt32(l, os);
		} else 
			writeInt16(l , os);

		writeInt16(colors.size(), os);
		// White and black leave the list because they are written explicitly next, white and then
		// black, which is why they get ids 2 and 3. The remaining colors follow with ids from 4 in
		// list order.
		colors.remove(Color.black);
		colors.remove(Color.white);

		colIds.put(Color.black, "3");
		colIds.put(Color.white, "2");
		
		writeInt16(0xffff, os);
		writeInt16(0xffff, os);
		writeInt16(0xffff, os);
		writeInt16(0x0000, os);
		writeInt16(0x0000, os);
		writeInt16(0x0000, os);
		
		
		int colId = 4;
		for(int j = 0; j < colors.size(); j++){
			Color c = (Color) colors.get(j);
			// Each 0..255 component is multiplied by 255, so 255 becomes 65025 and 0 stays 0.
			writeInt16(c.getRed() * 0xff, os);
			writeInt16(c.getGreen() * 0xff, os);
			writeInt16(c.getBlue() * 0xff, os);
			
			colIds.put(c, Integer.toString(colId));
			colId ++;
		}
		
		// The font table is built in its own buffer so that its length is known before the header
		// is written to os.
		ByteArrayOutputStream fs = new ByteArrayOutputStream();
		writeInt16(1, fs);
		
		// 1: windows-1250, 0: mac roman
		int charSet = 1;
		
		encoding = "windows-1250";
		// The operating system name picks the charset: names starting with 'Mac OS' select Mac
		// Roman and code 0, and anything else keeps windows-1250 and code 1. addTextBox later
		// encodes text with the same choice.
		String os1 = System.getProperty("os.name");

		if(os1.startsWith("Mac OS")){
			charSet = 0;
			encoding = "x-mac-roman";
		} else if(os1.startsWith("Windows")){
			charSet = 1;
			encoding = "windows-1250";
		}		
	
		
		// Only the code-page write depends on charSet. The id, the family-name length, one byte
		// per name character and the map update run for every font.
		writeInt16(fonts.size(), fs);
		Set fset = fonts.entrySet();
		for( Iterator it = fset.iterator(); it.hasNext();){
			Map.Entry entry = (Map.Entry) it.next(); 
			writeInt16(Integer.parseInt((String) entry.getValue()), fs);
			
			if(charSet == 1)
				writeInt16(1250, fs);
			else 		
				writeInt16(10000, fs);
				writeInt16(((MFont)entry.getKey()).getFamily().length(), fs);

				for( int i = 0; i < ((MFont)entry.getKey()).getFamily().length(); i++)
					fs.write(((MFont)entry.getKey()).getFamily().charAt(i));
				// Font ids are also stored in atomIds, which is where addTextBox looks up both
				// section fonts and defFont.
				atomIds.put(entry.getKey(), entry.getValue());
		}
				
		writeInt16(256, os);
		
		// The length uses the same escape as elsewhere: 65535 or more writes 0xffff and then a
		// 32-bit length.
		l = fs.size();
		if(l >= 65535){
			writeInt16(0xffff, os);
			writeInt32(l, os);
		} else 
			writeInt16(l , os);
		
		byte[] ft = fs.toByteArray();
		os.write(ft, 0, ft.length);		
		
		// Opens the page object that holds everything written below; the two end calls at the
		// close of the try close it and the level above it.
		writeInt16(32769, os);
		writeInt32(cID, os);
		cID ++;
		
		HashMap rgroupMap = new HashMap();
		// R-group object ids are reserved ahead of time as 100 times the atom count plus the group
		// index. For example, 12 atoms and two groups give 1200 and 1201, so atoms can refer to a
		// group before addRgroup writes it. These ids do not come from cID.
		if(molecule instanceof RgMolecule){
			RgMolecule mol = (RgMolecule) molecule;
			int q = 100 * mol.getAtomCount();
			for(int i = 0; i < mol.getRgroupCount(); i++){
				rgroupMap.put(Integer.toString(mol.getRgroupId(i)), Integer.toString(q));			
				q ++;
			}
								
			if(mol.getRoot() instanceof RxnMolecule){
				addReaction(mol.getRoot(), atomIds, rgroupMap, os);
			} else 
				addMol(mol.getRoot(), atomIds, rgroupMap, os);
			for(int i = 0; i < mol.getRgroupCount(); i++){
				addRgroup(mol, i, atomIds, rgroupMap, os);			
			}						
			
		} else if (molecule instanceof RxnMolecule) {
			addReaction(molecule, atomIds, null, os);		
		} else {
			addMol(molecule, atomIds, null, os);
		}
			
		// Document graphics follow the structure. Text boxes, ellipses and both kinds of rectangle
		// are written, the last two through addRectangle, which tells them apart itself. Polylines
		// are written only when they are arrows, and other objects are skipped.
		if( mdoc != null){ 
				int ncount = mdoc.getObjectCount();
				for(int i = 0; i < ncount; i++){					
					if(mdoc.getObject(i) instanceof MTextBox){
						addTextBox((MTextBox) mdoc.getObject(i), atomIds, os, colIds);
					} else if(mdoc.getObject(i) instanceof MEllipse){
						addEllipse((MEllipse) mdoc.getObject(i), os, colIds);
					} else if (mdoc.getObject(i) instanceof MRoundedRectangle) {
						addRectangle((MRectangle) mdoc.getObject(i), atomIds, os, colIds);			
					} else if(mdoc.getObject(i) instanceof MRectangle){
						addRectangle((MRectangle) mdoc.getObject(i), atomIds, os, colIds);			
				} else if(mdoc.getObject(i) instanceof MPolyline){
					MPolyline pl = (MPolyline) mdoc.getObject(i);					
					if(pl.isArrow())
						addGraphicalArrow(pl, atomIds, os, colIds);					
				}
			}
		}								
		// The first end closes the page object and the second closes the level above it.
		end(os);
		end(os);		  	
	} catch (IOException e){
		e.printStackTrace();
	}	

    return os.toByteArray();
  }

  /**
   * Writes the reactant, product and agent fragments of every step, then one scheme object with
   * one step child for each reaction step. The scheme goes to bos after the fragments, and each
   * step's arrow goes to its own buffer. All arrows are written to os first, then the fragments
   * and the scheme. A reaction with no step list is treated as a single step of itself.
   */
  private void addReaction(Molecule molecule, HashMap atomIds, HashMap rgroupMap, ByteArrayOutputStream os) throws IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
  	RxnMolecule rm = (RxnMolecule) molecule;
  	ArrayList steps = rm.getReactionSteps();

  	if(steps == null){
  		steps = new ArrayList();
  		steps.add(rm);
  	}
  	
  	for(RxnMolecule m: (ArrayList<RxnMolecule>) steps){
  		for(int i = 0; i < m.getReactantCount(); i++)
  			addMol(m.getReactant(i), atomIds, rgroupMap, bos);
  		for(int i = 0; i < m.getProductCount(); i++)
  			addMol(m.getProduct(i), atomIds, rgroupMap, bos);
  		for(int i = 0; i < m.getAgentCount(); i++)
  			addMol(m.getAgent(i), atomIds, rgroupMap, bos);
  	}

  	// The scheme object is opened after all fragments, so addReactionStep can look up their ids,
  	// and the end below closes it.
  	writeInt16(32781, bos);
  	writeInt32(cID, bos);
  	cID ++;
  	ByteArrayOutputStream[] bas = new ByteArrayOutputStream[steps.size()];
  	for( int i = 0; i < steps.size(); i++){
  		bas[i] = new ByteArrayOutputStream();
  		addReactionStep((RxnMolecule) steps.get(i),  atomIds, rgroupMap, bos, bas[i]);
  	}
  	end(bos);
  	for( int i = 0; i < bas.length; i++)
  		os.write(bas[i].toByteArray());
	os.write(bos.toByteArray());  	
  }
  
  /**
   * Writes one step with lists of reactant and product fragment ids, taken from atomIds as filled
   * by the earlier addMol calls. When atom maps pair reactant atoms with product atoms, two pair
   * lists follow. cropMap maps the map number, as a string, to {reactant atom id, product atom
   * id}; the product id stays -1 until a product atom with the same map number is found.
   */
  private void addReactionStep(RxnMolecule m, HashMap atomIds, HashMap rgroupMap, ByteArrayOutputStream os, ByteArrayOutputStream arrowStream) throws IOException {
  	writeInt16(32782, os);
  	writeInt32(cID, os);
  	cID ++;
  	HashMap cropMap = new HashMap();
  	String[] reac = new String[m.getReactantCount()];
  	for( int i = 0; i < m.getReactantCount(); i++){
  		reac[i] = (String) atomIds.get(m.getReactant(i));

  		for(int j = 0; j < m.getReactant(i).getAtomCount(); j++){
  			MolAtom a = m.getReactant(i).getAtom(j);
  			// A later reactant atom with the same map number replaces the earlier entry.
  			if(a.getAtomMap() != 0){
  				int[] ids = new int[2];
  				ids[0] = Integer.parseInt((String) atomIds.get(a));
  				ids[1] = -1;
  				cropMap.put(Integer.toString(a.getAtomMap()), ids);
  			}
  		}
  	}
  	
  	String[] pro = new String[m.getProductCount()];
  	for( int i = 0; i < m.getProductCount(); i++){
  		pro[i] = (String) atomIds.get(m.getProduct(i));
  		
  		for(int j = 0; j < m.getProduct(i).getAtomCount(); j++){
  			MolAtom a = m.getProduct(i).getAtom(j);
  			if(a.getAtomMap() != 0){
  				int[] ids = (int[]) cropMap.get(Integer.toString(a.getAtomMap()));
  				// A product map number with no reactant partner is ignored.
  				if(ids != null){
  					ids[1] = Integer.parseInt((String) atomIds.get(a));
  				}  					
  			}  				
  		}
  	}  	

  	writeInt16(3073, os);
  	if(reac.length * 4 > 65535){
  		writeInt16(0xffff, os);
  		writeInt32(reac.length * 4, os);
  	} else 
  		writeInt16(reac.length * 4, os);
  	
  	writeObjIdArray(reac, os);
  	
  	writeInt16(3074, os);
  	if(pro.length * 4 > 65535){
  		writeInt16(0xffff, os);
  		writeInt32(pro.length * 4, os);  		
  	} else 
  		writeInt16(pro.length * 4, os);
  	writeObjIdArray(pro, os);
  	
  	// Only pairs found on both sides are copied, so count can end below the array size and the
  	// trailing rows go unused.
  	if(!cropMap.isEmpty()){ 		
	  	Set set = cropMap.entrySet();
	  	int[][] maps = new int[cropMap.size()][3];
	  	int count = 0;
	  	
	  	for(Iterator it = set.iterator(); it.hasNext(); ){
	  		Map.Entry entry = (Map.Entry) it.next(); 
	  		if(((int[])entry.getValue())[1] == -1)
	  			continue;
	  		
	  		maps[count] = new int[3];
	  		maps[count][0] = Integer.parseInt((String) entry.getKey());
	  		maps[count][1] = ((int[])entry.getValue())[0];
	  		maps[count][2] = ((int[])entry.getValue())[1];
	  		count ++;
	  	}
	  	
	  	// sort by atom map number
	  	boolean sorted = false;
  		int[] tmp;
	  	// Passes repeat until one makes no swap. Each row moves as a whole, so its two atom ids
	  	// stay paired; e.g. map numbers 3, 1, 2 end as 1, 2, 3.
	  	while(!sorted){
	  		sorted = true;
	  		for(int i = 1; i < count; i ++){
	  			if( maps[i-1][0] > maps[i][0]){
	  				tmp = maps[i];
	  				maps[i] = maps[i-1];
	  				maps[i-1] = tmp;
	  				sorted = false;
	  			}
	  		}
	  	}
	  	
	  	// Each pair takes 8 bytes, reactant atom id then product atom id, so 3 pairs give a length
	  	// of 24.
	  	writeInt16(3072, os);
	  	if(count * 8 > 65535){
	  		writeInt16(0xffff, os);
	  		writeInt32(count * 8, os);
	  	} else 
	  		writeInt16(count * 8, os);
	  		
	  	for(int i = 0; i < count; i ++){	
	  		writeInt32(maps[i][1], os);
	  		writeInt32(maps[i][2], os);	  		
	  	}
  	
  		// The same pair list is written a second time under another tag.
  		writeInt16(3079, os);
	  	if(count * 8 > 65535){
	  		writeInt16(0xffff, os);
	  		writeInt32(count * 8, os); 		  			  		
	  	} else 
	  		writeInt16( count * 8, os);

	  
	  	for(int i = 0; i < count; i ++){	
	  		writeInt32(maps[i][1], os);
	  		writeInt32(maps[i][2], os);	  		
	  	}  	
  	}
  	
	// The arrow reference is the current cID, which addReactionArrow takes as its own id on the
	// next line. The arrow's bytes go to arrowStream, not to os.
	writeInt16(3076, os);
	writeInt16(4, os);
	writeInt32(cID, os);
	addReactionArrow(m, atomIds, rgroupMap, arrowStream);	  	  	  	 
  	end(os);
  }
  
  /**
   * Each entry must be a decimal id string. A null entry makes parseInt throw a
   * NumberFormatException, which leaves convert, since convert catches only IOException.
   */
  private void writeObjIdArray(String[] ids, ByteArrayOutputStream os) throws IOException{
  	for(int i = 0; i < ids.length; i++){
  		writeInt32(Integer.parseInt(ids[i]), os);
  	}
  }
  
  /**
   * Writes a text object with its box and anchor point, then a styled-text payload. The payload
   * holds a section count, one 10-byte run per section (start position, font id, style flags,
   * size, color id) and the plain text encoded with the charset chosen in convert. The payload is
   * buffered in txs so that its length can be written first.
   */
  private void addTextBox(MTextBox mt, HashMap atomIds, ByteArrayOutputStream os, HashMap colors) throws IOException {
  	MTextDocument mtd = mt.getTextDocument();
  	
  	writeInt16(32774, os);
  	writeInt32(cID, os);
  	cID ++;
  	
  	atomIds.put(mt, Integer.toString(cID));
  	
  	writeBoundingBox(mt, os);	
  	
 		writeInt16(512, os);
		writeInt16(8, os);  	
		int y = yCoord(mt.getPoint(0).getLocation().y);
		int x = xCoord(mt.getPoint(0).getLocation().x);
		writeInt32(y, os);
		writeInt32(x, os);		
		
		ByteArrayOutputStream txs = new ByteArrayOutputStream();
		
		int sn = mtd.getSectionCount();
		writeInt16(sn, txs);		
		// Both defFont and the section fonts were registered in atomIds by convert, so this lookup
		// succeeds after convert has run.
		int defaultFont = Integer.parseInt((String) atomIds.get(defFont));
		for(int i = 0; i < sn; i++){			
			MTextDocument.Section s = mtd.getSection(i);			
			writeInt16(s.getPosition(), txs);
			
			MTextAttributes a = s.getAttributes();
			MFont f = mtd.getAttrFont(a);
			// A section without a font uses defFont. A failed id lookup keeps the default font id.
			if(f == null)
				f = defFont;
			int id = defaultFont;
			
			if(f != null ){
				try{ 
					id = Integer.parseInt((String) atomIds.get(f));
				} catch (Exception e){}
			}
			
			writeInt16(id, txs);
			
			// Bold sets 0x0001, italic 0x0002, sub level 1 sets 0x0040 and sub level -1 sets
			// 0x0020. Bold italic at sub level 1 gives 0x0043.
			int stflag = 0;
			if(f.isBold())
				stflag = stflag | 0x0001;
			if(f.isItalic())
				stflag = stflag | 0x0002; 

			if(a.getSubLevel() == 1)
				stflag = stflag | 0x0040;
			else if ( a.getSubLevel() == -1)
				stflag = stflag | 0x0020;
			
			writeInt16(stflag, txs);
			
			// The size is written in twentieths: a size of 10.0 writes 200.
			writeInt16((int)(f.getSizeDouble() * 20), txs);
			
			// A null foreground falls back to black, whose id 3 is always in the color map.
			Color c = a.getForeground();
			if( c == null)
				c = Color.black;
			writeInt16(Integer.parseInt((String) colors.get(c)), txs);		
		}
		
		txs.write(mtd.getPlainText().getBytes(encoding));

		writeInt16(1792, os);			
		// The same length escape applies: a payload over 65535 bytes writes 0xffff and then a
		// 32-bit length.
		if(txs.size() > 65535){
			writeInt16(0xffff, os);
			writeInt32(txs.size(), os);
		} else 
			writeInt16(txs.size(), os);
		
		os.write(txs.toByteArray());
	
  	end(os);
  }

  /**
   * Writes a bond object whose begin and end atom ids come from atomIds, so both atoms must be
   * written first, as addMol ensures. The bond's own id is stored too, so the R-group ligand order
   * can refer to it. Single and double bonds write their own type value, the other listed types
   * write fixed codes, and any other type writes 0.
   */
  private void addBond(MolBond b, HashMap atomIds, ByteArrayOutputStream os) throws IOException{
		writeInt16(32773, os);
    writeInt32(cID,os);
    atomIds.put(b, Integer.toString(cID));
    cID ++;          
      
     writeInt16(1540, os);
     writeInt16(4, os);
     writeInt32(Integer.parseInt((String) atomIds.get(b.getAtom1())),os);         

     writeInt16(1541, os);
     writeInt16(4, os);
     writeInt32(Integer.parseInt((String) atomIds.get(b.getAtom2())),os); 

     writeInt16(1536, os);
     writeInt16(2, os);
     int bt = b.getType();
         
     switch(bt){
     	case MolBond.SINGLE: case MolBond.DOUBLE:			 
	      writeInt16(b.getType(), os);
	      break; 
     	case MolBond.TRIPLE:
	      writeInt16(0x0004, os);
	      break;     	
     	case MolBond.AROMATIC:
	      writeInt16(0x0080, os);
	      break; 
     	case MolBond.SINGLE_OR_DOUBLE:
	      writeInt16(0x0003, os);
	      break;
     	case MolBond.SINGLE_OR_AROMATIC:
	      writeInt16(0x0081, os);
	      break;
     	case MolBond.DOUBLE_OR_AROMATIC:
	      writeInt16(0x0082, os);
	      break;
     	case MolBond.COORDINATE:
	      writeInt16(0x1000, os);
	      break;
     	default: 
	      writeInt16(0, os);
     }
        
     writeInt16(1537, os);
     writeInt16( 2, os);
     int flags = b.getFlags();
     
     // Up, down and wavy stereo set the display value. Otherwise ANY bonds write 1, aromatic bonds
     // write 1 plus one extra one-value property, bold bonds write 5 and all others write 0.
     int lflag = flags & MolBond.STEREO1_MASK;
          
     if( lflag == MolBond.UP){
     	writeInt16(6, os);
     } else if (lflag == MolBond.DOWN){
     	writeInt16(3, os);
     } else if (lflag == MolBond.WAVY){
     	writeInt16(8, os);     	
     } else {     
     if(bt == MolBond.ANY)
    	 writeInt16(1, os);
     else if(bt == MolBond.AROMATIC){
    	 writeInt16(1, os);
    	 writeInt16(1538, os);
    	 writeInt16(2, os);
    	 writeInt16(1, os);
     }
     else if((flags & MolBond.BOLD) == MolBond.BOLD)
    	 writeInt16(0x0005, os);
     else 
    	 writeInt16(0x0000, os);
     }
      
     // A combined cis/trans flag of 192 adds a display value of 8. Any nonzero value adds a
     // one-byte record: 2 for CIS, 3 for TRANS and 1 for anything else.
     int pflag = flags & MolBond.CTUMASK;
     if(pflag == 192){
     	writeInt16(1537, os);
     	writeInt16(2, os);
     	writeInt16(8, os);
     }
       
     if(pflag != 0){
     	writeInt16(1546, os);
     	writeInt16(1, os);
     	if (pflag == MolBond.CIS){
     		os.write(2);
     	} else if (pflag == MolBond.TRANS){
     		os.write(3);
     	} else {
     		os.write(1);			
     	}
		}	
      
    // Topology writes one byte: chain gives 2, ring gives 1 and any other nonzero value gives 3.
    int rflag = flags & MolBond.TOPOLOGY_MASK;  
    if(rflag != 0){
		  writeInt16(1542, os);
	  	writeInt16(1, os);
	  	if(rflag == MolBond.TOPOLOGY_CHAIN)
	  		os.write(2);
	  	else if(rflag == MolBond.TOPOLOGY_RING)
	  		os.write(1);	  		
	  	else 
	  		os.write(3);
    }
    
    // Each listed reacting-center value maps to a byte from 1 to 7, and any other nonzero value
    // writes 0.
    int topflag = flags & MolBond.REACTING_CENTER_MASK;
    if(topflag != 0){
    	writeInt16(1543, os);
    	writeInt16(1, os);
    	switch(topflag){
    		case MolBond.RC_REACTING_CENTER: 
    	   		os.write(1);
    	  		break; 
    		case MolBond.RC_MAKE_OR_BREAK: 
    	   		os.write(2);
    	  		break;
    		case MolBond.RC_CHANGE: 
    	   		os.write(3);
    	  		break;
    		case MolBond.RC_MAKE_AND_CHANGE: 
    	   		os.write(4);
    	  		break;
    		case MolBond.RC_NOT_CENTER: 
    	   		os.write(5);
    	  		break;
    		case MolBond.RC_NOT_MODIFIED: 
    	   		os.write(6);
    	  		break;
    		case MolBond.RC_UNMAPPED: 
    	   		os.write(7);
    	  		break;
    		default: 
    			os.write(0);
    	}  	
    }
    
    end(os);		 		
  }
  
  
  
  /**
   * Writes one node. Its id goes into atomIds first so that bonds, lists and brackets can refer to
   * it, then come the 2D position and, when is3d, a 3D position with x before y. Real elements
   * write the element and optional repetition limits, and the other atom kinds write a node type
   * and usually a label. Charge, isotope, radical, stereo and query records follow, and then the
   * node is closed. R-group nodes stay open, and addMol closes them after adding the ligand order.
   */
  private void addAtom(MolAtom a, HashMap atomIds, MoleculeGraph molecule, HashMap rgroupMap, ByteArrayOutputStream os) throws IOException{
    	writeInt16(32772, os);
    	writeInt32(cID, os);
    	atomIds.put(a, Integer.toString(cID));
     	
    	cID ++;
			writeInt16(512, os);
			writeInt16(8, os);  	
			int y = yCoord(a.getY());
			int x = xCoord(a.getX());	
			writeInt32(y, os);
			writeInt32(x, os);
						
			if(is3d){
				int z = zCoord(a.getZ());			
				// 3D Position
				writeInt16(513, os);	
		    writeInt16(12, os);
		    writeInt32(x, os);
		    writeInt32(y, os);
		    writeInt32(z, os);	
			} 			
			
     	// Atomic Number
     	int atno = a.getAtno();
     	boolean rgroup = false;
     	
     	// Atomic numbers 1 to 108 count as elements. Zero, larger values and the special negative
     	// kinds go to the node-type switch below.
     	if(atno > 0 && atno < 109){
     	  writeInt16(1026, os); 
     	  writeInt16(2, os);
     	  writeInt16(atno, os);
          	
           	// A carbon whose bonds all lead to lone pairs, or that has no bonds, gets a visible
           	// label: 'C' with no implicit hydrogens, otherwise 'CH' plus the count, e.g. 'CH4'.
           	if(atno == 6 && hasOnlyLPBonds(a)){ // Carbon atom
      			if(a.getImplicitHcount() == 0)
      				addSubTextbox("C", a, os);     				
      			else 
      				addSubTextbox("CH" + a.getImplicitHcount(), a, os);     				     				
     			}     				
          
          int minrep = a.getMinRepetitions();
          int maxrep = a.getMaxRepetitions();
          // Repetition limits are written only when the maximum is above 1, together with a node
          // type of 13.
          if(maxrep > 1){
          	writeInt16(1024, os);
          	writeInt16(2, os);
          	writeInt16(13, os);
          	
          	
          	writeInt16(0x043d, os);
          	writeInt16(2, os);
          	writeInt16(minrep, os);
          	          	
          	writeInt16(0x043e, os);          	
          	writeInt16(2, os);
          	writeInt16(maxrep, os);
          }     	
     	}    	
     	
     	else {
     	  writeInt16(1024, os);
     	  writeInt16(2, os);
     	  switch(atno){
		   		// Atom lists write the element count, negated for NOT lists, then each atomic
		   		// number, with a payload length of 2 plus 2 per element. For example, NOT [N, O]
		   		// gives length 6, count -2 and the label 'NOT [N, O]'.
		   		case MolAtom.LIST: case MolAtom.NOTLIST:  		   			
     				writeInt16(2, os);
     				
     				writeInt16(0x0403, os);
     				int[] list = a.getList();
     				writeInt16(2 + 2 * list.length, os);

     				StringBuffer buf = new StringBuffer();     								
     				if(atno == MolAtom.LIST)
     					writeInt16(list.length, os);
     				else {
     					writeInt16(-list.length, os);
     					buf.append("NOT ");
     				}
     					
     				buf.append("[");     				
     				for(int i = 0; i < list.length; i++){
     					writeInt16(list[i], os);
     					buf.append(MolAtom.symbolOf(list[i]));     					
     					if(i < list.length -1)
     						buf.append(", ");
     				}
     				buf.append("]");
     				addSubTextbox(buf.toString(), a, os);
     			break;
     		case MolAtom.ANY: // any
     			writeInt16(7, os);  
     			addSubTextbox("A", a, os);
		   		break;
		   	case MolAtom.HETERO: // Q
     			writeInt16(7, os);  
     			addSubTextbox("Q", a, os);
		   		break;
		   	case MolAtom.STAR:
     			writeInt16(0, os);  		   		
		   		break;
		   	case MolAtom.RGROUP: // Rgroup
				writeInt16(9, os);  		   			
     			int rgroup1 = a.getRgroup();  
     			if(rgroup1 == 0)     			
     				addSubTextbox("R", a, os);
     			else 
     				addSubTextbox("R" +rgroup1, a, os);
     			
     			// In an R-group molecule, an index above 0 adds a reference to the id reserved in
     			// convert. The lookup key is that index as a string.
     			if(molecule instanceof RgMolecule){
     				RgMolecule rm = (RgMolecule) molecule;
     				int rgid = rm.getRgroupIndex(rm.getRgroupMemberID(a));
     				if(rgid > 0){     					
     					writeInt16(1076,os);
     					writeInt16(4, os);
     					writeInt32(Integer.parseInt((String) rgroupMap.get(Integer.toString(rgid))), os);
     				}
     			}
     			rgroup = true;
		   		break;
		   	case MolAtom.SGROUP: // Sgroup atom
				writeInt16(5, os);
				// A superatom node embeds its group as a nested fragment with a fresh id map, so
				// the outer atomIds never receives those inner atoms, and its symbol follows as a
				// label. An atom with this number that is not an SgroupAtom only prints to
				// standard error and keeps the node type already written.
				if(a instanceof SgroupAtom){
					SgroupAtom sa = (SgroupAtom) a;
					String symbol = sa.getSymbol();
					addMol(sa.getSgroup().getSgroupGraph(), new HashMap(), null, os);
					addSubTextbox(symbol, a, os);
					break;
				}
				System.err.println("Atom with SGROUP number is not a sgroupatom");
		   		break;
		   	case MolAtom.PSEUDO:  
				writeInt16(7, os);   	
				// ALIAS
				addSubTextbox(a.getAliasstr(), a, os);
		   		break;
		   	case MolAtom.MULTICENTER:  
				writeInt16(10, os);   	
				// This looks for the multicenter Sgroup whose central atom is this atom and writes
				// its member atom ids. Those atoms must come earlier in the atom order so they are
				// already in atomIds.
				Sgroup[] sga = ((Molecule) molecule).getSgroupArray(); 
				for(Sgroup sg : sga){
					if(sg instanceof MulticenterSgroup){
						MulticenterSgroup mg = (MulticenterSgroup) sg;
						if(mg.getCentralAtom() == a){
	          	writeInt16(1074, os);	
	            int s = mg.getAtomCount();
	            // The length is 2 for the count plus 4 per atom, so 3 atoms give 14.
	            if(2 + s * 4 > 65535){
	                writeInt16( 0xffff, os);
	                	writeInt32(2 + s * 4, os);
	                } else 
	                	writeInt16(2 + s * 4, os);
	                writeInt16(s, os);
	                for(int i = 0; i < s; i++){
	              	  writeInt32(Integer.parseInt((String) atomIds.get(mg.getAtom(i))), os);
	                }							
						}						
					}
				}
		   		break;		   		
		   	case MolAtom.ATTACH_POINT: 
     			writeInt16(12, os);
		   		break;
		   	default:
     			writeInt16(0, os);  
     			break;
     	}
     	}

		int charge = a.getCharge(); 
		if(charge != 0){
			// Charge
	      writeInt16(1057, os);
	      writeInt16(1, os);
	      // os.write keeps only the low byte, so a charge of -1 writes 0xff.
	      os.write(charge);
		}

	  int massno = a.getMassno();
	  if(massno != 0){
		  writeInt16(1056, os);
		  writeInt16(2, os);
		  writeInt16(massno, os);
	  }
	  
		int radical = a.getRadical();
		// Radical 1 writes 2, radical 2 writes 1 and radical 3 writes 3. Other values write no
		// record.
		if(radical == 1 || radical == 3 || radical == 2){
			// RADICAL
			writeInt16(1058, os);
    	writeInt16(1, os);
     	if(radical == 1)
     		os.write(2);
     	else if(radical == 2)
     		os.write(1);
     	else os.write(3);
		}

		int rse = a.getReactionStereo();
		if(rse != 0){
			// Reaction stereo
			writeInt16(1064, os);
    	writeInt16(1, os);
    	// Reaction stereo 1 writes 1, and any other nonzero value writes 2.
    	if(rse == 1){
    		os.write(1);
    	} else 
    		os.write(2);
		}

		int flag = a.getFlags() | 0x18;
	 	if(flag != 0){
	 		//Geometry
			writeInt16(1079, os);
	    writeInt16(1, os);	     
	    if(flag == 8)
	    	os.write(2);
	    else if(flag == 16)
	    	os.write(3);	    
	    else 
	    	os.write(6);
		}	 		

		// Stereo group type 1 writes 2 with no group number. Type 3 writes 4 and any other nonzero
		// type writes 3, and both of those add the group number.
		int spgType = a.getStereoGroupType();
	 	if(spgType != 0){
	 		//Stereogroup
			writeInt16(1093, os);
	    writeInt16(1, os);	    
	    os.write(1);    	
			writeInt16(1094, os);
    	writeInt16(1, os);	     	    	
	    if(spgType == 1){
	    	os.write(2);
	    } else if(spgType == 3){
	    	os.write(4);
    		int sgnum = a.getStereoGroupNumber();
    		writeInt16(1095, os);
      	writeInt16(2, os);
        writeInt16(sgnum, os);		    	
    	} else {
    		os.write(3);
    		int sgnum = a.getStereoGroupNumber();
    		writeInt16(1095, os);
      	writeInt16(2, os);
        writeInt16(sgnum, os);		    	    		
    	}
	  }	  
	 		
		
		// Unsaturated
		if(a.getQPropAsInt("u") == 1){
			// A query value u of 1 writes 2. The query checks below treat -1 from getQPropAsInt as
			// absent.
			writeInt16(1062, os);
	    writeInt16(1, os);	     	    	
	    os.write(2);    		}
		
		// Substitution count
		int sub = a.getQPropAsInt("s");
		// s = -2 writes 0 under one tag. Any other value except -1 writes the count under a second
		// tag. D also writes to that second tag when it is 0 or more, so the record can appear
		// twice.
		if(sub == -2){
			writeInt16(1059, os);
	    writeInt16(1, os);	     	    	
	    os.write(0);    		
		} else if (sub != -1){
			writeInt16(1078, os);
	    writeInt16(1, os);	     	    	
	    os.write(sub);    			
		}

		int SC = a.getQPropAsInt("D");
		if(SC > -1){ 
			writeInt16(1078, os);
	    writeInt16(1, os);	     	    	
	    os.write(SC);    			
		}
		
		int srb = a.getQPropAsInt("rb");
		// rb = -2 writes 1, and any other value except -1 is written as given.
		if(srb != -1){
			writeInt16(1061, os);
	    writeInt16(1, os);	    
			if(srb == -2){
				os.write(1);	
			}	else 
				os.write(srb);
		}
		
		int ha = a.getQPropAsInt("h");
		// h = 0 writes a zero-length record. A positive h writes the implicit hydrogen count minus
		// h, but only when the result is not negative: 3 implicit hydrogens with h = 1 write 2.
		if(ha == 0){
			writeInt16(1060, os);
			writeInt16(0, os);
		} else if (ha > 0){
			int h = a.getImplicitHcount() - ha;
			if(h >= 0){
				writeInt16(1059, os);
	    	writeInt16(1, os);	     	    	
	    	os.write(h);    			
			}
		}
		
		int queryHCount = a.getQPropAsInt("H");
		if(queryHCount != -1){
			writeInt16(16641, os);
			writeInt16(2, os);
			writeInt16(queryHCount, os);
		}
		
		int pval = a.getValenceProp();
		if(pval != -1){
			writeInt16(16642, os);
			writeInt16(2, os);
			writeInt16(pval, os);
		}		
		
		int X = a.getQPropAsInt("X");
		if(X != -1){
			writeInt16(16643, os);
			writeInt16(2, os);
			writeInt16(X, os);
		}		
		
		int R = a.getQPropAsInt("R");
		if(R != -1){
			writeInt16(16644, os);
			writeInt16(2, os);
			writeInt16(R, os);
		}		

		int r = a.getQPropAsInt("r");
		if(r != -1){
			writeInt16(16645, os);
			writeInt16(2, os);
			writeInt16(r, os);
		}							
		
		if(rgroup){
			// R-group nodes are closed in addMol
		} else {
		end(os);
		
		// An atom with a nonzero attach value gets an extra node of type 12 and a single bond from
		// that node to the atom. tmpCID keeps the node's id because cID moves on to the bond.
		if(a.getAttach() != 0){
    	writeInt16(32772, os);
    	writeInt32(cID, os);
    	int tmpCID = cID;
    	cID ++;
     	
     		writeInt16(1024, os);
        writeInt16(2, os);
        writeInt16(12, os);
        end(os);
 		
    	writeInt16(32773, os);
    	writeInt32(cID, os);
    	cID ++;
 
        writeInt16(1540, os);
        writeInt16(4, os);
        writeInt32(tmpCID, os);

        writeInt16(1541, os);
        writeInt16(4, os);
        writeInt32(Integer.parseInt((String) atomIds.get(a)), os);

        writeInt16(1536, os);
        writeInt16(2, os);
        writeInt16(1, os);
      	
        end(os);	
      }
		}
	}
  
  /**
   * Converts and shifts x. yCoord does the same with yShift, and zCoord scales without any shift.
   */
  private int xCoord(double x){	
        return toCDXUnits(x) + xShift;
    }	    

    private int yCoord(double x){	
    return toCDXUnits(x) + yShift;
    }	    
    
    private int zCoord(double x){	
      return toCDXUnits(x);    	
    }	

    /**
     * Scales so that 1.54 model units equal one CDX bond length, truncating toward zero: 1.0 gives
     * 1276675 and -1.0 gives -1276675.
     */
    private int toCDXUnits(double x){
        return (int) (x * (cdxBondLength / 1.54d));
    }


  /**
   * Writes one fragment: the fragment object with its box, then lone pairs, atoms, bonds, the
   * attachment-point order and an optional absolute-stereo mark. After the fragment is closed, it
   * writes one bracketed group per eligible Sgroup. Atoms are written into one buffer each, so
   * R-group nodes, which addAtom leaves open, can have their ligand order added and be closed
   * before the buffers are joined. Lone pairs go straight to os and so come before the atoms. It
   * returns the box from writeBoundingBox.
   */
  private int[] addMol(MoleculeGraph molecule, HashMap atomIds, HashMap rgroupMap, ByteArrayOutputStream os) throws IOException {
	//Fragment	            
        writeInt16(32771, os);
        writeInt32(cID, os);
        // The fragment's id is stored under the graph object, which is how addReactionStep finds
        // reactant and product ids.
        atomIds.put(molecule, Integer.toString(cID));
        cID ++; 
        
        int[] bbox = writeBoundingBox(molecule, os);
        
        ArrayList lonePairs = new ArrayList(); 
        
        IntVector attachmentPoints = new IntVector();
        IntVector rgroupHydroPairs = new IntVector();
        
        ByteArrayOutputStream[] nAtomsOut = new ByteArrayOutputStream[molecule.getAtomCount()];        
                
        for(int i = 0; i < molecule.getAtomCount(); i++){
        	nAtomsOut[i] = new ByteArrayOutputStream();
        	
            MolAtom a = molecule.getAtom(i);
            // Lone pairs are not written as nodes. addLonePairs turns them into graphics after all
            // atom ids are known.
            if(a.getAtno() == MolAtom.LONE_PAIR){
            	lonePairs.add(a);
            } else 
            	addAtom(a, atomIds, molecule, rgroupMap, nAtomsOut[i]);
            if(a.getAtno() == MolAtom.RGROUP)
            	rgroupHydroPairs.add(i);
            if(a.getAtno() == MolAtom.ATTACH_POINT)
            	attachmentPoints.add(i);
        }
        
        // Lone Pairs
        addLonePairs(lonePairs,  atomIds,  molecule, rgroupMap, os);
       
        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        for(int i = 0; i < molecule.getBondCount(); i++){
           MolBond b = molecule.getBond(i);
           
           // Bonds to lone pairs are skipped; the lone-pair graphic carries that link instead.
           if(b.getAtom1().getAtno() == MolAtom.LONE_PAIR || b.getAtom2().getAtno() == MolAtom.LONE_PAIR)
           	continue;
                    
           addBond( b, atomIds, bos1);
        }
        
        // Ligand order of R-group atoms, then close their nodes
        for( int i = 0; i < rgroupHydroPairs.size(); i ++){
        	int ai = rgroupHydroPairs.get(i);
        	MolAtom a = molecule.getAtom(ai);
        	MolAtom[] lgs = a.getLigands();
        	// The ligand list is written only for more than one ligand, but the end below closes
        	// the R-group node in every case.
        	if(lgs.length > 1){
        	String[] rgs = new String[lgs.length];
        	for(int j = 0; j < lgs.length; j++){
        		// The ligand order is 1-based. An order of 0 uses the ligand's index as its slot.
        		rgs[a.getLigandOrder(a.getLigand(j)) == 0 ? j : a.getLigandOrder(a.getLigand(j)) - 1] = (String) atomIds.get(a.getBondTo(a.getLigand(j)));
        	}
        	// Bond ids are listed in slot order, 4 bytes each. A slot that no ligand fills stays
        	// null and makes parseInt fail.
        	writeInt16(1073, nAtomsOut[ai]);
        	if(rgs.length * 4 > 65535){
        		writeInt16(0xffff, nAtomsOut[ai]);
            	writeInt32(rgs.length * 4, nAtomsOut[ai]);
        	} else 
            	writeInt16(rgs.length * 4, nAtomsOut[ai]);
      	
        	writeObjIdArray(rgs, nAtomsOut[ai]);        	

        	}
        	end(nAtomsOut[ai]);
        }
        
      // The atom buffers are joined in atom order, followed by the buffered bonds.
      for( int i = 0; i < nAtomsOut.length; i++ ){
      	os.write(nAtomsOut[i].toByteArray());
      }
      
      os.write(bos1.toByteArray());
      
      if(attachmentPoints.size() > 0){
      	String[] points = new String[attachmentPoints.size()];
      	for(int i = 0; i < attachmentPoints.size(); i ++){
          MoleculeGraph mol = molecule;
          MolAtom a = mol.getAtom(attachmentPoints.get(i));
      		
  	      // The same 1-based mapping as the ligand order: an order of 0 uses the point's index. A
  	      // slot that is never filled stays null.
  	      points[a.getRgroupAttachmentPointOrder() == 0 ? i : a.getRgroupAttachmentPointOrder() - 1] = (String) atomIds.get(a);
      	}
      	writeInt16(1285, os);
      	if(points.length * 4 > 65535){
	      	writeInt16(0xffff, os);
	      	writeInt32(points.length * 4, os);      		      		
      	} else 
	      	writeInt16(points.length * 4, os);

      	writeObjIdArray(points, os);       	
      }

      // The absolute-stereo mark is a graphic that holds a nested id-0 text 'Abs'. The text uses
      // the same layout as writeUnformattedString: a length with 2 extra bytes, a zero 16-bit
      // value, then the bytes. The two end calls close the text and then the graphic.
      if(molecule.isAbsStereo()){
      	//Absolute stereo
      	writeInt16(32775, os);
      	writeInt32(cID, os);
      	cID ++;
      	
      	writeInt16(2560, os);
      	writeInt16(2, os);
      	writeInt16(7, os);

      	writeInt16(2567, os);
      	writeInt16(2, os);
      	writeInt16(11, os);
      	
      	writeInt16(32774, os);
      	writeInt32(0, os);
      	writeInt16(1792, os);      	
      	byte[] t = "Abs".getBytes();
      	writeInt16(t.length + 2, os);
      	writeInt16(0, os);
      	os.write(t);
      	end(os);
      	end(os);        
      }
      
      // Closes the fragment. Bracketed groups are written after it, outside the fragment, for
      // every Sgroup except superatom, data and multicenter ones.
      end(os);          
      if(molecule instanceof Molecule){
    	  Sgroup[] sgs = ((Molecule) molecule).getSgroupArray();
    	  for(Sgroup s: sgs){
    		  if(s instanceof SuperatomSgroup || s instanceof DataSgroup || s instanceof MulticenterSgroup){
    			  // do nothing
    		  } else {
    			  addBracketedGroup(s, atomIds, os);
    		  }
    	  }          
      }
          
          return bbox;
  }
  
  /**
   * Writes a zero 16-bit value in place of a section count, then one byte per char with only the
   * low 8 bits kept. 'Ä' (U+00C4) writes 0xC4, and characters above U+00FF lose their high byte.
   */
  private void writeUnformattedString(char[] charArray, ByteArrayOutputStream os) throws IOException{
  	writeInt16(0x00, os);		  
  	for(int i = 0; i < charArray.length; i ++){
  		os.write(charArray[i]);
  	}
  }
  
  /**
   * Writes the reaction arrow as a graphic with a head-style value: arrow types 1, 2 and 3 map to
   * fixed values and any other type to 0x0002. The box runs from point 1 to point 0 with y
   * negated, matching the flip that convert applied to atoms and polylines.
   */
  private void addReactionArrow(RxnMolecule m, HashMap atomIds, HashMap rgroupMap, ByteArrayOutputStream os) throws IOException{
  	writeInt16(32775, os);
  	writeInt32(cID, os);
  	cID ++;
  	
  	writeInt16(2560, os);
  	writeInt16(2, os);
  	writeInt16(1, os);
  	
		int type;
		switch(m.getReactionArrowType()){
  		case 1: 
  			type = 0x0004; 
  			break;
  		case 2: 
  			type = 0x0020; 
  			break;
  		case 3:
  			type = 0x0008; 
  			break;  			
  		default:
  			type = 0x0002;
  	}		  				
		
	  writeInt16(2562, os);
	  writeInt16(2, os);
	  writeInt16(type, os);

		DPoint3[] arrow = m.getReactionArrow();
		writeInt16(516, os);
		writeInt16(16, os);
		writeInt32(yCoord(-arrow[1].y) , os);
		writeInt32(xCoord(arrow[1].x), os);
		writeInt32(yCoord(-arrow[0].y) , os);
		writeInt32(xCoord(arrow[0].x), os);

		end(os);	  	  	 	
  }
  
  /**
   * Gathers the object's point locations and reuses the point-array box writer.
   */
  private void writeBoundingBox(MObject o, ByteArrayOutputStream os) throws IOException{
  	DPoint3[] op = new DPoint3[o.getPointCount()];
  	for(int i = 0; i < op.length; i++){
  		op[i] = o.getPoint(i).getLocation();
  	}  	
    writeBoundingBox(op, os);    
  }
  
  /**
   * Writes the multiplier as a little-endian IEEE double in 8 bytes: 3.0 is 0x4008000000000000 and
   * comes out as 00 00 00 00 00 00 08 40.
   */
  private void writeRepatCount(Sgroup s, ByteArrayOutputStream os) throws IOException{
  	if(s instanceof MultipleSgroup){
  		MultipleSgroup ms = (MultipleSgroup) s;
  		long value = Double.doubleToLongBits(ms.getMultiplier());
      byte[] data = new byte[8];
      data[0] = (byte)((value >> 0) & 0xff);
      data[1] = (byte)((value >> 8) & 0xff);
      data[2] = (byte)((value >> 16) & 0xff);
      data[3] = (byte)((value >> 24) & 0xff);
      data[4] = (byte)((value >> 32) & 0xff);
      data[5] = (byte)((value >> 40) & 0xff);
      data[6] = (byte)((value >> 48) & 0xff);
      data[7] = (byte)((value >> 56) & 0xff);
      writeInt16(2600, os);
      writeInt16(8, os);
      os.write(data);
  	}
  }
  
  /**
   * Euclidean distance in 3D, computed as the length of the difference vector.
   */
  private double distance( DPoint3 p1, DPoint3 p2){
  	return length(new DPoint3( p1.x - p2.x, p1.y - p2.y, p1.z - p2.z));
  }
  
  private double length (DPoint3 p1){
  	return Math.sqrt(Math.pow(p1.x, 2) + Math.pow(p1.z, 2) + Math.pow(p1.y, 2));  	
  }
    
  /**
   * Writes a polyline arrow as a graphic whose head style depends only on whether a tailLength
   * attribute exists. Its box runs from point 1 to point 0, which needs at least two points. The
   * points were already y-negated in convert, so they are not negated here.
   */
  private void addGraphicalArrow(MPolyline m, HashMap atomIds, ByteArrayOutputStream os, HashMap colorIds) throws IOException{
  	writeInt16(32775, os);
  	writeInt32(cID, os);
  	cID ++;
  	
  	int type;

  	String tlength = m.getAttribute("tailLength");
  	if(tlength != null)
  		type = 0x0004; 
  	else
  		type = 0x0002;

	  writeInt16(2560, os);
  	writeInt16(2, os);
  	writeInt16(1, os);
  	
	  writeInt16(2562, os);
	  writeInt16(2, os);
	  writeInt16(type, os);

		MPoint[] points = m.getPoints();
		writeInt16(516, os);
		writeInt16(16, os);
		writeInt32(yCoord(points[1].getLocation().y) , os);
		writeInt32(xCoord(points[1].getLocation().x), os);
		writeInt32(yCoord(points[0].getLocation().y) , os);
		writeInt32(xCoord(points[0].getLocation().x), os);

		end(os);	  	  	 		
  }
  
  /**
   * Writes a rectangle graphic. Its flags mark a fill (0x0008, plus the fill color id), rounded
   * corners (0x0001) and a line thicker than the default (0x0020). Then come a box from corner 0
   * to corner 2 and the center and two edge midpoints as 3D points with x first. After the swap,
   * p1 is the midpoint farther from the center: corners (0,0), (4,0), (4,2), (0,2) give center
   * (2,1), and p1 ends as (0,1) with p2 as (2,0).
   */
  private void addRectangle(MRectangle m, HashMap atomIds, ByteArrayOutputStream os, HashMap colorIds) throws IOException{
  	
  	writeInt16(32775, os);
  	writeInt32(cID, os);
  	cID ++;
  	
  	writeInt16(2560, os);
  	writeInt16(2, os);
  	writeInt16(3, os);
  	  	
  	int flag = 0;
 
  	Color bgc = m.getBackground();
  	// The fill color id comes from colorIds, which convert filled from each object's background,
  	// so the lookup finds it.
  	if(bgc != null){
  		flag = flag | 0x0008; 		
  		writeInt16(769, os);
  		writeInt16(2, os);
  		writeInt16(Integer.parseInt((String) colorIds.get(bgc)), os);  		
  	}
  	
  	if(m instanceof MRoundedRectangle)
  		flag = flag | 0x0001;
  	
  	if(m.getThickness() > MRectangle.DEFAULT_THICKNESS)
  		flag = flag | 0x0020;  		
  	
	  writeInt16(2563, os);
	  writeInt16(2, os);
	  writeInt16(flag, os);	 		
  	
  	MPoint[] op = m.getPoints();
  	DPoint3[] points = new DPoint3[op.length];
  	for( int i = 0; i < points.length; i ++){
  		points[i] = op[i].getLocation(); 
  	}
  	
	  writeInt16(516, os);
	  writeInt16(16, os);  	
	  writeInt32(yCoord(points[0].y), os);
	  writeInt32(xCoord(points[0].x), os);	  
	  writeInt32(yCoord(points[2].y), os);
	  writeInt32(xCoord(points[2].x), os);
	  
	  DPoint3 center = new DPoint3();
	  m.calcCenter(center, null);
	  
	  DPoint3 p1 = new DPoint3((points[0].x + points[1].x) / 2, (points[0].y + points[1].y) / 2, (points[0].z + points[1].z) / 2); 	
	  DPoint3 p2 = new DPoint3((points[0].x + points[3].x) / 2, (points[0].y + points[3].y) / 2, (points[0].z + points[3].z) / 2);
	  
	  double cp1 = distance(center, p2);
	  double cp2 = distance(center, p1);
	  if(cp2 < cp1 ){
	  	 DPoint3 tmp = p2;
	  	 p2 = p1;
	  	 p1 = tmp;
	  }
	  
	  writeInt16(525, os);
	  writeInt16(12, os);
 	  writeInt32(xCoord(center.x), os);
 	  writeInt32(yCoord(center.y), os);
 	  writeInt32(zCoord(center.z), os);	  
	  
	  writeInt16(526, os);
	  writeInt16(12, os);
 	  writeInt32(xCoord(p1.x), os);
 	  writeInt32(yCoord(p1.y), os);
 	  writeInt32(zCoord(p1.z), os);
	  
	  writeInt16(527, os);
	  writeInt16(12, os);
	  writeInt32(xCoord(p2.x), os);
	  writeInt32(yCoord(p2.y), os);
	  writeInt32(zCoord(p2.z), os);
	 
			  	  	 		
	  end(os);     	
  }
  
  /**
   * Writes an ellipse like addRectangle writes a rectangle, with 0x0004 for a fill and 0x0010 for
   * a thick line. Equal midpoint distances, as for a circle, add 0x0001, and the flag record is
   * written only when some flag is set. A final box runs from p2 to the center.
   */
  private void addEllipse (MEllipse m, ByteArrayOutputStream os, HashMap colorIds) throws IOException{
	  	writeInt16(32775, os);
	  	writeInt32(cID, os);
	  	cID ++;
	  	
	  	writeInt16(2560, os);
			writeInt16(2, os);
			writeInt16(4, os);
			
	  	int flag = 0;
	  	
		  	MPoint[] op = m.getPoints();
		  	DPoint3[] points = new DPoint3[op.length];
		  	for( int i = 0; i < points.length; i ++){
		  		points[i] = op[i].getLocation(); 
		  	}
	
	  	DPoint3 center = new DPoint3();
	  	m.calcCenter(center, null);  
	  	
	  	Color bgc = m.getBackground();
	  	if(bgc != null){
	  		flag = flag | 0x0004; 		
	  		writeInt16(769, os);
	  		writeInt16(2, os);
	  		writeInt16(Integer.parseInt((String) colorIds.get(bgc)), os);  		
	  	}
	  	
	  	if(m.getThickness() > MEllipse.DEFAULT_THICKNESS)
	  		flag = flag | 0x0010;  		
	  	
		  
			DPoint3 p1 = new DPoint3((points[0].x + points[1].x) / 2, (points[0].y + points[1].y) / 2, (points[0].z + points[1].z) / 2); 	
			DPoint3 p2 = new DPoint3((points[0].x + points[3].x) / 2, (points[0].y + points[3].y) / 2, (points[0].z + points[3].z) / 2);
		  
			double cp1 = distance(center, p2);
			double cp2 = distance(center, p1);
			if(cp2 < cp1 ){
			  	DPoint3 tmp = p2;
			  	p2 = p1;
			  	p1 = tmp;
		  	} else if (cp2 == cp1){
		  		  flag = flag | 0x0001;		   			  		
		  	}
			  
			if(flag != 0){
			  writeInt16(2564, os);
			  writeInt16(2, os);
			  writeInt16(flag, os);	 		
			}
			  
		  writeInt16(525, os);
		  writeInt16(12, os);
	 	  writeInt32(xCoord(center.x), os);
	 	  writeInt32(yCoord(center.y), os);
	 	  writeInt32(zCoord(center.z), os);	  
		  
		  writeInt16(526, os);
		  writeInt16(12, os);
	 	  writeInt32(xCoord(p1.x), os);
	 	  writeInt32(yCoord(p1.y), os);
	 	  writeInt32(zCoord(p1.z), os);
		  
		  writeInt16(527, os);
		  writeInt16(12, os);
		  writeInt32(xCoord(p2.x), os);
		  writeInt32(yCoord(p2.y), os);
		  writeInt32(zCoord(p2.z), os);
		  
		  writeInt16(516, os);
		  writeInt16(16, os);
		  writeInt32(yCoord(p2.y), os);
		  writeInt32(xCoord(p2.x), os); 
		  writeInt32(yCoord(center.y), os);
		  writeInt32(xCoord(center.x), os); 
		  end(os);	  	   
	  }
 
  /**
   * Writes each lone pair as a small graphic with a box from its position to 0.1 model units
   * beyond in x and y, about 127667 CDX units, and color id 3, which convert gives to black. A
   * lone pair with exactly one bond also references the bonded atom's id, so atoms must be in
   * atomIds first, as addMol ensures.
   */
  private void addLonePairs(ArrayList lonePairs, HashMap atomIds, MoleculeGraph molecule, HashMap rgroupMap, ByteArrayOutputStream os) throws IOException{
  	for(Iterator it = lonePairs.iterator(); it.hasNext();){
  		MolAtom a = (MolAtom) it.next();
  		
  		writeInt16(32775, os);
  		writeInt32(cID, os);
  		cID ++;
  		writeInt16(516, os);
  		writeInt16(16, os);
  		writeInt32(yCoord(a.getY()), os);
  		writeInt32(xCoord(a.getX()), os);
  		
  		writeInt32(yCoord(a.getY() + 0.1), os);
  		writeInt32(xCoord(a.getX() + 0.1), os);
  		writeInt16(769, os);
  		writeInt16(2, os);
  	  writeInt16(0x0003, os);
  		
  	  if(a.getBondCount() == 1){
  	  	
	    	writeInt16(14, os);
	    	writeInt16(6, os);
	    	writeInt32(Integer.parseInt((String) atomIds.get(a.getBond(0).getOtherAtom(a))), os);
	  		writeInt16(1058, os);	    	
  	  }
  	  
  	  writeInt16(2560, os);
  	  writeInt16(2 , os);
  	  writeInt16(7, os);
  	  
  	  writeInt16(2567, os);
  	  writeInt16(2 , os);
  	  writeInt16(0, os);  	  

  	  end(os);		
  	}
  }
  
  /**
   * Returns true when every bond leads to a lone pair, and also for an atom with no bonds.
   */
  private boolean hasOnlyLPBonds(MolAtom a){
  	for(int i = 0; i < a.getBondCount(); i++){
  		MolAtom oa = a.getBond(i).getOtherAtom(a);
   		if(oa.getAtno() != MolAtom.LONE_PAIR)
   			return false;
  	}
  	return true;
  }
}
