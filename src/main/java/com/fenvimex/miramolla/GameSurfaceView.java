/*
 * Sets up a GLSurfaceView for an OpenGL ES 2.0 context with 8-bit RGBA colour, a 16-bit depth
 * buffer and no stencil. An inner config chooser picks the config and falls back to any ES 2.0
 * config. Touch events are split per pointer and queued to the GL thread, where they reach the
 * native touch entry points in order with the frame calls. dumpConfigList logs the attributes of
 * one or more EGL configs for inspection.
 */
package com.fenvimex.miramolla;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GameSurfaceView extends GLSurfaceView
{	
	//コンストラクタ：GLESの2.0を設定
	public GameSurfaceView(Context context) 
	{
		super(context);
		// The client version must be set before a renderer is attached, and it matches the ES 2.0
		// bit that the chooser asks for.
		setEGLContextClientVersion(2);
			
		//コンフィグ関係の設定を変更
		//(ここの引数設定は自作のConfigChooserの引数に入る)
		setEGLConfigChooser(new CustomConfigChooser(8,8,8,8,16,0));
		//ハードウェアによっては厳しい
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}
	
    /**
     * Holds the requested bit sizes given to the constructor and turns them into an EGL attribute
     * list in chooseConfig.
     */
    private class CustomConfigChooser implements GLSurfaceView.EGLConfigChooser 
    {
        public CustomConfigChooser(int r, int g, int b, int a, int depth, int stencil) 
        {
            m_redSize = r;
            m_greenSize = g;
            m_blueSize = b;
            m_alphaSize = a;
            m_depthSize = depth;
            m_stencilSize = stencil;
        }
        
        /**
         * The first eglChooseConfig call passes a null array and only counts matches. The second
         * fills an array of that size. If nothing matches, the sizes are dropped and any ES 2.0
         * config is taken.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
        {
            //--- 使用したい形式の設定値を記述していく配列
            int[] configAttribs = 
            {
                EGL10.EGL_ALPHA_SIZE, m_alphaSize,
                EGL10.EGL_BLUE_SIZE, m_blueSize,
                EGL10.EGL_GREEN_SIZE, m_greenSize,
                EGL10.EGL_RED_SIZE, m_redSize,
                EGL10.EGL_DEPTH_SIZE, m_depthSize,
                EGL10.EGL_STENCIL_SIZE, m_stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };
            
            //--- 指定した条件を満たしている設定の数が入る変数
            int[] numConfig = new int[1];
            
            //--- 指定した条件に近くて、使用可能な設定を取得
            egl.eglChooseConfig(display, configAttribs, null, 0, numConfig);
            	        
            //--- 先ほど取得した "配列の要素数"をもとに配列を生成
            int n = numConfig[0];
            if (n <= 0)
            {
                // Nothing has those sizes: any ES 2.0 config will do.
                configAttribs = new int[] {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
                // The count is taken again with the reduced list. The fill call below reuses
                // whichever list produced n, so it returns those n configs.
                egl.eglChooseConfig(display, configAttribs, null, 0, numConfig);
                n = numConfig[0];
            }
            // The array is sized from the latest count. Its first entry is returned, which is the
            // best match in EGL's sort order.
            EGLConfig[] configs = new EGLConfig[n];            
            
            //--- 使用可能な設定をすべて列挙
            egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfig);
            
            //--- この中から先頭の設定を返す
            return configs[0];
        }

        /**
         * Bit sizes that EGL treats as minimums, so a device may return deeper buffers than asked.
         */
        private int m_redSize;
        private int m_greenSize;
        private int m_blueSize;
        private int m_alphaSize;
        private int m_depthSize;
        private int m_stencilSize;
    }
    
    /**
     * Wraps one config in an array so that the list overload logs it.
     */
    public void dumpConfigList(EGL10 egl, EGLDisplay display, EGLConfig configs)
    {
    	EGLConfig[] cfg = {configs};
    	dumpConfigList(egl, display, cfg);
    }
    
    public void dumpConfigList(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
    {
    	// Parallel to attributeStringList: entry i here is logged under name i there, so an
    	// attribute must be added to both at the same index.
    	int[] attributeIntList = {
		        EGL10.EGL_BUFFER_SIZE,
		        EGL10.EGL_ALPHA_SIZE,
		        EGL10.EGL_BLUE_SIZE,
		        EGL10.EGL_GREEN_SIZE,
		        EGL10.EGL_RED_SIZE,
		        EGL10.EGL_DEPTH_SIZE,
		        EGL10.EGL_STENCIL_SIZE,
		        EGL10.EGL_CONFIG_CAVEAT,
		        EGL10.EGL_CONFIG_ID,
		        EGL10.EGL_LEVEL,
		        EGL10.EGL_MAX_PBUFFER_HEIGHT,
		        EGL10.EGL_MAX_PBUFFER_PIXELS,
		        EGL10.EGL_MAX_PBUFFER_WIDTH,
		        EGL10.EGL_NATIVE_RENDERABLE,
		        EGL10.EGL_NATIVE_VISUAL_ID,
		        EGL10.EGL_NATIVE_VISUAL_TYPE,
		        12336, // EGL_PRESERVED_RESOURCES
		        EGL10.EGL_SAMPLES,
		        EGL10.EGL_SAMPLE_BUFFERS,
		        EGL10.EGL_SURFACE_TYPE,
		        EGL10.EGL_TRANSPARENT_TYPE,
		        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
		        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		        EGL10.EGL_TRANSPARENT_RED_VALUE,
		        EGL14.EGL_BIND_TO_TEXTURE_RGB,
		        EGL14.EGL_BIND_TO_TEXTURE_RGBA,
		        EGL14.EGL_MIN_SWAP_INTERVAL,
		        EGL14.EGL_MAX_SWAP_INTERVAL,
		        EGL10.EGL_LUMINANCE_SIZE,
		        EGL10.EGL_ALPHA_MASK_SIZE,
		        EGL10.EGL_COLOR_BUFFER_TYPE,
		        EGL10.EGL_RENDERABLE_TYPE,
		        EGL14.EGL_CONFORMANT
			};
    	
    	String[] attributeStringList = {
		        "EGL_BUFFER_SIZE",
		        "EGL_ALPHA_SIZE",
		        "EGL_BLUE_SIZE",
		        "EGL_GREEN_SIZE",
		        "EGL_RED_SIZE",
		        "EGL_DEPTH_SIZE",
		        "EGL_STENCIL_SIZE",
		        "EGL_CONFIG_CAVEAT",
		        "EGL_CONFIG_ID",
		        "EGL_LEVEL",
		        "EGL_MAX_PBUFFER_HEIGHT",
		        "EGL_MAX_PBUFFER_PIXELS",
		        "EGL_MAX_PBUFFER_WIDTH",
		        "EGL_NATIVE_RENDERABLE",
		        "EGL_NATIVE_VISUAL_ID",
		        "EGL_NATIVE_VISUAL_TYPE",
		        "EGL_PRESERVED_RESOURCES",
		        "EGL_SAMPLES",
		        "EGL_SAMPLE_BUFFERS",
		        "EGL_SURFACE_TYPE",
		        "EGL_TRANSPARENT_TYPE",
		        "EGL_TRANSPARENT_BLUE_VALUE",
		        "EGL_TRANSPARENT_GREEN_VALUE",
		        "EGL_TRANSPARENT_RED_VALUE",
		        "EGL_BIND_TO_TEXTURE_RGB",
		        "EGL_BIND_TO_TEXTURE_RGBA",
		        "EGL_MIN_SWAP_INTERVAL",
		        "EGL_MAX_SWAP_INTERVAL",
		        "EGL_LUMINANCE_SIZE",
		        "EGL_ALPHA_MASK_SIZE",
		        "EGL_COLOR_BUFFER_TYPE",
		        "EGL_RENDERABLE_TYPE",
		        "EGL_CONFORMANT"
			};
    	// For each config a separator line is logged, then one line per attribute under the
    	// NBFramework tag. An attribute the driver cannot report is logged as failed, and the dump
    	// goes on.
    	for(EGLConfig config : configs){
    		Log.i("NBFramework", "Config-----------------------------------\n");
    		for(int i = 0; i < attributeIntList.length; i++){
    			int attr = attributeIntList[i];
    			String attrName = attributeStringList[i];
    			int[ ] tmpValue = new int[1];
    			if( egl.eglGetConfigAttrib(display, config, attr, tmpValue)){
    				Log.i("NBFramework", String.format("%s:%d\n", attrName, tmpValue[0]));
    			}else{
    				Log.i("NBFramework", String.format("%s:failed\n", attrName));
    			}
    		}
    	}
    	
    }
	
	//タッチイベントが発生した時に呼ばれるメソッド
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Each pointer in the event gets its own pass. For DOWN, MOVE, UP and CANCEL every pointer
		// is reported, so a two-finger move yields two moved calls.
		for(int iPointerIndex = 0; event.getPointerCount() > iPointerIndex;iPointerIndex++)
		{
			int pointID = event.getPointerId(iPointerIndex);
			// getAction also carries the pointer index in its upper bits, so the type is masked
			// out before it is compared.
			int nAction = event.getAction();
			int setAction = nAction & MotionEvent.ACTION_MASK;
			int pointerIndex = iPointerIndex;
	
			if((setAction == MotionEvent.ACTION_POINTER_DOWN)||
			   (setAction == MotionEvent.ACTION_POINTER_UP))
			{
				// For POINTER_DOWN/UP, bits 8-15 give the index of the pointer that changed, e.g.
				// 0x0105 is pointer index 1 with POINTER_DOWN. Only the pass for that pointer
				// reports it.
				pointerIndex = (nAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// Passes for pointers other than the changed one are skipped, so a second finger
				// going down does not begin the first one again.
				if (pointerIndex != iPointerIndex)
				{
					continue;
				}
				pointID = event.getPointerId(pointerIndex);
			}
							
			//ネイティブ側に値を投げ込む準備として一時変数に保存
			final int pointerID = pointID;
			// The coordinates and ID are copied into finals so each runnable carries plain values,
			// not the event.
			final float fX = event.getX(pointerIndex);
			final float fY = event.getY(pointerIndex);		
			
			switch(nAction & MotionEvent.ACTION_MASK)
			{
				// queueEvent runs each runnable on the GL thread, so native touch calls never run
				// alongside GlueOnFrame.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					//ネイティブ側にタッチの開始を通知
					queueEvent(new Runnable()
						{
							public void run()
							{
								GameRenderer.GlueOnTouchBegan(pointerID, fX, fY);
							}
						});
					break;					
					
				case  MotionEvent.ACTION_MOVE:
					queueEvent(new Runnable()
						{
							public void run() 
							{
								GameRenderer.GlueOnTouchMoved(pointerID, fX, fY);
							}
						});
					break;
				// A cancel is reported as an end for every pointer in the event, so native code
				// sees each touch closed.
				case  MotionEvent.ACTION_CANCEL:
				case  MotionEvent.ACTION_UP:
				case  MotionEvent.ACTION_POINTER_UP:
					queueEvent(new Runnable()
						{
							public void run() 
							{
								GameRenderer.GlueOnTouchEnded(pointerID, fX, fY);
							}
						});
					break;
			}
		
		}
		
		// Always consumes the event, so the view keeps receiving the rest of each gesture.
		return true;
	}
	
}
