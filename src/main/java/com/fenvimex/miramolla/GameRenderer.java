/*
 * Drives a native game engine from the GLSurfaceView render callbacks. The constructor hands the
 * activity and its assets to native code. The first onSurfaceCreated initialises the native window
 * and sets bInit, and every later one resumes it instead. Once initialised, onDrawFrame runs a
 * native frame, onSurfaceChanged forwards landscape sizes into the static mWidth/mHeight, and
 * Terminate tears the native side down. Each frame also calls the activity's onUpdate and forces a
 * GC at most every five seconds, and GetRenderSurface reads the current frame back into a Bitmap.
 */
package com.fenvimex.miramolla;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{	
	/**
	 * Last accepted surface size, static so getScreenWidth/getScreenHeight need no instance. Both
	 * stay 0 until the first accepted onSurfaceChanged, and GetRenderSurface sizes its arrays from
	 * them.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;
	
	/**
	 * True between the first onSurfaceCreated that finds storage and Terminate. It picks init
	 * versus resume there and gates the native frame, resize and teardown calls.
	 */
	private boolean bInit = false;
	private static final long GC_TIME = 5 * 1000; // 定期的にGCを呼ぶ 5秒
	private long mGcTime = 0;
	
	BaseActivity mMainActivity = null;
	
	// construct
	public GameRenderer(BaseActivity activity)
	{
		mMainActivity = activity;
		
		// Glue
		GlueOnCreate(activity, activity.getAssets());
		
		mGcTime = System.currentTimeMillis();
	}

    // draw
    @Override
	public void onDrawFrame(GL10 gl)
	{
    	// Before init the native frame is skipped, but onUpdate below still runs on every frame.
    	if(bInit)
    	{
    		// Glue
    		GlueOnFrame();
    	}
    	
		// onUpdate
        mMainActivity.onUpdate(); 
        
        // ガーベージコレクション
        long nowTime = System.currentTimeMillis();
        // Example: mGcTime 1000 and nowTime 6000 give 5000, which reaches GC_TIME, so gc runs and
        // the timer restarts.
        if(GC_TIME <= nowTime - mGcTime){
        	System.gc(); 
        	mGcTime = System.currentTimeMillis();
        }
	}

    // change frame
    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
    	// Only landscape sizes reach native code: 1920x1080 is stored and forwarded, while
    	// 1080x1920 is dropped, so mWidth/mHeight keep the last landscape size.
    	if(bInit && width > height)
    	{
	        mWidth  = width;
	        mHeight = height;
	        GlueOnResizeWindow(width, height);
    	}
	}

    // create, resume surface
    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
    	// Without storage bInit stays false, so the next surface creation tries init again.
    	if(BaseActivity.hasStorage() == false)
        {
    		mMainActivity.ShowSDCardMessage();
        }
        else
        {    
        	if(bInit == false)
        	{
        		GlueOnInitWindow();
			        	
        		bInit = true;
        	}
        	else
        	{
        		boolean fromLaunch = false;
        		// The activity flag is read and cleared here, so only one resume reports
        		// fromLaunch as true.
        		if(mMainActivity.isCloseLaunchedActivity()){
        			fromLaunch = true;
        			mMainActivity.clearCloseLaunchedActivityFlag();
        		}
        		
        		// Glue
        		GlueOnResume(fromLaunch);
        	}
        }
	}

    public void Terminate()
    {
		// The flag is cleared before teardown, so a second Terminate does nothing. The window is
		// torn down before the native destroy.
		if(bInit)
		{
			bInit = false;

			GlueOnTermWindow();
			
			GlueOnDestroy();
		}
    }
    
    public Bitmap GetRenderSurface() 
    {       
    	// Must run where an EGL context is current, as on the GL thread. The native capture runs
    	// before the pixels are read.
    	GlueOnCapture();
    	
    	EGL10 egl = (EGL10) EGLContext.getEGL();
        GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();

        int bitmapBuffer[] = new int[mWidth * (mHeight + 0)];
        int bitmapSource[] = new int[mWidth * mHeight];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        ((Buffer) intBuffer).position(0);

        gl.glReadPixels(0, 0, mWidth, mHeight + 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
        int offset1, offset2;
        for (int i = 0; i < mHeight; i++){
            offset1 = i * mWidth;
            // Rows are mirrored because glReadPixels starts at the bottom row: with mHeight 1080,
            // source row 0 lands in row 1079.
            offset2 = (mHeight - i - 1) * mWidth;
            for (int j = 0; j < mWidth; j++) {
                int texturePixel = bitmapBuffer[offset1 + j];
                // Swaps the low and high colour bytes of each int: 0x80112233 gives blue 0x11, red
                // 0x330000 and pixel 0x80332211, the ARGB layout that createBitmap takes.
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0x00ff0000;
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                bitmapSource[offset2 + j] = pixel;
            }
        }
    	
        Bitmap screenShotBitmap = Bitmap.createBitmap(bitmapSource, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    	
        return screenShotBitmap;
    }

	public static int getScreenWidth() {
		return mWidth;
	}
	
	public static int getScreenHeight() {
		return mHeight;
	}
	
	public boolean isInitialized() {
		return bInit;
	}
	
	public static native void GlueOnCreate(Activity activity, AssetManager assetManager);
	public static native void GlueOnInitWindow();
	public static native void GlueOnResizeWindow(int x, int y);
	public static native void GlueOnResume(boolean fromLaunch);
	public static native void GlueOnFrame();
	public static native void GlueOnPause();
	public static native void GlueOnTermWindow();
	public static native void GlueOnDestroy();
	
	public static native boolean GlueOnBackButton();
	
	public static native void GlueOnTouchBegan(int ptId, float x, float y);
	public static native void GlueOnTouchMoved(int ptId, float x, float y);
	public static native void GlueOnTouchEnded(int ptId, float x, float y);
	
	public native void SetUserInputResult(String sInput);
	
	public static native void GlueOnCapture();
	public static native void SaveScreenshotResult(boolean result); 
}
