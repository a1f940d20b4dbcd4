/*
 * Checks the text rules behind LWA without any screen: parsing the server's case field list,
 * building the search string, parsing find, file-ops and play-link answers, joining a play URL,
 * and keeping the recent files list. Each test works on plain objects and runs without
 * Robolectric.
 */
package com.evmenix.DCRPlayer;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The LWA text formats, the search string, play links and the recent files list.
 */
public class RulesTest
{
    @Test
    public void serverParamsParseCaseFieldsAndRejectOtherText()
    {
        LWASrvParams p = new LWASrvParams();
        assertTrue(p.ParseFromString("CaseField=1;Case number\r\nCaseField=3;Hearing date; room\n"));
        assertEquals(2, p.caseFields.size());
        // The name keeps everything after the first semicolon, later semicolons included.
        assertEquals("Hearing date; room", p.caseFields.get(1).sFieldName);
        assertEquals(3, p.caseFields.get(1).iFieldType);
        // A failed parse, from other text, a non-numeric type, a missing name or too many fields,
        // leaves the earlier two fields in place.
        assertFalse(p.ParseFromString("Welcome"));
        assertFalse(p.ParseFromString("CaseField=x;Name"));
        assertFalse(p.ParseFromString("CaseField=1"));
        assertFalse(p.ParseFromString("CaseField=1;a\n".repeat(DCRFileJ.DCR_MAX_CASEF + 1)));
        assertEquals(2, p.caseFields.size());
    }

    @Test
    public void searchStringHoldsFilledConditionsOnly()
    {
        LWASearchParams p = new LWASearchParams();
        assertEquals("", p.GetSearchStr());
        p.sRec2 = "2026.12.31";
        p.aCaseS2[0] = "9";
        // The second bound of a range counts only once its range flag is set.
        assertEquals("", p.GetSearchStr());
        p.bRecRange = true;
        p.sTxt = "a&b c";
        p.aCaseS1[2] = "2026.11.30";
        p.aCaseRange[2] = true;
        // recto carries the end date, the text is URL-encoded with & as %26 and space as +, and
        // case field index 2 is sent as f3.
        assertEquals("Find=recto=2026.12.31&txt=a%26b+c&f3=2026.11.30", p.GetSearchStr());
    }

    @Test
    public void answersParseOnlyWhenWhole()
    {
        LWASearchParams.LWASearchRes res = new LWASearchParams.LWASearchRes();
        assertTrue(LWASearchParams.ParseFindResults("Found=2\nFile=a.dcr\tA-1\t\nFile=b.dcr\tB-2\tx\n", res));
        assertEquals("b.dcr", res.files.get(1).sName);
        // The trailing tab gives an empty last value.
        assertArrayEquals(new String[] {"A-1", ""}, res.files.get(0).asCaseVals);
        // A Found count that does not match the File lines fails, as does another answer type, and
        // res keeps its earlier two files.
        assertFalse(LWASearchParams.ParseFindResults("Found=3\nFile=a.dcr\n", res));
        assertFalse(LWASearchParams.ParseFindResults("FileOps=a.dcr", res));
        assertEquals(2, res.files.size());

        LWASearchParams.LWAFileOps ops = new LWASearchParams.LWAFileOps();
        assertFalse(LWASearchParams.ParseFileOps("Found=0", ops));
        assertTrue(LWASearchParams.ParseFileOps("FileOps=a=b.dcr\nHasDCR=1\nCanPlay=0", ops));
        // Only the first = splits the key, so the file name keeps its own =.
        assertEquals("a=b.dcr", ops.sFileName);
        assertTrue(ops.bHasDCR);
        assertFalse(ops.bCanPlay);

        LWASearchParams.LWAPlPly ply = new LWASearchParams.LWAPlPly();
        assertTrue(LWASearchParams.ParsePlPly("PlPly=a.dcr\nSrvErr=0\nNoRights=1\nLink=/files/a.dcr", ply));
        assertTrue(ply.bNoRights);
        assertFalse(ply.bSrvErr);
        // The base's trailing slash and the link's leading slash join into one.
        assertEquals("http://srv:81/lwa/files/a.dcr", LWASearchParams.GetPlayURL("http://srv:81/lwa/", ply));
    }

    @Test
    public void recentFilesKeepSixteenNewestFirst()
    {
        RecentFiles r = new RecentFiles();
        // Seventeen adds leave sixteen entries, dropping /f0.dcr.
        for (int i = 0; i < 17; i++)
            r.AddFileToRecent("/f" + i + ".dcr");
        // The position goes to the most recent file, /f16.dcr.
        r.UpdatePosForLastFile(500);
        r.AddFileToRecent("/f10.dcr");
        // The name matches /f16.dcr regardless of case, so that entry moves to the front with its
        // position 500 and the new spelling.
        r.AddFileToRecent("/F16.DCR");
        assertEquals(16, r.m_FileList.size());
        assertEquals("/F16.DCR", r.m_FileList.get(0).m_sFile);
        assertEquals(500, r.m_FileList.get(0).m_lPos);
        assertEquals("/f10.dcr", r.m_FileList.get(1).m_sFile);
        assertEquals("/f1.dcr", r.m_FileList.get(15).m_sFile);
    }
}
