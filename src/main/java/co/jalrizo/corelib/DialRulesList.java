/*
 * Builds a plain text list of prof's dial rules, one row per rule in list order, in a ListView
 * created in code.
 */
package co.jalrizo.corelib;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the dial rules of the profile set in prof before the screen starts.
 */
public class DialRulesList extends AppBaseActivity {
    public static Profile prof;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> rows = new ArrayList<String>();
        for (DialRule rule : prof.Rules) {
            // For example, pattern "00x?", remove "00" and add "+" give the row "00x?  -00  ++",
            // with "  GSM" added only when useGSM is set.
            rows.add(rule.matchPattern + "  -" + rule.prefixRemove + "  +" + rule.prefixAdd
                    + (rule.useGSM ? "  GSM" : ""));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
