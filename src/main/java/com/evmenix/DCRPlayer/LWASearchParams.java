package com.evmenix.DCRPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * What the LWA search dialog asks for, and the parsers of the server's answers.
 *
 * GetSearchStr gives the command "Find=<query>", its query in URL form, values URL-encoded:
 *   rec=<date>[&recto=<date>]      record date, or from..to when bRecRange
 *   txt=<text>                     text found in a file name or in any case value
 *   f<n>=<value>[&f<n>to=<value>]  case field n (from 1): its value, or from..to when in range
 * Answers, one "key=value" per line:
 *   find      "Found=<n>", then n lines "File=<name>" followed by "\t<value>" per case field
 *   file ops  "FileOps=<name>", "HasDCR=0|1", "CanPlay=0|1"
 *   play link "PlPly=<name>", "SrvErr=0|1", "NoRights=0|1", "Link=<path relative to the server>"
 */
public class LWASearchParams
{
  public boolean bRecRange = false;
  public String sRec1 = "";
  public String sRec2 = "";
  public String sTxt = "";
  public boolean[] aCaseRange = new boolean[DCRFileJ.DCR_MAX_CASEF];
  public String[] aCaseS1 = new String[DCRFileJ.DCR_MAX_CASEF];
  public String[] aCaseS2 = new String[DCRFileJ.DCR_MAX_CASEF];

  public static class LWAFile
  {
    public String sName;
    public String[] asCaseVals;
  }

  public static class LWASearchRes
  {
    public ArrayList<LWAFile> files = new ArrayList<>();
  }

  public static class LWAFileOps
  {
    public String sFileName;
    public boolean bHasDCR;
    public boolean bCanPlay;
  }

  public static class LWAPlPly
  {
    public String sFileName;
    public boolean bSrvErr;
    public boolean bNoRights;
    public String sLink;
  }

  public LWASearchParams()
  {
    Arrays.fill(aCaseS1, "");
    Arrays.fill(aCaseS2, "");
  }

  /**
   * "" when nothing is filled in. A "to" value counts only with its range checked.
   */
  public final String GetSearchStr()
  {
    StringBuilder sb = new StringBuilder();
    AddArg(sb, "rec", sRec1);
    if (bRecRange)
      AddArg(sb, "recto", sRec2);
    AddArg(sb, "txt", sTxt);
    for (int i = 0; i < DCRFileJ.DCR_MAX_CASEF; i++)
    {
      AddArg(sb, "f" + (i + 1), aCaseS1[i]);
      if (aCaseRange[i])
        AddArg(sb, "f" + (i + 1) + "to", aCaseS2[i]);
    }
    return sb.length() == 0 ? "" : "Find=" + sb;
  }

  private static void AddArg(StringBuilder sb, String sKey, String sVal)
  {
    if (sVal.isEmpty())
      return;
    try
    {
      sb.append(sb.length() > 0 ? "&" : "").append(sKey).append('=').append(URLEncoder.encode(sVal, "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always there.
    }
  }

  /**
   * Fills res only from a whole answer: the count line and as many File lines.
   */
  public static boolean ParseFindResults(String sRes, LWASearchRes res)
  {
    String[] asLines = sRes.split("\r?\n");
    if (!asLines[0].startsWith("Found="))
      return false;
    int nFound;
    try
    {
      nFound = Integer.parseInt(asLines[0].substring(6));
    }
    catch (NumberFormatException e)
    {
      return false;
    }
    if (asLines.length != nFound + 1)
      return false;
    ArrayList<LWAFile> files = new ArrayList<>();
    for (int i = 1; i <= nFound; i++)
    {
      if (!asLines[i].startsWith("File="))
        return false;
      String[] as = asLines[i].substring(5).split("\t", -1);
      LWAFile f = new LWAFile();
      f.sName = as[0];
      f.asCaseVals = Arrays.copyOfRange(as, 1, as.length);
      files.add(f);
    }
    res.files = files;
    return true;
  }

  public static boolean ParseFileOps(String sRes, LWAFileOps lfo)
  {
    HashMap<String, String> keys = ParseKeys(sRes);
    if (!keys.containsKey("FileOps"))
      return false;
    lfo.sFileName = keys.get("FileOps");
    lfo.bHasDCR = "1".equals(keys.get("HasDCR"));
    lfo.bCanPlay = "1".equals(keys.get("CanPlay"));
    return true;
  }

  public static boolean ParsePlPly(String sRes, LWAPlPly lpp)
  {
    HashMap<String, String> keys = ParseKeys(sRes);
    if (!keys.containsKey("PlPly"))
      return false;
    lpp.sFileName = keys.get("PlPly");
    lpp.bSrvErr = "1".equals(keys.get("SrvErr"));
    lpp.bNoRights = "1".equals(keys.get("NoRights"));
    lpp.sLink = keys.containsKey("Link") ? keys.get("Link") : "";
    return true;
  }

  /**
   * The link joined to the server's base, which ends with '/'.
   */
  public static String GetPlayURL(String sBaseDir, LWAPlPly lpp)
  {
    return sBaseDir + (lpp.sLink.startsWith("/") ? lpp.sLink.substring(1) : lpp.sLink);
  }

  private static HashMap<String, String> ParseKeys(String sRes)
  {
    HashMap<String, String> keys = new HashMap<>();
    for (String sLine : sRes.split("\r?\n"))
    {
      int i = sLine.indexOf('=');
      if (i > 0)
        keys.put(sLine.substring(0, i), sLine.substring(i + 1));
    }
    return keys;
  }
}
