/*
 * Shows the back camera's preview and, while decoding is on, reads QR codes from the centre of
 * preview frames with ZXing. The constructors open and configure the camera. The surface callbacks
 * start and stop the preview once the surface has a size, and unlock and lock release and reopen
 * the camera around the host's pause and resume. onPreviewFrame decodes two sampled frames per
 * frameRate frames; on success it passes the text to the QRResult callback, stops decoding and
 * vibrates. A RectBorderView overlay, added by addBorder, shows the scan square while decoding is
 * on and toggles decoding on touch.
 */
package net.jalnevan.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback,Camera.PreviewCallback {
	
	private Camera mCamera;
	private SurfaceHolder mHolder;
	Context mContext;
	/**
	 * Set by surfaceChanged and cleared on create and destroy; startPreview does nothing while it
	 * is false.
	 */
	boolean mSurfaceReady;
	/**
	 * True only between a successful startPreview and the next stopPreview, so neither call acts
	 * twice.
	 */
	boolean mPreview;
	boolean mStartDecode;
	RectBorderView border;
	/**
	 * Counts preview frames up to frameRate, where it wraps to 0; onPreviewFrame decodes only at 0
	 * and at frameRate/2.
	 */
	int frames;
	Vibrator vibrator;
	QRResult resultCb;
	Camera.Size previewSize;
	boolean landScapeMode;
	int frameRate;
	
	/**
	 * Plane sizes and strides, filled in by calcPreviewImage from previewSize.
	 */
	int ySize;
	int yStride;
	int uvSize;
	int uvStride;
	
	/**
	 * Needs addBorder to have run first, because border is dereferenced here and in stopDecode.
	 */
	public void startDecode() {
		mStartDecode = true;
		border.draw();
	}
	
	public void stopDecode() {
		mStartDecode = false;
		border.clear();
	}
	
	/**
	 * Both constructors run this after setting mContext. The surface callback is registered only
	 * if the camera opened, so mHolder stays null otherwise and lock then does nothing.
	 */
	private void init(){
		frames = 0;
		mStartDecode = false;
		vibrator = (Vibrator) mContext.getSystemService(
                Context.VIBRATOR_SERVICE);
		
        int o = mContext.getResources().getConfiguration().orientation;    	
    	if( o != Configuration.ORIENTATION_LANDSCAPE ) {
    		landScapeMode = false;
    	} else {
    		landScapeMode = true;
    	}
		
		if(mCamera == null){
			mCamera = Camera.open();
			if( mCamera != null ) {
				// In portrait the preview is rotated 90 degrees so it shows upright.
				if(!landScapeMode)
					mCamera.setDisplayOrientation(90);
				Camera.Parameters param = mCamera.getParameters();
				previewSize = param.getPreviewSize();
				param.setPreviewFormat(ImageFormat.NV21);
				calcPreviewImage();
				selectFrameRate(param);
				selectFocusMode(param);
				mCamera.setParameters(param);
				mHolder = getHolder();
				mHolder.addCallback(this);
			}
		}
	}
	
	public void calcPreviewImage()
	{
		int width = previewSize.width;
		int height = previewSize.height;
		// Rows are padded to a multiple of 16 bytes, and the chroma stride is half the luma stride
		// padded again; e.g. 176x144 gives yStride 176, uvStride 96 (88 rounded up), ySize 25344
		// and uvSize 6912.
		yStride = (int) (Math.ceil(width / 16.0) * 16);
		uvStride = (int) (Math.ceil((yStride / 2) / 16.0) * 16);
		ySize = yStride * height;
		uvSize = uvStride * height / 2;
	}
	
	/**
	 * This view must already sit in a ViewGroup parent; the overlay fills that parent.
	 */
	public void addBorder() {
		ViewGroup preview = (ViewGroup) (this.getParent());
		RectBorderView v = new RectBorderView(mContext,this);
		preview.addView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		border = v;
	}
	
	/**
	 * Takes the lowest supported rate, starting from 100. Below 30 it is applied and becomes
	 * frameRate, e.g. {15, 24, 30} gives 15; otherwise the device rate is kept and frameRate is
	 * taken as 25, which is also the result for an empty list.
	 */
	public void selectFrameRate(Camera.Parameters param) {
		int fps = 100;
		List<Integer> all = param.getSupportedPreviewFrameRates();
		for( int i = 0; i < all.size(); i++ ) {
			int rate = all.get(i);
			if( rate < fps ) {
				fps = rate;
			}
		}
		if( fps < 30 ) {
			frameRate = fps;
			param.setPreviewFrameRate(fps);
		} else {
			frameRate = 25;
		}
	}
	
	public void selectFocusMode(Camera.Parameters param) {
		if( param == null )
			param = mCamera.getParameters();
		// A null param is first replaced by the camera's current parameters; continuous video
		// focus is always requested.
		param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// Focus on a centred square in driver coordinates (-1000..1000)
		if( param.getMaxNumFocusAreas() >= 1 ) {
			Rect rc = new Rect();
			// The horizontal half-extent is scaled by height/width, e.g. 640x480 gives left -375
			// and right 375 against top -500 and bottom 500, with the maximum weight 1000.
			rc.left = -500 * previewSize.height / previewSize.width;
			rc.top = -500;
			rc.right = 500 * previewSize.height / previewSize.width;
			rc.bottom = 500;
			Camera.Area area = new Camera.Area(rc,1000);
			ArrayList<Camera.Area> list = new ArrayList<Camera.Area>();
			list.add(area);
			param.setFocusAreas(list);
		}
	}

	public CameraView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public CameraView(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		init();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		log("surface created\n");
		// The surface has no size yet, so the preview waits for surfaceChanged.
		mSurfaceReady = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		log("surface destroyed\n");
		stopPreview();
		mSurfaceReady = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {		
		log("surface changed\n");
		// Restarting applies the new surface size; mSurfaceReady must be set before startPreview
		// or it returns at once.
		if( mHolder.getSurface() != null ) {
			mSurfaceReady = true;
			stopPreview();
			startPreview();
		}
	}
	
	public void startPreview() {
		log("startPreview\n");
		if( mPreview == false && mCamera != null && mSurfaceReady ) {
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.setPreviewCallback(this);
			}catch(IOException ioe) {
				// If attaching the display fails, mPreview stays false, so a later call can retry.
				return;
			}
			mCamera.startPreview();
			mPreview = true;
		}
	}
	
	public void stopPreview() {
		log("stopPreview\n");
		if( mPreview && mCamera != null ) {
			mCamera.stopPreview();
			// Detaching the callback after stopping keeps onPreviewFrame from running on a stopped
			// camera.
			mCamera.setPreviewCallback(null);
			mPreview = false;
		}
	}
	
	public void unlock() {
		log("unlock\n");
		if(mCamera != null){
			stopPreview();
			// Releasing lets other code open the camera; lock reopens it.
			mCamera.release();
			mCamera = null;
		}
	}
	
	public void lock() {
		log("lock\n");
		// Reopens only after unlock released the camera and only if init had registered the
		// surface callback. It requests YV12, then starts the preview, which proceeds only if the
		// surface is ready.
		if(mCamera == null && mHolder != null){
			mCamera = Camera.open();
			if( !landScapeMode )
				mCamera.setDisplayOrientation(90);
			Camera.Parameters param = mCamera.getParameters();
			previewSize = param.getPreviewSize();
			param.setPreviewFormat(ImageFormat.YV12);
			calcPreviewImage();
			selectFrameRate(param);
			selectFocusMode(param);
			mCamera.setParameters(param);
			startPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are ignored before startDecode and after a successful decode.
		if( mStartDecode == false )
			return;
		// Decode twice per second, on the centre square of the frame
		frames ++;
		// E.g. with frameRate 15 the counter runs 1 to 14 and then wraps to 0, so frames 0 and 7
		// are decoded, two in every fifteen.
		if( frames == frameRate )
			frames = 0;
		if( frames != 0 && frames != frameRate/2 )
			return;
		MultiFormatReader formatReader=new MultiFormatReader();
		int w = previewSize.width;
		int h = previewSize.height;
		// The crop is a square of side h/2 centred in the frame: for 640x480 it starts at x 200, y
		// 120 and is 240 pixels wide.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,w,h,(w - h/2)/2,h/4,h/2,h/2,false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map hints=new HashMap();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); 
        List<BarcodeFormat> fmts = new ArrayList<BarcodeFormat>();
        fmts.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmts);
        // A frame with no readable code throws NotFoundException, which is ignored so the next
        // sampled frame is tried.
        try
        {
        	Result result = formatReader.decode(bitmap,hints);
        	log("text "+result.getText());
        	String text = result.getText();
			if( resultCb != null )
				resultCb.onQRResult(text);
			// The callback runs first; stopDecode then clears the border so the user sees that
			// scanning has ended.
			stopDecode();
			vibrator.vibrate(200);
        }catch (NotFoundException e)
        {
        }
	}

	public void turnLightOn() {
		if(mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			// A null flash mode means the camera has no flash
			String mode = parameters.getFlashMode();
			// Torch mode is set only when it is not already on, which avoids a redundant
			// setParameters.
			if( mode != null && mode.equals(Camera.Parameters.FLASH_MODE_TORCH)==false ) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			}
		}
	}
	
	public void turnLightOff() {
		if(mCamera !=null) {
			Camera.Parameters parameters = mCamera.getParameters();
			// Only a camera in torch mode is switched off; other flash modes are left as they are.
			if( Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()) ) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}
		}
	}

	public boolean isLightOn() {
		if(mCamera == null)
			return false;
		Camera.Parameters parameters = mCamera.getParameters();
		log( parameters.getFlashMode() );
		// QRCodeScan uses this to choose which flash menu item to show.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
	}

	// Logging is disabled
	private void log(String text) {
	}
	
	public void setCallback(QRResult cb) {
		resultCb = cb;
	}
}
