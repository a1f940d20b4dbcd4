/*
 * Keeps a most-recently-used list of at most 16 files, newest at index 0, each with a saved
 * position. Re-adding a known name moves it to the front with its position kept. The list is saved
 * to and loaded from SharedPreferences as keys File0 to File15, each holding "path?pos".
 */
package com.evmenix.DCRPlayer;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class RecentFiles
{
    private static final int MAX_RECENT_FILES = 16;
    private static final String SETT_KEY_RECENT_FILES = "File";

    public ArrayList<RecentFile> m_FileList = new ArrayList<>(MAX_RECENT_FILES);

    RecentFiles()
    {
    }

    public final void AddFileToRecent(String sNewFileName)
    {
        if (sNewFileName == null || sNewFileName.length() <= 0)
            return;

        long lPos = 0;
        // Names match case-insensitively. Breaking right after remove is required, since
        // continuing the for-each over a modified ArrayList throws
        // ConcurrentModificationException.
        for (RecentFile file : m_FileList)
            if (file.m_sFile.compareToIgnoreCase(sNewFileName) == 0)
            {
                lPos = file.m_lPos;
                m_FileList.remove(file);
                break;
            }

        // Evicts the oldest entry only after any duplicate was removed, so re-adding a listed file
        // never evicts another.
        if (m_FileList.size() >= MAX_RECENT_FILES)
            m_FileList.remove(m_FileList.size() - 1);

        RecentFile newFile = new RecentFile(sNewFileName, lPos);
        m_FileList.add(0, newFile);
    }

    public final void UpdatePosForLastFile(long lNewPos)
    {
        // The list must be non-empty: get(0) throws IndexOutOfBoundsException on an empty list,
        // and the null check covers only a null entry.
        RecentFile file = m_FileList.get(0);
        if (file == null)
            return;
        file.m_lPos = lNewPos;
    }

    public final long GetPosForLastFile()
    {
        RecentFile file = m_FileList.get(0);
        if (file == null)
            return 0;
        return file.m_lPos;
    }


    public final void ReadRecentFilesFromPrefs(SharedPreferences prefs)
    {
        // Appends to m_FileList without clearing it and stops at the first empty key, so entries
        // after a gap are not loaded.
        for(int i = 0; i < MAX_RECENT_FILES; i++)
        {
            try
            {
                String sFileName = prefs.getString(SETT_KEY_RECENT_FILES + i, "");
                if (sFileName.length() > 0)
                {
                    // "a.dcr?1234" gives path "a.dcr" and pos 1234. A missing or bad pos becomes
                    // 0. Only the last '?' splits, since a path or URL may hold one too.
                    String strs[] = sFileName.split("[?](?=[^?]*$)");

                    long lPos = 0;
                    if (strs.length == 2)
                    {
                        try
                        {
                            lPos = Long.parseLong(strs[1]);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                    RecentFile file = new RecentFile(strs[0], lPos);
                    m_FileList.add(file);
                }
                else
                    break;
            }
            catch (Exception e)
            {
                DCRFileJ.Prot("!!! ReadRecentFilesFromPrefs: " + e);
                break;
            }
        }
    }

    /**
     * All 16 keys are written, unused ones as "", so a shorter list overwrites older entries;
     * three files set File0 to File2 and blank File3 to File15. Nothing is saved until the editor
     * is committed or applied.
     */
    public final void WriteRecentFilesToPrefs(SharedPreferences.Editor editor)
    {
        int nCnt = m_FileList.size();
        for (int i = 0; i < MAX_RECENT_FILES; i++)
        {
            RecentFile f = null;
            if (i < nCnt)
                f = m_FileList.get(i);

            if (f != null && f.m_sFile.length() > 0)
                editor.putString(SETT_KEY_RECENT_FILES+i, f.m_sFile + "?" + String.valueOf(f.m_lPos));
            else
                editor.putString(SETT_KEY_RECENT_FILES+i, "");
        }
    }
}
