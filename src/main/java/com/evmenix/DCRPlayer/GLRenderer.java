/*
 * Draws video frames of a DCR file through a native renderer. When no frame is drawn and the file
 * reports a message, it shows that message as centred text instead. The native handle is created
 * in the constructor and released by DeleteGLRenderer. SetGLDrawInfo changes the file and stream
 * under the object's lock, which onDrawFrame and onSurfaceChanged also take, so each frame reads
 * one consistent pair.
 */
package com.evmenix.DCRPlayer;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * a class "GLRenderer" is a GLSurfaceView renderer that draws video frames
 * through native code and shows error or note text when no frame is drawn.
 */

public class GLRenderer implements GLSurfaceView.Renderer
{
  private Context context;
  private GLText glText;
  private DCRFileJ mDrawDCRFile;
  private int miAreaW=0;
  private int miAreaH=0;
  /**
   * Set when a frame drew text, which changes the viewport, matrices and blend state. The next
   * frame first calls jniFrameChanged with the current file and stream.
   */
  private boolean bWasText=false;
  private int miVideoStream;
  /**
   * Address of the native renderer; zero after DeleteGLRenderer.
   */
  private long nativeRenderer;
  
  public GLRenderer(Context context)
  {
    this.context=context;
    nativeRenderer=jniCreateNativeRenderer();
  }
    
  public void DeleteGLRenderer()
  {
    jniDestroyNativeRenderer(nativeRenderer);
    nativeRenderer=0;
  }
    
  public final synchronized void SetGLDrawInfo(DCRFileJ fNewDraw,int iVideoStream)
  {
    miVideoStream=iVideoStream;
    mDrawDCRFile=fNewDraw;
    long fileHandler;
    // A null file is passed to native code as handle 0.
    if (mDrawDCRFile==null)
      fileHandler=0L;
    else
      fileHandler=mDrawDCRFile.GetFileHandler();
    jniFrameChanged(nativeRenderer,fileHandler,miVideoStream);
  }
  
  public void onDrawFrame(GL10 gl)
  {
    synchronized(this)
    {
      long pFile;
      if (this.mDrawDCRFile==null)
        pFile=0L;
      else
        pFile=this.mDrawDCRFile.GetFileHandler();
        
      long lCurVideoSample;
      // With no file, -1 is passed as the current sample.
      if (this.mDrawDCRFile==null)
        lCurVideoSample=-1L;
      else
        lCurVideoSample=this.mDrawDCRFile.GetCurrentSample();

      String sErr;
      if (this.mDrawDCRFile==null)
        sErr="";
      else
        sErr=this.mDrawDCRFile.GetVideoErr(this.miVideoStream);

      if (bWasText)
      {
        bWasText=false;
        jniFrameChanged(nativeRenderer,pFile,this.miVideoStream);
      }
      
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
      
      int iRet=jniDrawFrame(nativeRenderer,pFile,miVideoStream,lCurVideoSample,true);
      // Text is drawn only when native drawing returned zero or less and there is a message. An
      // empty message leaves the cleared screen.
      if (iRet<=0 && sErr.length()>0)
      {
        /* If error message starts with '*', then it is not an error, but some
         * note to show */
        boolean bNote=false;
        bWasText=true;
        if (sErr.charAt(0)=='*')
        {
          sErr=sErr.substring(1);
          bNote=true;
        }
          
        /* If need to show text instead, need to prepare the matrixes */
        gl.glViewport(0,0,this.miAreaW,this.miAreaH);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Maps one unit to one pixel with the origin at the bottom left, matching the text
        // coordinates below.
        gl.glOrthof(0.0f,miAreaW,0.0f,miAreaH,1.0f,-1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
          
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
          
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
        if (bNote)
          glText.begin(1.0f,1.0f,1.0f,1.0f);
        else
          glText.begin(1.0f,0.0f,0.0f,1.0f);
        // Centres the text horizontally: an 800 px wide area and 200 px of text start at x 300.
        // The y value is half the height.
        glText.draw(sErr,(miAreaW-glText.getLength(sErr))/2.0f,miAreaH/2);
        glText.end();
      }
    }
  }
  
  public synchronized void onSurfaceChanged(GL10 gl,int iWidth,int iHeight)
  {
    // Kept for the text path, which sets its own viewport from these values.
    miAreaW=iWidth;
    miAreaH=iHeight;
    long pFile;
    if (this.mDrawDCRFile==null)
      pFile=0L;
    else
      pFile=this.mDrawDCRFile.GetFileHandler();

    // Built once per GL context, whose texture it keeps. The text path in onDrawFrame needs it.
    if (glText==null)
    {
      glText=new GLText(gl,context.getAssets());
      glText.load("Roboto-Regular.ttf",22,2,2);
    }
    jniSurfaceChanged(nativeRenderer,pFile,this.miVideoStream,iWidth,iHeight);
  }
  
  @Override
  public void onSurfaceCreated(GL10 gl,EGLConfig config)
  {
    // A new context holds none of the old one's textures.
    glText=null;
    jniInitSurface(nativeRenderer);
  }

  public native long jniCreateNativeRenderer();
  public native void jniDestroyNativeRenderer(long nativeRenderer);
  public native void jniInitSurface(long nativeRenderer);
  public native void jniSurfaceChanged(long nativeRenderer,long nativeDCRFile,int iVideoStream,int width,int height);
  public native int jniDrawFrame(long nativeRenderer,long nativeDCRFile,int iVideoStream,long lCurVideoSample,boolean bRewind);
  public native void jniFrameChanged(long nativeRenderer,long nativeDCRFile,int iVideoStream);
}
