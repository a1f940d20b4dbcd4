package com.evmenix.DCRPlayer;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Host glue: runs MainApp.onCreate unchanged on a thread of its own, since it ends in the crash
 * catcher's Looper.loop(), which never returns. onCreate returns once that loop has begun. Each
 * test's application starts as a new process would: no file, player or cached settings.
 */
public class TestMainApp extends MainApp
{
    static volatile Looper s_CatcherLooper;

    @Override
    public void onCreate()
    {
        // A device has its primary shared storage.
        ShadowEnvironment.addExternalDir("emulated");
        MainApp.SetNativePlayer(null);
        MainApp.SetDCRFile(null);
        MainApp.CloseDCRURL();
        try
        {
            for (String sField : new String[] {"m_Prefs", "m_Editor"})
            {
                Field f = Sett.class.getDeclaredField(sField);
                f.setAccessible(true);
                f.set(null, null);
            }
            CountDownLatch started = new CountDownLatch(1);
            Thread t = new Thread(() -> {
                Looper.prepare();
                s_CatcherLooper = Looper.myLooper();
                new Handler(Looper.myLooper()).post(started::countDown);
                TestMainApp.super.onCreate();
            }, "catcher");
            t.setDaemon(true);
            t.start();
            if (!started.await(20, TimeUnit.SECONDS))
                throw new IllegalStateException("MainApp.onCreate did not reach its loop");
        }
        catch (ReflectiveOperationException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
