/*
 * Lets the user edit four time-control settings (moves per period, base time, increment, lag) as
 * spinner positions. onCreate copies the positions from the ChessBoardView before initSpinners so
 * the spinners open on the board's current settings. onItemSelected keeps local copies up to date,
 * and onStop writes them back to the board and calls setLevel(2). Only positions are stored; the
 * label arrays define what each position shows.
 */
package com.google.android.chess;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public final class TimeControlDialog extends Dialog implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener
{

    public TimeControlDialog(Context context, ChessBoardView chessboardview)
    {
        super(context);
        this.context = context;
        chessBoardView = chessboardview;
    }

    /**
     * Needs the four spinners looked up and the four indices loaded first. Selections are set
     * before listeners are attached.
     */
    private void initSpinners()
    {
        controlSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, moveLabels));
        timeSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, minuteLabels));
        incrementSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, secondLabels));
        delaySpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, lagLabels));
        controlSpinner.setSelection(controlIndex);
        timeSpinner.setSelection(timeIndex);
        incrementSpinner.setSelection(incrementIndex);
        delaySpinner.setSelection(delayIndex);
        controlSpinner.setOnItemSelectedListener(this);
        timeSpinner.setOnItemSelectedListener(this);
        incrementSpinner.setOnItemSelectedListener(this);
        delaySpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.time_done)
            dismiss();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setTitle(R.string.time_control);
        setContentView(R.layout.time);
        // Working on copies means the board is untouched until the dialog stops.
        controlIndex = chessBoardView.controlIndex;
        timeIndex = chessBoardView.timeIndex;
        incrementIndex = chessBoardView.incrementIndex;
        delayIndex = chessBoardView.delayIndex;
        controlSpinner = (Spinner)findViewById(R.id.time_inter);
        timeSpinner = (Spinner)findViewById(R.id.time_per);
        incrementSpinner = (Spinner)findViewById(R.id.time_inc);
        delaySpinner = (Spinner)findViewById(R.id.time_lag);
        initSpinners();
        findViewById(R.id.time_done).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id)
    {
        // The raw position is stored, so it matches the row of the corresponding label array.
        switch(adapterview.getId())
        {
        case R.id.time_inter:
            controlIndex = position;
            break;

        case R.id.time_per:
            timeIndex = position;
            break;

        case R.id.time_inc:
            incrementIndex = position;
            break;

        case R.id.time_lag:
            delayIndex = position;
            break;

        default:
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview)
    {
    }

    // Writes the chosen indices back to the board and applies them.
    @Override
    public void onStop()
    {
        chessBoardView.controlIndex = controlIndex;
        chessBoardView.timeIndex = timeIndex;
        chessBoardView.incrementIndex = incrementIndex;
        chessBoardView.delayIndex = delayIndex;
        // setLevel runs after all four indices are written, so it sees the full new setting.
        chessBoardView.setLevel(2);
    }

    /**
     * Position 0 is "full game". The other positions give the number of moves per control period.
     */
    private static final String moveLabels[] = {
        "full game", "5 moves", "10 moves", "20 moves", "30 moves", "40 moves", "50 moves", "60 moves", "70 moves", "80 moves", 
        "90 moves", "100 moves", "110 moves", "120 moves"
    };
    private static final String minuteLabels[] = {
        "1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes", "6 minutes", "7 minutes", "8 minutes", "9 minutes", "10 minutes", 
        "15 minutes", "20 minutes", "30 minutes", "40 minutes", "50 minutes", "60 minutes", "90 minutes", "120 minutes"
    };
    private static final String secondLabels[] = {
        "none", "1 second", "2 seconds", "5 seconds", "10 seconds", "15 seconds", "30 seconds", "60 seconds", "90 seconds"
    };
    private static final String lagLabels[] = {
        "none", "10ms.", "20ms.", "50ms.", "100ms.", "250ms."
    };
    private Spinner controlSpinner;
    private Spinner timeSpinner;
    private Spinner incrementSpinner;
    private Spinner delaySpinner;
    /**
     * Local copies of the board's indices, changed by spinner selections and copied back in
     * onStop.
     */
    private int controlIndex;
    private int timeIndex;
    private int incrementIndex;
    private int delayIndex;
    private final Context context;
    private final ChessBoardView chessBoardView;

}
