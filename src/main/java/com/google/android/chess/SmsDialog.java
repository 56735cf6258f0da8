/*
 * Collects a phone number and a message type, and asks the host board view to send an SMS.
 * onCreate loads the layout, hooks the send button and fills phoneInput with the number last saved
 * under sms_phone in the private engs preferences. A press on send reads the radio buttons, calls
 * sendSms, saves the number and closes the dialog.
 */
package com.google.android.chess;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * SMS dialog
 */
public final class SmsDialog extends Dialog implements View.OnClickListener {

    // Context pointer
    private Context context;

    // Parent view
    private ChessBoardView host;

    // Phone number enter control
    private EditText phoneInput;

    //
    // Constructor
    //
    public SmsDialog(Context context, ChessBoardView host) {
        super(context);

        // Save all parameters for later use
        this.context = context;
        this.host = host;

        // Dialog is ready
        show();
    }

    //
    // Load saved phone data
    //
    private final void loadPhoneNumber() {
        // Must run after phoneInput is assigned in onCreate; with no saved value, the field keeps
        // its layout text.
        SharedPreferences prefs = context.getSharedPreferences("engs", Context.MODE_PRIVATE);
        if (null != prefs) {
            String text = prefs.getString("sms_phone", null);
            if (text != null)
                this.phoneInput.setText(text);
        }
    }

    //
    // Save new phone number data
    //
    private final void savePhoneNumber(String text) {
        SharedPreferences prefs = context.getSharedPreferences("engs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sms_phone", text);
        edit.commit();
    }

    //
    // Handle push buttons
    //
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sms_send:
                try {
                    String phone = this.phoneInput.getText().toString();
                    // Type 0 means none of the listed radio buttons is checked; sms_fen gives 1,
                    // sms_uni 2 and sms_eng 3, tested in that order.
                    int smsType = 0;
                    if (((RadioButton) findViewById(R.id.sms_fen)).isChecked())
                        smsType = 1;
                    else
                        if (((RadioButton) findViewById(R.id.sms_uni))
                            .isChecked())
                        smsType = 2;
                    else
                            if (((RadioButton) findViewById(R.id.sms_eng))
                            .isChecked())
                        smsType = 3;
                    this.host.sendSms(phone, smsType);
                    // The number is saved only after sendSms returns; if anything before this
                    // throws, the catch skips saving.
                    savePhoneNumber(phone);
                } catch (Exception e) {
                    /* Input error */
                }
                // The dialog closes whether or not sending succeeded.
                dismiss();
                break;
        }
    }

    //
    // Startup initialization
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog title
        setTitle(R.string.sms_send);

        // Load its view
        setContentView(R.layout.sms);

        // Hook send button
        ((Button) findViewById(R.id.sms_send)).setOnClickListener(this);

        // Keep pointer to the phone number control
        phoneInput = (EditText)findViewById(R.id.sms_phone_id);
        
        // Last saved data
        loadPhoneNumber();
    }
}
