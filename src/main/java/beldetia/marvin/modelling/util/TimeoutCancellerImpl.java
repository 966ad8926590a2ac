/*
 * Cancels work either on request through set() or once a wall-clock deadline passes, with the
 * deadline checked only inside isCancelled(). Callers poll isCancelled(), which also fires an
 * optional ping callback about every 100 ms, so how often they poll drives both the timeout check
 * and the ping. A timeout of zero turns the deadline off, leaving set() as the only way to cancel.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/** Automatic canceller based on continously querries and max time restriction
 * 
 */
public class TimeoutCancellerImpl implements Canceller{
	private boolean cancelled = false;
        CallbackIface ping100ms = null;
	private long stoptime = 0;
	private long lastInvoked = 0;
	
	private Throwable ttprev = null;
	/**
	 * A value of zero or below means no ping has fired yet, so the first poll with a callback set
	 * pings at once.
	 */
	private long nextpingtime = -1;
        
        private int rarect = 10;
	
        public void setPing100ms(CallbackIface cb){
            ping100ms = cb;
        }
	public TimeoutCancellerImpl(long timeout) {
            if (timeout != 0)
		stoptime = System.currentTimeMillis()+timeout;
	}
		
        Throwable getFilledTT(){
            Throwable tt = null;
            tt = new Throwable();
            tt.fillInStackTrace();
            tt = new Throwable();
            tt.fillInStackTrace();
            return tt;
        }
        String tt2s(Throwable tt){
            if (tt==null) return null;
            StackTraceElement elements[] = tt.getStackTrace();
            String sp;
            sp = elements[1].getMethodName() + "()."+
                 elements[2].getClassName()+ " ("+
                 elements[2].getLineNumber()+") /"+
                 elements[2].getMethodName() + "()."+
                 elements[3].getClassName()+ " ("+
                 elements[3].getLineNumber()+") /"+
                 elements[3].getMethodName() + "()."+
                 elements[4].getClassName()+ " ("+
                 elements[4].getLineNumber()+")";
             return sp;
        }
	/** Checks whether a previous call to set() was made. Also
	 *  causes a timecheck by itself - cancel might occur with this.
	 */
	public boolean isCancelled() {
            if (cancelled) { 
                return true;
            }
            long timestine = System.currentTimeMillis();
            long deltatime = timestine - lastInvoked;

            if (ping100ms != null && (nextpingtime<=0 || timestine>nextpingtime)){
                ping100ms.callback(null, this);
                nextpingtime = timestine + 100;
            }

            // With no deadline the method returns here, so lastInvoked and rarect are only updated
            // while a timeout is active.
            if (stoptime == 0)
                return false;
            else{
                rarect = 10;
                lastInvoked = timestine;
            }

            // Example: a 5000 ms timeout created at t=1000 gives stoptime 6000, and the first poll
            // after t=6000 sets cancelled, so later polls return true at once.
            if (timestine > stoptime) {
		cancelled = true;
		return true;
            }
            return false;
	}
	
	/** Causes the progress monitor to fail subsequent tests
	 */
	public void set() {
		cancelled = true;
	}
	
	public void reset() {
	}
}
