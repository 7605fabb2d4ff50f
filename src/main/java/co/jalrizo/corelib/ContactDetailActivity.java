/*
 * Shows the contact name from mCalledParty and a list built from the "number" and "type"
 * string-list extras, paired by position. A tap passes the chosen number and type, together with
 * mCalledParty, mContactId and the bound BackgroundEngine, to MakeCall.DialNumber. The service is
 * bound in onStart and unbound in onStop through the application context, so the binding follows
 * the screen's visible period.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A contact's numbers and SIP addresses (extras "number" and "type"); tapping one dials it.
 * mContactId and mCalledParty are set before the screen starts.
 */
public class ContactDetailActivity extends AppBaseActivity {
    private static final String DETAIL_TAG = "ContactDetail";
    /**
     * Static, so the caller sets it before starting the screen, and every instance shares it.
     */
    public static int mContactId;
    public static String mCalledParty;

    private BackgroundEngine mService;
    boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactdetail);

        ((TextView) findViewById(R.id.calledparty)).setText(mCalledParty);

        // types must be at least as long as numbers, because rows and taps index both with the
        // same position.
        final ArrayList<String> numbers = getIntent().getStringArrayListExtra("number");
        final ArrayList<String> types = getIntent().getStringArrayListExtra("type");

        ListView list = (ListView) findViewById(R.id.numberlist);
        // ArrayAdapter puts each number into R.id.phone_sip_number of a diallist_row row.
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.diallist_row, R.id.phone_sip_number, numbers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses or inflates the row and sets the number; only the type
                // label is added here.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.phone_type)).setText(types.get(position));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MakeCall makeCall = new MakeCall();
                // Uses mService as the binding set it; it is assigned in onServiceConnected.
                makeCall.DialNumber(mCalledParty, types.get(position), mContactId, numbers.get(position),
                        mService, ContactDetailActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        // BIND_AUTO_CREATE starts BackgroundEngine if it is not already running.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApplicationContext().unbindService(mConnection);
        // Unbinds through the same application context that onStart bound with.
        mBound = false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(DETAIL_TAG, " ContactDetail onServiceConnected");
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
}
