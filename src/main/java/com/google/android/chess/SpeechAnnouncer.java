/*
 * Speaks text through Android text-to-speech, turning chess moves in algebraic notation into words
 * taken from string resources. Speech runs only after the engine reports a successful init through
 * ttsReady; before that, speak and stop do nothing. shutdown stops speech, clears the ready flag
 * and releases the engine, so the object speaks no more after it.
 */
package com.google.android.chess;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public final class SpeechAnnouncer 
{
//-------------------------------------------------------------------------------------------------
	public SpeechAnnouncer(Context con)
	{
		tts = new TextToSpeech(con, new TextToSpeech.OnInitListener() {

			 @Override
			 public void onInit(int i) {
				if(i==TextToSpeech.SUCCESS) {
					// Init completes asynchronously; until this sets the flag, calls to speak are
					// dropped rather than queued.
					ttsReady=true;
				}
			}
			});
		buffer=new StringBuilder(32);
		kingName=con.getText(R.string.king);
		queenName=con.getText(R.string.queen);
		rookName=con.getText(R.string.rook);
		bishopName=con.getText(R.string.bishop);
		knightName=con.getText(R.string.knight);
		checkWord=con.getText(R.string.check);
		mateWord=con.getText(R.string.mate);
		takesWord=con.getText(R.string.takes);
		promotesWord=con.getText(R.string.promotes_into);
		castlesKingWord=con.getText(R.string.castles_king);
		castlesQueenWord=con.getText(R.string.castles_queen);
		enabled=true;
	}
//-------------------------------------------------------------------------------------------------
	public final void stop()
	{
		if ((ttsReady)&&(tts.isSpeaking())) tts.stop();
	}
//-------------------------------------------------------------------------------------------------
	public final void speak(String s, boolean isMove)
	{
		if((ttsReady)&&(enabled))
		{
			// QUEUE_ADD appends after anything still playing rather than interrupting it.
			tts.speak(isMove?toSpokenText(s):s, TextToSpeech.QUEUE_ADD, null);
		}
	}
//-------------------------------------------------------------------------------------------------
	public final void shutdown()
	{
		stop();
		// Cleared before shutdown so later speak or stop calls skip the released engine.
		ttsReady=false;
		tts.shutdown();
	}
//-------------------------------------------------------------------------------------------------
	private final String toSpokenText(String s)
	{
		int len=s.length();
		int pos;
		// The buffer is reused across calls, so it is cleared first.
		buffer.setLength(0);
		// Queenside is tested first because O-O is also a prefix of O-O-O; "O-O-O+" gives the
		// castles-queen word, a space and the check word.
		if(s.startsWith("O-O-O"))
		{
			pos=5;
			buffer.append(castlesQueenWord);
		}
		else if(s.startsWith("O-O"))
		{
			pos=3;
			buffer.append(castlesKingWord);
		}
		else pos=0;
		for(;pos<len;pos++)
		{
			char c=s.charAt(pos);
			// Piece letters become names plus a space; squares and other characters pass through.
			// "Nxe5+" becomes knight name, space, space, takes word, space, e5, space, check word.
			switch(c)
			{
				case 'K':buffer.append(kingName); buffer.append(' '); break;
				case 'Q':buffer.append(queenName); buffer.append(' '); break;
				case 'R':buffer.append(rookName); buffer.append(' '); break;
				case 'B':buffer.append(bishopName); buffer.append(' '); break;
				case 'N':buffer.append(knightName); buffer.append(' '); break;
				case 'x':
					buffer.append(' ');
					buffer.append(takesWord);
					buffer.append(' ');
					break;
				case '+':
					buffer.append(' ');
					buffer.append(checkWord);
					break;
				case '#':
					buffer.append(' ');
					buffer.append(mateWord);
					break;
				case '=':
					buffer.append(' ');
					buffer.append(promotesWord);
					buffer.append(' ');
					break;
				default:buffer.append(c);break;
			};
		};
		return buffer.toString();
	}
//-------------------------------------------------------------------------------------------------	
	private final TextToSpeech tts;
	/**
	 * Set only by the init callback and cleared by shutdown; guards every use of tts except
	 * shutdown itself.
	 */
	private boolean ttsReady;
	private final StringBuilder buffer;
	private boolean enabled;
	private final CharSequence kingName;
	private final CharSequence queenName;
	private final CharSequence rookName;
	private final CharSequence bishopName;
	private final CharSequence knightName;
	private final CharSequence checkWord;
	private final CharSequence mateWord;
	private final CharSequence takesWord;
	private final CharSequence promotesWord;
	private final CharSequence castlesKingWord;
	private final CharSequence castlesQueenWord;
//-------------------------------------------------------------------------------------------------
}
