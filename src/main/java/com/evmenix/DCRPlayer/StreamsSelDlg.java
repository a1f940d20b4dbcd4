/*
 * Shows a dialog for choosing one video stream (or none) and one audio stream (or all) for the
 * file held by MainApp. onInitDialog binds the radio groups and buttons, then SetStreamsDlgItems
 * checks the buttons that match the file's active streams and enables only the streams the file
 * has. checkUserInput turns the checked buttons back into stream indices in Sett, pushes them into
 * the open file's channel fields and saves the settings. The dialog reads and writes shared state
 * in MainApp's current file and Sett's static fields.
 */
package com.evmenix.DCRPlayer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class StreamsSelDlg extends DlgBase
{
	/**
	 * Slot i holds the button for stream i; only onInitDialog fills these arrays (four video and
	 * eight audio slots), so it must run before either other method reads them.
	 */
	private final RadioButton[] mRadioVid = new RadioButton[DCRFileJ.DCR_MAX_VID_CHANNELS];
	private final RadioButton[] mRadioAud = new RadioButton[DCRFileJ.DCR_MAX_AUD_CHANNELS];
	private RadioGroup mRadAudio;
	private RadioGroup mRadVideo;

	@Override
	protected void onInitDialog(AlertDialog.Builder bldr, View view)
	{
		DCRFileJ.Prot("StreamsSelDlg::onInitDialog>>");
		// Returns before binding anything, so the group and button fields stay unset.
		if(view == null)
			return;
		mRadVideo = view.findViewById(R.id.rgroup_vid);
		mRadioVid[0] = view.findViewById(R.id.radio_vid1);
		mRadioVid[1] = view.findViewById(R.id.radio_vid2);
		mRadioVid[2] = view.findViewById(R.id.radio_vid3);
		mRadioVid[3] = view.findViewById(R.id.radio_vid4);

		mRadAudio = view.findViewById(R.id.rgroup_aud);
		mRadioAud[0] = view.findViewById(R.id.radio_aud1);
		mRadioAud[1] = view.findViewById(R.id.radio_aud2);
		mRadioAud[2] = view.findViewById(R.id.radio_aud3);
		mRadioAud[3] = view.findViewById(R.id.radio_aud4);
		mRadioAud[4] = view.findViewById(R.id.radio_aud5);
		mRadioAud[5] = view.findViewById(R.id.radio_aud6);
		mRadioAud[6] = view.findViewById(R.id.radio_aud7);
		mRadioAud[7] = view.findViewById(R.id.radio_aud8);
		bldr.setTitle(R.string.streams_dlg_title);
		// Runs only after every button is bound, because it touches every array slot.
		SetStreamsDlgItems();
		DCRFileJ.Prot("StreamsSelDlg::onInitDialog<<");
	}

	/**
	 * With no file open, the video group checks its first button but disables all four, and audio
	 * falls to "all" with every stream button disabled and given the default label.
	 */
	public final void SetStreamsDlgItems()
	{
		DCRFileJ f = MainApp.GetDCRFile();
		int nVideo = f == null ? 0 : f.GetActiveVidChannel();
		int nAudio = f == null ? -1 : f.GetActiveAudChannel();
		int nVideoStreamsNumb = f == null ? 0 : f.GetVideoStreamsNumb();
		int nAudioChannelMask = f == null ? -1 : f.GetAudChannelMask();
		// This default stays for any index outside 0..3 and -1, e.g. 7.
		int radVideoId = R.id.radio_vid1;
		switch(nVideo)
		{
		case 0:			// video stream 0
			radVideoId = R.id.radio_vid1;
			break;
		case 1:			// video stream 1
			radVideoId = R.id.radio_vid2;
			break;
		case 2:			// video stream 2
			radVideoId = R.id.radio_vid3;
			break;
		case 3:			// video stream 3
			radVideoId = R.id.radio_vid4;
			break;
		case -1:			// no video
			radVideoId = R.id.radio_novideo;
			break;
		}
		mRadVideo.check(radVideoId);
		// Enables the first nVideoStreamsNumb buttons; with 2 streams, buttons 0 and 1 are enabled
		// and buttons 2 and 3 are disabled.
		for(int i=0; i<DCRFileJ.DCR_MAX_VID_CHANNELS; i++)
			mRadioVid[i].setEnabled(i < nVideoStreamsNumb);

		int radAudioId;
		switch(nAudio)
		{
		case 0:			// audio stream 0
			radAudioId = R.id.radio_aud1;
			break;
		case 1:			// audio stream 1
			radAudioId = R.id.radio_aud2;
			break;
		case 2:			// audio stream 2
			radAudioId = R.id.radio_aud3;
			break;
		case 3:			// audio stream 3
			radAudioId = R.id.radio_aud4;
			break;
		case 4:			// audio stream 4
			radAudioId = R.id.radio_aud5;
			break;
		case 5:			// audio stream 5
			radAudioId = R.id.radio_aud6;
			break;
		case 6:			// audio stream 6
			radAudioId = R.id.radio_aud7;
			break;
		case 7:			// audio stream 7
			radAudioId = R.id.radio_aud8;
			break;
		// Catches -1 and any index above 7.
		default:		// all audio streams
			radAudioId = R.id.radio_audall;
			break;
		}
		mRadAudio.check(radAudioId);
		for(int i=0; i<DCRFileJ.DCR_MAX_AUD_CHANNELS; i++)
		{
			String sTxt;
			// Bit i of the mask marks audio stream i as present: mask 5 (binary 101) enables
			// streams 0 and 2 under their own names, while button 1 stays disabled and is labelled
			// with the prefix plus " 2".
			if(f == null || ((1 << i) & nAudioChannelMask) == 0)
			{	
				sTxt = MainApp.getAppContext().getString(R.string.channel_name_pefix) + " " + (i+1);
				mRadioAud[i].setEnabled(false);
			}
			else
			{
				sTxt = f.GetAudioStreamName(i);
				mRadioAud[i].setEnabled(true);
			}
			mRadioAud[i].setText(sTxt);
		}
	}
	
	/**
	 * Maps the checked button back to an index, using -1 for "no video" or "all audio"; if no
	 * listed button is checked, Sett keeps its earlier value. Always returns true.
	 */
	@Override
	protected boolean checkUserInput()
	{
		if(mRadVideo.getCheckedRadioButtonId() == R.id.radio_novideo)
			Sett.m_nVidStream = -1;
		else
		{
			for(int i=0; i<DCRFileJ.DCR_MAX_VID_CHANNELS; i++)
				if(mRadioVid[i].isChecked())
				{
					Sett.m_nVidStream = i;
					break;
				}
		}

		if(mRadAudio.getCheckedRadioButtonId() == R.id.radio_audall)
			Sett.m_nAudStream = -1;
		else
		{
			for(int i=0; i<DCRFileJ.DCR_MAX_AUD_CHANNELS; i++)
				if(mRadioAud[i].isChecked())
				{
					Sett.m_nAudStream = i;
					break;
				}
		}		

		DCRFileJ f = MainApp.GetDCRFile();
		if(f != null)
		{
			// The -1 selections also pass through these conversions.
			f.m_nVidChannel = f.GetVidChannel(Sett.m_nVidStream);
			f.m_nAudChannel = f.GetAudChannel(Sett.m_nAudStream);
		}
		// Settings are saved even when no file is open.
		Sett.WriteSett();
		if(f != null)
			DCRFileJ.Prot("StreamsSelDlg audch=" + f.m_nAudChannel + " vidch=" + f.m_nVidChannel);
		return true;
	}	
	
	/**
	 * Nothing to read here, because checkUserInput reads the selection directly from the buttons.
	 */
	@Override
	protected void readDlgValues()
	{
		return;
	}
}
