package com.google.android.chess;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Network Dialog
 */
public final class NetworkDialog extends Dialog implements View.OnClickListener {

    // Engine connector
    private ChessEngine connector;

    // Engine slot used for the connection
    private int slot;

    // Context pointer
    private Context context;

    //
    // Constructor
    //
    public NetworkDialog(Context context, ChessEngine connector, int slot) {
        super(context);

        // Save all parameters for later use
        this.context = context;
        // Kept for onClick, which starts the engine on this slot.
        this.connector = connector;
        this.slot = slot;

        // Dialog is ready
        show();
    }

    //
    // Load settings
    //
    private final void loadSavedHost() {
        // "engs" is private preference storage, also holding the SMS dialog's phone
        // number. A field keeps its layout text when its key is absent.
        SharedPreferences prefs = context.getSharedPreferences("engs", Context.MODE_PRIVATE);
        if (null != prefs) {
            String text = prefs.getString("host", null);
            if (text != null)
                ((EditText) findViewById(R.id.nw_host)).setText(text);
            text = prefs.getString("port", null);
            if (text != null)
                ((EditText) findViewById(R.id.nw_port)).setText(text);
        }
    }

    //
    // Try to connect to saved host:port
    //
    public static void connectSaved(Context context, ChessEngine connector,
            int slot) {
        SharedPreferences prefs = context.getSharedPreferences("engs", Context.MODE_PRIVATE);
        if (null != prefs) {
            try {
                // Falls back to localhost:50000 when nothing was saved. Any failure, including a
                // port that does not parse, is ignored and no connection starts.
                String host = prefs.getString("host", "localhost");
                int port = Integer.valueOf(prefs.getString("port", "50000"));
                connector.loadEngine("socket", slot, host, port);
            } catch (Exception e) {
                /* Ignore any error here */
            }
        }
    }

    //
    // Save host and port data
    //
    private final void saveHostPort(String host, String port) {
        SharedPreferences prefs = context.getSharedPreferences("engs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("host", host);
        edit.putString("port", port);
        edit.commit();
    }

    //
    // Return current network status
    //
    private final NetworkInfo currentNetworkInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when the service is missing, the call throws, or no network is active; the
            // status text then keeps its layout default.
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    //
    // Handle push buttons
    //
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nw_connect:
                try {
                    String host = ((EditText) findViewById(R.id.nw_host)).getText().toString();
                    String port = ((EditText) findViewById(R.id.nw_port)).getText().toString();
                    int p = Integer.valueOf(port);
                    // Saved only after the port parsed, so the stored port text is always an
                    // integer.
                    saveHostPort(host, port);
                    connector.loadEngine("socket", slot, host, p);
                } catch (Exception e) {
                    /* Input error - nothing to do */
                }
                // The dialog closes whether or not the connection started.
                dismiss();
                break;
        }
    }

    //
    // One time startup
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog title
        setTitle("Network Socket");

        // Load its view
        setContentView(R.layout.network);

        // Last saved data
        loadSavedHost();

        // Hook connect button
        ((Button) findViewById(R.id.nw_connect)).setOnClickListener(this);

        // Show current network status
        NetworkInfo ni = currentNetworkInfo();
        if (null != ni)
            ((TextView) findViewById(R.id.nw_text)).setText(ni.toString());
    }
}
