/*
 * Starts an outgoing call from a number the user picked. DialNumber passes gates in order:
 * microphone permission, cloud licence, stored licence flag and account registration. Any of these
 * can end it early. It then strips separators from the number and rewrites it with the first
 * matching dial rule. A rule marked for GSM hands the number to the system dialer; otherwise the
 * dial either turns into a transfer of the current call or builds a new CallDisplayInfo, which is
 * enriched from the address book, stored under a random id and shown on CallScreen.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

public class MakeCall {

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that first
     * loads this class. Here it only delays the permission requests.
     */
    private static final Handler mHandler = new Handler();

    /**
     * True only for a non-empty string whose every character is strictly dialable: digits, '+',
     * '*' and '#'. For example, "+44#1" gives true, while "020-7946" gives false because of the
     * dash.
     */
    public boolean isNumeric(final String str) {
        if (str == null || str.length() == 0)
        {
            return false;
        }
        int len=str.length();
        for(int i=0;i<len;i++)
        {
            if (!PhoneNumberUtils.isReallyDialable(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the string holds at least one ASCII letter, as in "alice@host".
     */
    public boolean containsAlpha(String s) {

        if(s.matches("^.*[a-zA-Z].*$")) {
            return true;
        }
        return false;
    }

    /**
     * A contactId of -1 means the caller has no contact, which triggers an address-book lookup
     * later. calledPartyString and phonelabel may be null and are then filled from that lookup or
     * from the number.
     */
    public void DialNumber(String calledPartyString, String phonelabel, int contactId, String phoneNumber, final BackgroundEngine backgroundEngine, final Activity activity) {
        Context context = NorveLixApp.getContext().getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);

        // first check we have microphone permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
        {
            // reason for needing permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
            {
                Toast toast = Toast.makeText(context, context.getString(R.string.audio_permission),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // When a rationale is due, the request is posted one second after the toast so
                // that the message appears first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
                    }
                }, 1000);
            }
            else
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
            }
            return;
        }

        // One shared settings instance supplies the config, user prefs, active profile,
        // registration states and the transferring flag used further down.
        SharedSettings pSD = SharedSettings.Instance();

        // unlicensed version
        if (pSD.GetConfig().sessioncloud && !pSD.UserPrefs().licensed)
        {
            Toast toast = Toast.makeText(context,
                    context.getString(R.string.unlicensed_whitelabel),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // The flag lives in private preferences named after the app_name string and defaults to
        // false. A missing entry therefore also stops the call, with no message.
        Boolean license = sharedPrefs.getBoolean("license", false);

        if(!license) {
            return;
        }

        String destination = phoneNumber;

        // Separators are stripped only from numbers with no ASCII letter. So "(020) 7946-0000"
        // becomes "02079460000", while an address containing letters is kept as typed. If
        // stripping throws, the raw number is used.
        try {
            if (!containsAlpha(phoneNumber)) {
                destination = PhoneNumberUtils.stripSeparators(phoneNumber);
            }
        }
        catch(Exception e) {
        }

        Profile profile = pSD.ActiveProfile();

        // make sure the active account is Registered
        AccountInfo accountInfo = pSD.DisplayState().get(profile.ProfileId);

        // A missing state entry for the profile lets the call go ahead. Only a present state other
        // than REGISTERED blocks it, with a toast naming the account.
        if (accountInfo!= null && accountInfo.state != RegistrationDisplayState.REGISTERED)
        {
            Toast toast = Toast.makeText(activity, "Account " + profile.AccountName + " not active",  Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            return;
        }

        ArrayList<DialRule> rulesArray;

        // check whether there are any cloud rules to override profile rules
        if (profile.CloudRules != null && profile.CloudRules.size() != 0) {
            rulesArray = new ArrayList<DialRule>(profile.CloudRules);
            rulesArray.addAll(profile.Rules);
        }
        else {
            rulesArray = new ArrayList<DialRule>(profile.Rules);
        }

        // Set once a matching rule that does not use GSM has rewritten the number. The rest of the
        // list is then skipped, so only the first match applies.
        boolean exit = false;

        for (DialRule rule : rulesArray) {
            if (!exit) {
                // The escapes run before 'x' is replaced, so the '+' and '*' inside the inserted
                // class stay plain class members. For example, "+9xx" becomes
                // "\+9[0-9+#*][0-9+#*]".
                String match = rule.matchPattern;
                match = match.replace("+","\\+");
                match = match.replace("*","\\*");
                match = match.replace("x","[0-9+#*]");
                // A '?' becomes the '*' quantifier on the element before it. Because matches()
                // must cover the whole number, "0x?" becomes "^0[0-9+#*]*" and accepts "0"
                // followed by any count of dialable characters, such as "0123".
                if (match.contains("?")) {
                    String regex = "^".concat(match);
                    regex = regex.replace("?", "*");
                    if (destination.matches(regex)) {
                        // prefixRemove and prefixAdd are compared with equals(), so each rule
                        // needs both set, as an empty string when unused.
                        if (!rule.prefixRemove.equals("")) {
                            String prefix = rule.prefixRemove;

                            // When the number starts with the prefix, the prefix is dropped.
                            // With prefixRemove "9" and prefixAdd "0", "9123" becomes "0123".
                            int index = destination.indexOf(prefix);
                            if (index == 0) {
                                destination = destination.substring(prefix.length());
                            }

                            if (!rule.prefixAdd.equals("")) {
                                String addPrefix = rule.prefixAdd;
                                if (addPrefix != null) {
                                    destination = addPrefix + destination;
                                }
                            }
                        }
                        else {
                            if (!rule.prefixAdd.equals("")) {
                                String addPrefix = rule.prefixAdd;
                                if (addPrefix != null) {
                                    destination = addPrefix + destination;
                                }
                            }
                        }
                        // ACTION_DIAL opens the system dialer with the rewritten number filled in
                        // and leaves the user to place the call. No in-app call is created.
                        if (rule.useGSM) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + destination));
                            activity.startActivity(intent);
                            return;
                        }
                        else {
                            exit = true;
                        }
                    }
                }
                else {
                    // Without '?', the pattern is anchored at both ends, so "9xxx" matches only
                    // four-character numbers starting with 9.
                    match = "^".concat(match);
                    match = match.concat("$");
                    if (destination.matches(match)) {
                        if (!rule.prefixRemove.equals("")) {
                            String prefix = rule.prefixRemove;

                            // The prefix handling is the same as in the '?' branch: the prefix is
                            // removed only when the number starts with it, and then prefixAdd is
                            // put in front.
                            int index = destination.indexOf(prefix);
                            if (index == 0) {
                                destination = destination.substring(prefix.length());
                            }

                            if (!rule.prefixAdd.equals("")) {
                                String addPrefix = rule.prefixAdd;
                                if (addPrefix != null) {
                                    destination = addPrefix + destination;
                                }
                            }
                        }
                        else {
                            if (!rule.prefixAdd.equals("")) {
                                String addPrefix = rule.prefixAdd;
                                if (addPrefix != null) {
                                    destination = addPrefix + destination;
                                }
                            }
                        }
                        if (rule.useGSM) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + destination));
                            activity.startActivity(intent);
                            return;
                        }
                        else {
                            exit = true;
                        }
                    }
                }
            }
        }

        // The transferring flag is cleared here in every case, so it covers one dial only. With a
        // call up, CallScreen opens in transfer mode for the rewritten number and the current call
        // is marked REFERRING. With no call up, nothing opens.
        if (pSD.transferring) {
            Intent intent = new Intent(activity, CallScreen.class);
            boolean sessionBusy =  false;
            pSD.transferring = false;

            sessionBusy = backgroundEngine.callLevelControl().CallDisplayList().size() > 0;
            if(sessionBusy) {
                intent.putExtra("number", destination);
                intent.putExtra("dial", false);
                intent.putExtra("transfer", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                int currentCall = backgroundEngine.callLevelControl().GetCurrentCallId();

                // The entry is fetched by the current call id, and its state is changed in place
                // before the screen starts.
                CallDisplayInfo c = backgroundEngine.callLevelControl().CallDisplayList().get(currentCall);
                c.state = CallDisplayState.REFERRING;

                activity.startActivity(intent);
            }
            return;
        } else {

            // A new id from 0 to 999999998 comes from SecureRandom. It becomes the current call
            // before the call object exists.
            SecureRandom rnd = new SecureRandom();
            int callId = rnd.nextInt(999999999);

            backgroundEngine.callLevelControl().SetCurrentCall(callId);

            UserPrefsSettings p = pSD.UserPrefs();

            //  route audio output to the earpiece while dialling
            backgroundEngine.callLevelControl()
                    .Service().SwitchAudioRoute(AppRTCAudioManager.AudioDevice.EARPIECE);

            // create new call object
            CallDisplayInfo thisCall = new CallDisplayInfo();

            // destination is the number after separator stripping and rule rewriting, not the raw
            // phoneNumber argument.
            thisCall.dialledNumber = destination;

            thisCall.callDirection = CallType.OUTGOING;
            thisCall.profileId = profile.ProfileId;

            thisCall.accountName = profile.AccountName;
            thisCall.useThisProfile = false;
            thisCall.username = profile.Username;
            thisCall.state = CallDisplayState.CALLING;
            thisCall.stateString = activity.getString(R.string.calling);
            thisCall.endCallState = activity.getString(R.string.cancelled);
            thisCall.startDate = new Date();
            // not active (sending or receiving video)
            thisCall.videoActive = false;

            // check settings and permissions for video setup
            if(p.enableGlobalVideo && profile.EnableSipVideo) {

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // permission not granted
                    // reason for needing permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        Toast toast = Toast.makeText(activity, activity.getString(R.string.camera_permission),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run(){
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 105);
                            }
                        }, 1000);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 105);
                    }

                    // this call is only for audio
                    thisCall.videoEnabled = false;
                    thisCall.offerVideo = false;
                    thisCall.sendingVideo = false;
                    thisCall.autoSpeaker = false;
                } else {
                    // this call can support video
                    thisCall.videoEnabled = true;

                    // is this call offering video
                    if (profile.OfferSipVideo) {
                        thisCall.offerVideo = true;
                    } else {
                        thisCall.offerVideo = false;
                    }

                    // if offering video then send it straight away ?
                    if (profile.AutoSendVideo) {
                        thisCall.sendingVideo = true;
                    } else {
                        thisCall.sendingVideo = false;
                    }

                    // automatically switch to loudspeaker if offering video
                    if (profile.AutoSpeakerOn) {
                        thisCall.autoSpeaker = true;
                    } else {
                        thisCall.autoSpeaker = false;
                    }
                }
            }
            else {
                // this call is only for audio
                thisCall.videoEnabled = false;
                thisCall.offerVideo = false;
                thisCall.sendingVideo = false;
                thisCall.autoSpeaker = false;
            }
            // The caller's name and label are kept, but the contact lookup below can overwrite
            // them when contactId is -1.
            if(calledPartyString != null) {
                thisCall.calledPartyString = calledPartyString;
            }
            if(phonelabel != null) {
                thisCall.phonelabel = phonelabel;
            }

            String localAddress;
            if (destination.contains("@"))
                localAddress = destination;
            else
                localAddress = String.format("%s@%s", destination, profile.Domain);

            thisCall.contactId = contactId;

            // A found contact's name, id and label replace the caller's values, and the provider's
            // id string is parsed as an int.
            if (contactId == -1) {
                ContactData data = LookupContact.MatchPhoneNumber(destination, localAddress);
                if (data != null) {
                    if (data.name != null) {
                        thisCall.calledPartyString = data.name;
                    }
                    if (data.contactId != null) {
                        thisCall.contactId = Integer.parseInt(data.contactId);
                    }
                    if ((data.contactLabel != null)) {
                        thisCall.phonelabel = data.contactLabel;
                    }
                }
            }

            // With no name from the caller or the address book, the screen shows the dialled
            // number.
            if (thisCall.calledPartyString == null) {
                thisCall.calledPartyString = thisCall.dialledNumber;
            }

            // The call is stored under callId before CallScreen starts, and the same id travels in
            // the intent extras.
            backgroundEngine.callLevelControl().NewCallResource(callId, thisCall);

            Intent intent = new Intent(activity, CallScreen.class);
            intent.putExtra("dial", true);
            intent.putExtra("number", destination);
            intent.putExtra("callId", callId);

            // check again whether there are multiple calls up for handling
            if (backgroundEngine.callLevelControl().CallDisplayList().size() > 1) {
                intent.putExtra("second_call", true);
            }

            // CLEAR_TOP reuses a CallScreen already in the task by closing the activities above
            // it, and NO_ANIMATION suppresses the transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
        }
    }
}
