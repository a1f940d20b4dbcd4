package com.evmenix.DCRPlayer;

import java.util.ArrayList;

/**
 * The LWA server's parameters, as its login answers them: one line per case field,
 * "CaseField=<type>;<name>", in the server's order, at most DCRFileJ.DCR_MAX_CASEF lines. Types:
 * 1 text, 2 number, 3 date (yyyy.MM.dd).
 */
public class LWASrvParams
{
  public static class CaseField
  {
    public String sFieldName;
    public int iFieldType;
  }

  public ArrayList<CaseField> caseFields = new ArrayList<>();

  /**
   * Returns false, keeping the old fields, for a line of another form or too many fields.
   */
  public final boolean ParseFromString(String sParams)
  {
    ArrayList<CaseField> fields = new ArrayList<>();
    for (String sLine : sParams.split("\r?\n"))
    {
      if (sLine.isEmpty())
        continue;
      String[] as = sLine.split("=", 2);
      if (as.length != 2 || !as[0].equals("CaseField") || fields.size() >= DCRFileJ.DCR_MAX_CASEF)
        return false;
      as = as[1].split(";", 2);
      if (as.length != 2)
        return false;
      CaseField cf = new CaseField();
      try
      {
        cf.iFieldType = Integer.parseInt(as[0]);
      }
      catch (NumberFormatException e)
      {
        return false;
      }
      cf.sFieldName = as[1];
      fields.add(cf);
    }
    caseFields = fields;
    return true;
  }
}
