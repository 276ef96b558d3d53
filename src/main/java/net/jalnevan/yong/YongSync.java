/*
 * Activity that runs a password sync on a SyncThread and shows its progress, and opens an update
 * check in another app. mThread is non-null while a sync runs and blocks a second start. The
 * thread posts mUpdateStatus and mQuitThread onto mHandler, so the UI changes happen on the thread
 * that created the activity. WaitThread aborts and joins any running sync before the activity is
 * destroyed or the process is killed.
 */
package net.jalnevan.yong;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class YongSync extends Activity {
	
	public SyncThread mThread;
	public TextView mStatus;
	public EditText mPasswd;
	/**
	 * Lets the anonymous click listener hand this activity to the new thread.
	 */
	public YongSync mThis = this;
	
	/**
	 * Created with the activity, so the runnables posted by the thread run on the activity's own
	 * thread.
	 */
	public Handler mHandler = new Handler();
	
	public Runnable mUpdateStatus = new Runnable() {
	    public void run() {
        	if(mThread != null && mThread.mStatus != null) {
        		mStatus.setText(mThread.getStatus());
        	}
	    }
	};
	
	/**
	 * Posted at the end of a run that was not aborted; the join returns once run finishes.
	 * Clearing mThread lets the download button start a new sync, and an interrupt just retries
	 * the join.
	 */
	public Runnable mQuitThread = new Runnable() {
	    public void run() {
			if(mThread == null)
				return;
			while(true) {
				try {
					mThread.join();
					mThread = null;
					break;
				}catch(InterruptedException e) {
					continue;
				}
			}
	    }
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);
        Button dl = findViewById(R.id.sync_download);
        dl.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		// Only one sync at a time: a second tap shows a tip instead of starting another
        		// thread.
        		if(mThread != null) {
        			ShowTip("正在进行同步");
        			return;
        		}
        		mThread = new SyncThread();
        		mThread.sync = mThis;
        		mThread.mPasswd = mPasswd.getText().toString();
        		mThread.start();
        	}
        });
        mStatus = findViewById(R.id.sync_status);
        mPasswd = findViewById(R.id.sync_pass);
    }
    
    public void onDestroy() {
    	WaitThread();
    	super.onDestroy();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        String update = getString(R.string.ime_update_url);
        // The update item is added only when the configured update URL is non-empty.
        if(!update.equals("")) {
        	menu.add(100,2,1,"更新");
        }
        menu.add(100,3,2,"退出");
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	// Item ids 2 and 3 match the items added in onCreateOptionsMenu.
    	case 2:
    		CheckUpdate();
    		break;
    	case 3:
    		WaitThread();
    		finish();
    		// Exit first waits for any sync to stop, then finishes and kills the process.
    		android.os.Process.killProcess(android.os.Process.myPid());
    		break;
    	}
    	return super.onContextItemSelected(item);
    }
    
    /**
     * destroy sets mAbort before the native abort, which stops further status and quit posts.
     * After an interrupted join the loop calls destroy again and retries until the thread is
     * joined.
     */
    public void WaitThread() {
    	while(mThread != null) {
    		mThread.destroy();
    		try {
    			mThread.join();
    			mThread = null;
    		}catch(InterruptedException e) {
    			continue;
    		}
    	}
    }
    
	public void ShowTip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
    
	public long GetFileSize(String path) {
	  File f = new File(path);
	  return f.length();
	}
	
	/**
	 * Reads the file in 8 KB chunks into an MD5 digest and returns the hex string, or null if any
	 * step throws.
	 */
	public String GetFileMD5(String path) {
		File file = new File(path);
		FileInputStream fis = null;
		String ret = null;
		byte[] buffer = new byte[8192];
		int len;
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
		    fis = new FileInputStream(file);
		    while ((len = fis.read(buffer)) != -1)
		    {
		        digest.update(buffer, 0, len);
		    }
		    // Signum 1 keeps the digest non-negative; leading zeros are padded back to 32 digits.
		    BigInteger bigInt = new BigInteger(1, digest.digest());
		    ret = String.format("%32s", bigInt.toString(16)).replace(" ", "0");
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				fis.close();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}
    
    /**
     * Appends the installed APK's size and MD5 as query parameters to the configured update URL
     * and opens it with ACTION_VIEW in a new task.
     */
    public void CheckUpdate() {
    	String apk = getApplicationContext().getPackageResourcePath();
    	long size = GetFileSize(apk);
    	String md5 = GetFileMD5(apk);
    	String url = getString(R.string.ime_update_url) + "?android=1&size="+size+"&md5="+md5;
    	Uri marketUri=Uri.parse(url);
    	Intent marketIntent=new Intent(Intent.ACTION_VIEW,marketUri);
    	marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(marketIntent);
    }
    
}
