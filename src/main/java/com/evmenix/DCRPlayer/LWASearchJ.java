package com.evmenix.DCRPlayer;

/**
 * Java wrapper around one native LWA session handle kept in m_lLWASearch. A value of 0 means no
 * session. Each request runs in the background: CheckLWASearchStatus gives "*" while it runs, ""
 * once it was answered, otherwise the error text (a refused connection, a wrong password).
 */
public class LWASearchJ
{
  private long m_lLWASearch = 0;

  /**
   * The server address with a trailing '/'. Play links are relative to it.
   */
  public String m_sBaseDir = "";

  private native long jniCreateLWASearch();
  private native void jniDestroyLWASearch(long lLWASearch);
  private native String jniInitLWASearch(long lLWASearch, String sURL, String sUser, String sPsw);
  private native String jniCheckLWASearchStatus(long lLWASearch);
  private native String jniGetSrvParams(long lLWASearch);
  private native String jniFindLWA(long lLWASearch, String sCmd);
  private native String jniGetFindRes(long lLWASearch);

  public final boolean HasActiveLWASearch(){ return m_lLWASearch != 0; }

  /**
   * A session still open is destroyed first.
   */
  public final void CreateLWASearch()
  {
    DestroyLWASearch();
    m_lLWASearch = jniCreateLWASearch();
  }

  /**
   * Starts the login, which answers the server parameters. Returns "" when it started, otherwise
   * the error, which CheckLWASearchStatus then keeps giving.
   */
  public final String InitLWASearch(String sURL, String sUser, String sPsw)
  {
    m_sBaseDir = sURL.endsWith("/") ? sURL : sURL + "/";
    return jniInitLWASearch(m_lLWASearch, sURL, sUser, sPsw);
  }

  public final String CheckLWASearchStatus()
  {
    return jniCheckLWASearchStatus(m_lLWASearch);
  }

  /**
   * The login's answer, in the form LWASrvParams parses; "" before it arrived.
   */
  public final String GetSrvParams()
  {
    return jniGetSrvParams(m_lLWASearch);
  }

  /**
   * Starts a request "Find=...", "ReqFileOps=<file>" or "PlPlyFile=<file>" (see LWASearchParams).
   * Returns "" when it started, otherwise the error.
   */
  public final String FindLWA(String sCmd)
  {
    return jniFindLWA(m_lLWASearch, sCmd);
  }

  /**
   * The last request's answer: "" while none arrived, "*<text>" for an error the server answered.
   */
  public final String GetFindRes()
  {
    return jniGetFindRes(m_lLWASearch);
  }

  public final void DestroyLWASearch()
  {
    if (m_lLWASearch != 0)
    {
      jniDestroyLWASearch(m_lLWASearch);
      m_lLWASearch = 0;
    }
  }
}
