/*
 * Data holder for one row of the bookmark list. It holds an id, an icon code, the note, the
 * speaker, display strings for offset and time, and a colour. BMAdapter reads these fields
 * directly. GetIconID turns the icon code into a drawable resource for the row's image.
 */
package com.evmenix.DCRPlayer;

public class BMModel {

    /**
     * Values are stored as given, without checks. BMAdapter calls sSpeaker.length(), so sSpeaker
     * must not be null.
     */
    public BMModel(int nid, int nicon, String snote, String sspeaker, String soffs, String stime, int colorRef) {
        nID = nid;
        nIcon = nicon;
        sNote = snote;
        sSpeaker = sspeaker;
        sOffs = soffs;
        sTime = stime;
        nColor = colorRef;
    }
	
	public int nID;
    public int nIcon; // one of the BM_ICON_* values
    public String sNote;
    public String sSpeaker;
    /**
     * The offset and time are stored as strings ready to display, and the adapter does not format
     * them further.
     */
    public String sOffs;
    public String sTime;
    /**
     * The colour is a BGR value: blue in bits 16 to 23 and red in the low byte. BMAdapter treats
     * -1 as no colour.
     */
    public int nColor;

    /**
     * The codes run from 1 to 10 with no gaps, and GetIconID has one case for each.
     */
    public static final int BM_ICON_CUT_BEGIN = 1;
    public static final int BM_ICON_CUT_END = 2;
    public static final int BM_ICON_SEAL_BEGIN = 3;
    public static final int BM_ICON_SEAL_END = 4;
    public static final int BM_ICON_ATTACH = 5;
    public static final int BM_ICON_ATTACH_SEAL = 6;
    public static final int BM_ICON_DOCKET = 7;
    public static final int BM_ICON_AUTO = 8;
    public static final int BM_ICON_MANUAL = 9;
    public static final int BM_ICON_SPEAK = 10;

    /**
     * Maps BM_ICON_* values to drawables. Any other value, including 0, gives the empty icon.
     */
    public static int GetIconID(int bmIconID){
        switch(bmIconID){
            case BM_ICON_CUT_BEGIN: return R.drawable.bm_img_cut_begin;
            case BM_ICON_CUT_END: return R.drawable.bm_img_cut_end;
            case BM_ICON_SEAL_BEGIN: return R.drawable.bm_img_seal_begin;
            case BM_ICON_SEAL_END: return R.drawable.bm_img_seal_end;
            case BM_ICON_ATTACH: return R.drawable.bm_img_attach;
            case BM_ICON_ATTACH_SEAL: return R.drawable.bm_img_attach_sel;
            case BM_ICON_DOCKET: return R.drawable.bm_img_docket;
            case BM_ICON_AUTO: return R.drawable.bm_img_auto;
            case BM_ICON_MANUAL: return R.drawable.bm_img_manual;
            case BM_ICON_SPEAK: return R.drawable.bm_img_speak;
            default: return R.drawable.bm_img_empty;
        }
    }
}
