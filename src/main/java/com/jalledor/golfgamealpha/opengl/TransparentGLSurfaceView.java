package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
This is a specialized extension of GLSurfaceView written to expose specialized
access to TransparentGLRenderer methods needed elsewhere in the app. In this
version, we define our own shell of a renderer (TransparentGLRenderer)
which can delegate rendering responsibilities. This gives us the ability
to expose the shell renderer to other classes which can hang their custom
rendering hooks in it.
*/
public class TransparentGLSurfaceView extends GLSurfaceView
{
	private final TransparentGLRenderer mRenderer;
	
	
	/**
	@brief		Constructor.
	@param	context
	*/
    public TransparentGLSurfaceView(Context context) 
    {
        // The client version and config chooser must be set before setRenderer, because
        // GLSurfaceView rejects them once a renderer is set.
        super(context);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        
        // Set our renderer
        mRenderer = new TransparentGLRenderer();
        
        // We must request an 8-8-8-8 RGBA color buffer. If we use less than
        // 8 bits per channel, then the translucency is lost
        setEGLConfigChooser(8, 8, 8, 8,
            16, 0);
        
        // Set renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);
        
        // This may, or may not, be needed in addition to the "alpha" params
        // to setEGLConfigChooser
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        // Without this, nothing drawn will appear!
        setZOrderOnTop(true);
    }
    
    
    /**
	@brief		Exposes the renderer instance to external objects
	@return		This method never returns null
    */
    public TransparentGLRenderer getRenderer()
    {
    	return mRenderer;
    }
    
    
    /**
	@brief		Exposes renderer instance for new delegates
	@param d	A new delegate
    */
    public void addDelegateRenderer(LayeredRenderer d)
    {
    	// This runs on the calling thread and is not queued to the GL thread.
    	mRenderer.addDelegate(d);
    }
    
    
    /**
     * Adds the delegate on the GL thread. A delegate banished before the event runs is dropped.
     * The sort runs after onIndexChange, so the delegate is told the index addDelegate returned,
     * not its sorted position.
     */
    public void postAddDelegateRenderer(final LayeredRenderer d, final boolean sortOnDone)
    {
    	queueEvent(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			if( d.isBanished() )
    				return;  // guards against pointless rendering
    			
    			int zPos = mRenderer.addDelegate(d);
    			
    			// Tell the delegate the index it was added at
    			d.onIndexChange(zPos);
    			
    			if( sortOnDone )
    				mRenderer.sortDelegates();
    		}
    	});
    }
    
    
    /**
	@brief		Exposes renderer instance for new delegates
	@param d	A new delegate
    */
    public void postAddDelegateRenderer(LayeredRenderer d)
    {
    	postAddDelegateRenderer(d, false);
    }
    
    
    /**
     * Unlike the post variants, this takes effect at once on the calling thread and is not queued
     * to the GL thread.
     */
    public void removeDelegate(final GLSurfaceView.Renderer d)
    {
    	// Should immediately remove it from rendering.
    	mRenderer.removeDelegate(d);
    }
    
    
    /**
	@brief		To be called when exiting the activity to destroy all
				objects created using OpenGL ES functionality (such as
				textures). These objects may not be re-created after the
				OpenGL ES context is gone.
    */
    public void onLeaveRound()
    {
    	// Hand it off
    	mRenderer.onLeaveRound();
    }
    
}
