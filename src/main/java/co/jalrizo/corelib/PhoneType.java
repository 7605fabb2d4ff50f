package co.jalrizo.corelib;

import android.content.Context;
import android.provider.ContactsContract;

public class PhoneType {
    /**
     * The system's label for a phone type, such as "Mobile" for TYPE_MOBILE.
     */
    public static String PhoneTypeAsString(int type, Context context) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
    }
}
