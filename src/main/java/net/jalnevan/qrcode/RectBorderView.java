/*
 * Transparent overlay stacked above the camera preview that outlines the scan square in red while
 * decoding is on and clears it while decoding is off. clear and draw record the wanted state
 * before painting, so a call made before the surface exists, when lockCanvas returns null, is
 * painted later by surfaceChanged. Touching the overlay toggles decoding on the linked CameraView.
 */
package net.jalnevan.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class RectBorderView extends SurfaceView implements SurfaceHolder.Callback{
	
	boolean landScapeMode;
	
	private SurfaceHolder mHolder;  
	public CameraView mCamera;
	int width,height;
	/**
	 * True after clear and false after draw; surfaceChanged uses it to repaint the last requested
	 * state.
	 */
	boolean clear_state;
	
	public RectBorderView(Context context,CameraView camera) {  
        super(context);  
        mCamera = camera;
        mHolder = getHolder();  
        mHolder.addCallback(this);  
        // A transparent format and top Z order let the preview show around the outline.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);

        int o = context.getResources().getConfiguration().orientation;    	
    	if( o != Configuration.ORIENTATION_LANDSCAPE ) {
    		landScapeMode = false;
    	} else {
    		landScapeMode = true;
    	}
    }  
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Kept for draw, which sizes the square from these values.
		width = w;
		height = h;
		if( clear_state )
			clear();
		else
			draw();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public void clear() {
		clear_state = true;
		Canvas canvas = mHolder.lockCanvas();
		if( canvas != null ) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
			mHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	public void draw() {
		clear_state = false;
		Canvas canvas = mHolder.lockCanvas();
		if( canvas != null ) {
	        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
	        Paint p = new Paint(); 
	        p.setAntiAlias(true); 
	        p.setColor(Color.RED);  
	        p.setStyle(Paint.Style.STROKE);
	        if( landScapeMode ) {
	        	// In landscape the square is half the height, in portrait half the width, centred
	        	// in both; e.g. a 1080x1920 portrait view gives a 540 square from (270,690) to
	        	// (810,1230).
	        	int size = height / 2;
	        	canvas.drawRect((width - size)/2, (height - size)/2, (width + size)/2, (height + size)/2, p);
	        } else {
	        	int size = width / 2;
	        	canvas.drawRect((width - size)/2, (height - size)/2, (width + size)/2, (height + size)/2, p);
	        }
			mHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN ) {
			// Reads the camera's flag directly; startDecode and stopDecode also redraw or clear
			// this view.
			if( mCamera.mStartDecode )
				mCamera.stopDecode();
			else
				mCamera.startDecode();
		}
		return super.onTouchEvent(event);
	}
}
