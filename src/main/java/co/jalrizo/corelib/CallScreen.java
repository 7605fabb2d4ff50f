/*
 * Binds to BackgroundEngine in onStart and shows the call only once onServiceConnected supplies
 * the service, because the call id and call data both come from it. HangUp removes the call from
 * the shared list, moves the current call to one still in it, and broadcasts END_CALL limited to
 * this package. onStop unbinds, so each visible period of the screen has its own binding.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

/**
 * The screen of the call it is started for (extras "dial", "number", "callId", "transfer",
 * "second_call"). Hang-up ends the call and tells the other screens with END_CALL.
 */
public class CallScreen extends AppBaseActivity {
    private static final String CALL_TAG = "CallScreen";
    private BackgroundEngine mService;
    /**
     * Set true while bound and false on disconnect or stop.
     */
    boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callscreen);

        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HangUp();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and its onCreate then
        // registers the enabled accounts.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds through the same application context used to bind, as the binding requires.
        getApplicationContext().unbindService(mConnection);
        mBound = false;
    }

    /**
     * The call of the "callId" extra, else the current call (a transfer names no call id).
     */
    private int CallId() {
        // Reads mService, so it is only called after the service has connected.
        return getIntent().getIntExtra("callId", mService.callLevelControl().GetCurrentCallId());
    }

    private void ShowCall() {
        // null when the id is no longer in the list; the text views then keep their layout text.
        CallDisplayInfo call = mService.callLevelControl().CallDisplayList().get(CallId());
        TextView party = (TextView) findViewById(R.id.calledparty);
        TextView state = (TextView) findViewById(R.id.callstate);
        if (call != null) {
            party.setText(call.calledPartyString);
            state.setText(call.stateString);
        }
        // A transfer replaces the state text with R.string.transferring filled in with the
        // "number" extra.
        if (getIntent().getBooleanExtra("transfer", false)) {
            state.setText(getString(R.string.transferring, getIntent().getStringExtra("number")));
        }
    }

    private void HangUp() {
        if (mService != null) {
            BackgroundEngine.CallLevelControl calls = mService.callLevelControl();
            calls.CallDisplayList().remove(CallId());
            // the current call is one still up, or none
            if (!calls.CallDisplayList().containsKey(calls.GetCurrentCallId())) {
                // For example, with calls 3 and 5 up and 3 current, hanging up 3 makes 5 current.
                // HashMap order decides which call is picked when several remain.
                calls.SetCurrentCall(calls.CallDisplayList().isEmpty()
                        ? -1 : calls.CallDisplayList().keySet().iterator().next());
            }
        }
        // The action is the package name followed directly by END_CALL, so package a.b gives
        // a.bEND_CALL.
        Intent endCall = new Intent(getPackageName() + "END_CALL");
        // setPackage limits delivery to this app's own receivers.
        endCall.setPackage(getPackageName());
        sendBroadcast(endCall);
        finish();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(CALL_TAG, " CallScreen onServiceConnected");
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
            ShowCall();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
}
