/*
 * Turns one font asset into a glyph atlas texture and draws strings from it with fixed-function
 * GL. load measures each glyph, sizes equal padded cells, packs them row by row into a square
 * alpha texture, and records each cell's texture region and advance width. begin binds that
 * texture, sets the colour and enables the vertex and texture coordinate arrays. draw then sends
 * one four-vertex strip per character through two shared direct buffers, and end disables the
 * arrays, unbinds the texture and resets the colour to white. load must run before the others, and
 * every call needs the GL context current on the calling thread.
 */
package com.evmenix.DCRPlayer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text with OpenGL ES 1.x. load() renders the printable ASCII glyphs of a font asset into
 * one texture, one cell per glyph; draw() puts one textured quad per character.
 */
public class GLText
{
    private static final int CHAR_FIRST = 32;
    private static final int CHAR_LAST = 126;
    /**
     * The slot after the printable ones stands for any other character.
     */
    private static final int CHAR_CNT = CHAR_LAST - CHAR_FIRST + 2;

    private final GL10 m_GL;
    private final AssetManager m_Assets;
    private final int[] m_aTextureId = new int[1];
    /**
     * Advance width per slot, without padding; draw moves the pen by it and getLength sums it, so
     * the two agree.
     */
    private final float[] m_afCharW = new float[CHAR_CNT];
    private final TextureRegion[] m_aRegions = new TextureRegion[CHAR_CNT];
    private final FloatBuffer m_Vertices;
    private final FloatBuffer m_TexCoords;
    private int m_nCellW, m_nCellH, m_nPadX, m_nPadY;

    public GLText(GL10 gl, AssetManager assets)
    {
        m_GL = gl;
        m_Assets = assets;
        // One quad: 4 corners of 2 floats each.
        m_Vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_TexCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void load(String sFontFile, int nSize, int nPadX, int nPadY)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(nSize);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.createFromAsset(m_Assets, sFontFile));
        Paint.FontMetrics fm = paint.getFontMetrics();

        char[] ach = new char[1];
        float[] afW = new float[1];
        float fMaxW = 0;
        for (int i = 0; i < CHAR_CNT; i++)
        {
            // Slots 0 to 94 hold codes 32 to 126, and the last slot, 95, holds '?'.
            ach[0] = (char)(i < CHAR_CNT - 1 ? CHAR_FIRST + i : '?');
            paint.getTextWidths(ach, 0, 1, afW);
            m_afCharW[i] = afW[0];
            fMaxW = Math.max(fMaxW, afW[0]);
        }
        m_nPadX = nPadX;
        m_nPadY = nPadY;
        // Every cell is as wide as the widest glyph plus padding on both sides, so one cell size
        // fits every glyph.
        m_nCellW = (int)Math.ceil(fMaxW) + 2 * nPadX;
        // fm.top is negative above the baseline, so bottom minus top is the full line height.
        m_nCellH = (int)Math.ceil(fm.bottom - fm.top) + 2 * nPadY;

        // The smallest power-of-two square that holds every cell.
        int nTexSize = 64;
        // For a 20 by 30 cell, 64 holds 3×2=6 cells, 128 holds 6×4=24 and 256 holds 12×8=96,
        // enough for the 96 slots, so the atlas is 256 square with 12 columns. A cell wider than
        // 64 gives 0 columns and the size keeps doubling.
        while ((nTexSize / m_nCellW) * (nTexSize / m_nCellH) < CHAR_CNT)
            nTexSize *= 2;
        int nCols = nTexSize / m_nCellW;

        // Only coverage is stored, as alpha; the colour comes from begin's glColor4f.
        Bitmap bmp = Bitmap.createBitmap(nTexSize, nTexSize, Bitmap.Config.ALPHA_8);
        bmp.eraseColor(0);
        Canvas canvas = new Canvas(bmp);
        for (int i = 0; i < CHAR_CNT; i++)
        {
            int x = (i % nCols) * m_nCellW;
            int y = (i / nCols) * m_nCellH;
            ach[0] = (char)(i < CHAR_CNT - 1 ? CHAR_FIRST + i : '?');
            // The baseline goes padY minus fm.top below the cell's top, so the glyph's highest
            // point sits padY inside the cell.
            canvas.drawText(ach, 0, 1, x + nPadX, y + nPadY - fm.top, paint);
            m_aRegions[i] = new TextureRegion(nTexSize, nTexSize, x, y, m_nCellW, m_nCellH);
        }

        m_GL.glGenTextures(1, m_aTextureId, 0);
        m_GL.glBindTexture(GL10.GL_TEXTURE_2D, m_aTextureId[0]);
        m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Uploads the bitmap to the bound texture; GL keeps its own copy, so the bitmap can be
        // recycled afterwards.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        m_GL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        bmp.recycle();
    }

    /**
     * Must come before draw, which relies on this bound texture and these enabled arrays; pair
     * each call with end.
     */
    public void begin(float r, float g, float b, float a)
    {
        m_GL.glColor4f(r, g, b, a);
        m_GL.glBindTexture(GL10.GL_TEXTURE_2D, m_aTextureId[0]);
        m_GL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        m_GL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * x, y is the bottom left corner of the text in the current projection.
     */
    public void draw(String sText, float x, float y)
    {
        for (int i = 0; i < sText.length(); i++)
        {
            int nSlot = CharSlot(sText.charAt(i));
            TextureRegion tr = m_aRegions[nSlot];
            // The quad is shifted back by the padding so that the glyph, not the cell edge, starts
            // at x, y.
            float x1 = x - m_nPadX, y1 = y - m_nPadY;
            float x2 = x1 + m_nCellW, y2 = y1 + m_nCellH;
            // Bitmap rows run downwards, so the top of the quad takes v1.
            m_Vertices.clear();
            m_Vertices.put(new float[] {x1, y1, x2, y1, x1, y2, x2, y2}).position(0);
            m_TexCoords.clear();
            m_TexCoords.put(new float[] {tr.u1, tr.v2, tr.u2, tr.v2, tr.u1, tr.v1, tr.u2, tr.v1}).position(0);
            m_GL.glVertexPointer(2, GL10.GL_FLOAT, 0, m_Vertices);
            m_GL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_TexCoords);
            m_GL.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            // The pen moves by the glyph's advance, not the cell width, so the padded cells of
            // neighbours overlap.
            x += m_afCharW[nSlot];
        }
    }

    public void end()
    {
        m_GL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        m_GL.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        m_GL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        m_GL.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public float getLength(String sText)
    {
        float fLen = 0;
        for (int i = 0; i < sText.length(); i++)
            fLen += m_afCharW[CharSlot(sText.charAt(i))];
        return fLen;
    }

    private static int CharSlot(char c)
    {
        // A tab (9) or 'é' (233) falls outside 32 to 126 and maps to slot 95, the '?' cell.
        return (c >= CHAR_FIRST && c <= CHAR_LAST) ? c - CHAR_FIRST : CHAR_CNT - 1;
    }
}
