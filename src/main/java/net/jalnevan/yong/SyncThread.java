/*
 * Runs the native sync on its own thread using the password YongSync supplies. status() stores the
 * text and posts mUpdateStatus to YongSync's handler unless aborted. A run that ends without abort
 * posts mQuitThread, and destroy sets mAbort before calling the native abort.
 */
package net.jalnevan.yong;

class SyncThread extends Thread {
	static {
		System.loadLibrary("l");
		System.loadLibrary("ysync");
	}
	
	public YongSync sync;
	public String mStatus;
	public volatile boolean mAbort;
	public String mPasswd;
	
	public void run() {
		if(mPasswd == null)
			mPasswd = "";
		syncThread(mPasswd);
		if(!mAbort)
			sync.mHandler.post(sync.mQuitThread);
	}
	
	public synchronized void status(String text) {
		if(mAbort)
			return;
		mStatus = text;
		sync.mHandler.post(sync.mUpdateStatus);
	}
	
	public synchronized String getStatus() {
		return new String(mStatus);
	}
	
	public void destroy() {
		mAbort = true;
		syncAbort();
	}
	
	public native void syncThread(String passwd);
	public native void syncAbort();
}
