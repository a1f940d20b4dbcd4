package com.evmenix.DCRPlayer;

/**
 * Loads the native engine library once per process. Later calls return the first result.
 */
public class LibLoader
{
    private static String s_sLoadErr = null;

    /**
     * Returns "" when the library is loaded, otherwise the error text to show.
     */
    public static synchronized String LoadLibs()
    {
        if (s_sLoadErr == null)
        {
            try
            {
                System.loadLibrary("DCRPlayer");
                s_sLoadErr = "";
            }
            catch (Throwable ex)
            {
                s_sLoadErr = ex.toString();
            }
        }
        return s_sLoadErr;
    }
}
