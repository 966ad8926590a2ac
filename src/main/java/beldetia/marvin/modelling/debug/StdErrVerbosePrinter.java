/*
 * Writes nested, indented progress messages to standard error and mirrors them to an optional
 * debugPrintout. incDetail opens a child printer one level deeper, makes it the current printer
 * through CleanArgs.setVP and returns it. Closing the child reports back to the parent through
 * arriveBack, which prints the "<<<" title line. If the parent prints while a child is still open,
 * prePrintCheck closes that child first. Any print on a closed printer throws
 * UnsupportedOperationException.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

public class StdErrVerbosePrinter implements VerbosePrinter {
	private int level=0;
	private boolean closed=false;

	private StdErrVerbosePrinter child=null;
	private StdErrVerbosePrinter parent=null;
	private debugPrintout debug=null;

	private String indents=null;
	/**
	 * Indentation is two spaces per level, so level 3 gives six spaces and level 0 gives an empty
	 * string.
	 */
	private void setLevel(int l){
		level=l; 
		if(level==0) indents="";
		else {
			StringBuffer sb = new StringBuffer(2*level+2);
			for(int i=0;i<level;i++) {
				sb.append(' ').append(' ');
			}
			indents=sb.toString();
		}
	}

	private String id=null;

	private StdErrVerbosePrinter(int level, StdErrVerbosePrinter parent,
			debugPrintout deb){
		setLevel(level);
		this.debug=deb;
		this.id=Tracer.getNewID();
		this.parent=parent;
	}

	public StdErrVerbosePrinter(){
		setLevel(0); this.id=Tracer.getNewID();
	}
	private void printIndents(){
		System.err.print(indents);
	}
	public StdErrVerbosePrinter(debugPrintout deb){
		setLevel(0); this.debug=deb;
		this.id=Tracer.getNewID();
	}
	public void setDebugPrinter(debugPrintout deb){
		debug=deb;
	}
	/**
	 * The closing child calls this. Clearing the child link stops the next parent print from
	 * closing that child a second time. It throws if this parent is already closed.
	 */
	private void arriveBack(String s,String s2){
		if(closed) throw new UnsupportedOperationException(
			"ArriveBack() on closed verbose printer");
		if (s!=null){
			printIndents();
			System.err.print("<<<");
			System.err.print(s);
			if (s2!=null) System.err.print(s2);
			System.err.println();
		}
		child=null;
	}
	private void prePrintCheck(){
		if(closed) {
			throw new UnsupportedOperationException(
				"Printing attempt on closed verbose printer ID="+id);
		}
		// an open child is closed before the parent prints again
		if (child != null){
			child.closeFromParent();
			child=null;
		}
	}
	public void print(String s){
		prePrintCheck();
		if(debug!=null) debug.println(s,true,id);
		printIndents();
		System.err.println(s);
	}
	public void print(String s,String s2){
		prePrintCheck();
		if(debug!=null) debug.println(s,true,s2==null?id:(s2+"<BR>"+id));
		printIndents();
		System.err.println(s+" "+s2);
	}

	public VerbosePrinter incDetail(String title){
		return incDetail(title,false);
	}

	/**
	 * When suppressNextPrint is true, the debug level is not raised and the child gets no debug
	 * printer, so nothing the child prints reaches the debug output.
	 */
	public VerbosePrinter incDetail(String title, boolean suppressNextPrint){
		prePrintCheck();
		printIndents();
		System.err.println(">>>"+title);
		if (debug!=null && !suppressNextPrint) debug.incLevel(title);
		child=new StdErrVerbosePrinter(
			level+1,this,suppressNextPrint?null:debug);
		CleanArgs.setVP(child);
		child.print("Opened by "+id);
		return child;
	}
	public void close(String title,String s2){
		// This print runs prePrintCheck, so an open child is closed before this printer is closed.
		// It throws if this printer was already closed.
		print("(close)");
		if (title!=null){
			printIndents();
			System.err.print("<<<");
			System.err.print(title);
			if (s2!=null) System.err.print(" "+s2);
			System.err.println();
			if (debug!=null){
				debug.println(title,true,s2);
				debug.decLevel(title);
			}
		} else {
			if (debug!=null) debug.decLevel();
		}
		closed=true;
		child=null;
		// closed is set before the parent is told, so a closed printer never stays registered as
		// the parent's child.
		if(parent != null) parent.arriveBack(title,s2);
	}
	public void close(String title){
		close(title,null);
	}
	public void close(){
		close(null,null);
	}
	public boolean isClosed() { return closed;}
	public StdErrVerbosePrinter getParent() { return parent;}

	/**
	 * The parent's prePrintCheck calls this. Its own prePrintCheck closes any grandchild first, so
	 * a whole chain unwinds. It lowers the debug level but does not call arriveBack on the parent.
	 */
	private void closeFromParent(){
		prePrintCheck();
		print("Close from parent");
		if (debug!=null){
			debug.decLevel();
		}
		child=null;
		closed=true;
	}
}
