/*
 * Pairs a recent file's path with the position saved for it.
 */
package com.evmenix.DCRPlayer;

 public class RecentFile
 {
     RecentFile(String sFile, long lPos)
     {
         m_sFile = sFile;
         m_lPos = lPos;
     }

     public String m_sFile;
     public long m_lPos;
 }
