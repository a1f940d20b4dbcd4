package com.evmenix.DCRPlayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The video area of bmlist. It draws on request while stopped and continuously while playing.
 */
public class GLView extends GLSurfaceView
{
    /**
     * Set by stopGLDrawing when the activity is destroyed; no frame is asked for after that.
     */
    private boolean m_bStopped = false;

    public GLView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Makes this view's renderer and hands it to MainApp, which gives it the open file.
     */
    public final void createGLRenderer()
    {
        GLRenderer renderer = new GLRenderer(getContext());
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        MainApp.SetGLVidRenderer(renderer);
    }

    public final void PauseGLDrawing()
    {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public final void ResumeGLDrawing()
    {
        if (!m_bStopped)
            setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Asks for one frame. Safe from any thread, as the background frame task calls it.
     */
    public final void UpdateGLView()
    {
        if (!m_bStopped)
            requestRender();
    }

    public final void stopGLDrawing()
    {
        m_bStopped = true;
        PauseGLDrawing();
    }

    /**
     * While the activity is not visible nothing is drawn continuously; onResume resumes it when
     * playing.
     */
    public final void onStop()
    {
        PauseGLDrawing();
    }
}
