/*
 * Holds a lazily created singleton with app helpers: wiping the signed-in session and restarting
 * at the launch activity, replacing text emoticons with emoji, substituting placeholders in a
 * TextView, and checking for an active network. Emoticon conversion starts in enableEmoticons,
 * which refills the shared smiles map and then scans the text in validatePost. Each match is
 * handed to the private replaceString, which rewrites the text and moves positionToJump past what
 * it inserted. Because smiles and positionToJump are instance fields shared by these steps, the
 * map must be filled before the scan starts.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * getInstance creates this on first use without any locking.
     */
    private static Utils instance;
    /**
     * Maps each emoticon key to a Unicode code point, or to -1 for URL schemes that must stay as
     * typed; it is filled by initUnicodeSmiles and read by validatePost and replaceString.
     */
    HashMap<String, Integer> smiles = new HashMap<>();
    /**
     * Index in the text before which validatePost starts no new match; replaceString sets it just
     * past each replacement so the inserted characters are not scanned again.
     */
    int positionToJump = 0;

    private Utils() {

    }

    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * Deletes account data and the stored token, then starts the app's launch intent with flags
     * that clear the existing activity stack, and finishes the calling activity so it does not
     * stay behind. FLAG_ACTIVITY_CLEAR_TASK is added only from API level 11 up, where it exists.
     */
    public void clearAll(Activity context) {
        AccountsHelper.cleanAllAccountData(context);
        PreferenceHelper.removeFromPref(context, "BSIDEME_TOKEN");
        String packageName = context.getBaseContext().getPackageName();
        Intent i = context.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(i);
        context.finish();
    }

    /**
     * Rebuilds the key map before scanning, so validatePost sees every key; repeated calls just
     * overwrite the same entries.
     */
    public String enableEmoticons(String postText) {
        smiles = initUnicodeSmiles();
        postText = validatePost(postText);

        return postText;

    }

    /**
     * Character.toChars yields two chars for code points above 0xFFFF and one otherwise, which is
     * why replaceString advances by the emoji string's length rather than by one.
     */
    public String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    private String getTestString() {
        String text = ":-) :):]=):-D:D=D:-(:(:[=(:'(:-P:P:-p:p=P=pO:)O:-)3:)3:-)o.OO.o;-);):/:-/:-\\\\:\\\\>:-(>:(>:O>:-O>:o>:-o:-O:O:-o:o-_-:-*:*^_^8-|8|B-|B|:poop:<38-)8)B-)B):v:3(y)(Y)<(\\\")(^^^):|]:putnam:";
        text += "https://";
        return text;
    }

    private HashMap<String, Integer> initUnicodeSmiles() {
        smiles.put(":-)", 0x1F600);
        smiles.put(":)", 0x1F600);
        smiles.put(":]", 0x1F600);
        smiles.put("=)", 0x1F600);
        smiles.put(":-D", 0x1F602);
        smiles.put(":D", 0x1F602);
        smiles.put("=D", 0x1F602);
        smiles.put(":-(", 0x1F61E);
        smiles.put(":(", 0x1F61E);
        smiles.put(":[", 0x1F61E);
        smiles.put("=(", 0x1F61E);
        smiles.put(":'(", 0x1F61E);
        smiles.put(":-P", 0x1F61B);
        smiles.put(":P", 0x1F61B);
        smiles.put(":-p", 0x1F61B);
        smiles.put(":p", 0x1F61B);
        smiles.put("=P", 0x1F61B);
        smiles.put("=p", 0x1F61B);
        smiles.put("O:)", 0x1F607);
        smiles.put("O:-)", 0x1F607);
        smiles.put("3:)", 0x1F608);
        smiles.put("3:-)", 0x1F608);
        smiles.put("o.O", 0x1F633);
        smiles.put("O.o", 0x1F633);
        smiles.put(";-)", 0x1F609);
        smiles.put(";)", 0x1F609);
        smiles.put(":/", 0x1F615);
        smiles.put(":-/", 0x1F615);
        smiles.put(":-\\\\", 0x1F615);
        smiles.put(":\\\\", 0x1F615);
        smiles.put(">:-(", 0x1F620);
        smiles.put(">:(", 0x1F620);
        smiles.put(">:O", 0x1F62F);
        smiles.put(">:-O", 0x1F62F);
        smiles.put(">:o", 0x1F62F);
        smiles.put(">:-o", 0x1F62F);
        smiles.put(":-O", 0x1F62E);
        smiles.put(":O", 0x1F62E);
        smiles.put(":-o", 0x1F62E);
        smiles.put(":o", 0x1F62E);
        smiles.put("-_-", 0x1F611);
        smiles.put(":-*", 0x1F61A);
        smiles.put(":*", 0x1F61A);
        smiles.put("^_^", 0x1F60A);
        smiles.put("8-|", 0x1F60E);
        smiles.put("8|", 0x1F60E);
        smiles.put("B-|", 0x1F60E);
        smiles.put("B|", 0x1F60E);
        smiles.put(":poop:", 0x1F4A9);
        smiles.put("<3", 0x2665);
        smiles.put("8-)", 0x1F453);
        smiles.put("8)", 0x1F453);
        smiles.put("B-)", 0x1F453);
        smiles.put("B)", 0x1F453);
        smiles.put(":v", 0x1F383);
        smiles.put(":3", 0x1F616);
        smiles.put("(y)", 0x1F44D);
        smiles.put("(Y)", 0x1F44D);
        smiles.put("<(\\\")", 0x1F427);
        smiles.put("(^^^)", 0x1F41F);
        smiles.put(":|]", 0x1F47E);
        smiles.put(":putnam:", 0x1F471);

        smiles.put("http://", -1);
        smiles.put("https://", -1);
        smiles.put("ftp://", -1);
        return smiles;
    }

    /**
     * Tries a match at each index: it starts with the two characters at i, then appends one
     * character at a time while narrowing mapsToFilter to keys that still start with the collected
     * prefix. When no key fits any more, the last prefix that did fit goes to replaceString, which
     * changes the text only if that prefix is itself a full key. Example: in "a :) b", at i = 2
     * the prefix ":)" fits one key and ":) " fits none, so ":)" at index 2 is replaced and
     * positionToJump becomes 4, since the emoji takes two chars.
     */
    private String validatePost(String text) {
        String currentResult = "";
        int currentResultBeginPosition = 0;
        positionToJump = 0;
        //Now we have the map with all the possible smiles
        HashMap<String, Integer> filteredSmiles = new HashMap<>();
        HashMap<String, Integer> mapsToFilter = new HashMap<>();
        mapsToFilter.clear();
        mapsToFilter.putAll(smiles);
        // Stops before the last character because each match needs two characters and
        // text.charAt(step + 1) must stay in bounds; the bound is re-read on each pass, since
        // replacements change the length.
        for (int i = 0; i < text.length() - 1; i++) {
            //clear the list for every letter
            filteredSmiles.clear();
            mapsToFilter.clear();
            mapsToFilter.putAll(smiles);

            String currentValue = "";
            // Indexes inside an earlier replacement or a skipped URL scheme are passed over.
            if (i >= positionToJump) {
                boolean matching = true;
                int step = i;
                while (matching && step < text.length()) {
                    filteredSmiles.clear();
                    //first iteration take two first letters
                    if (currentValue.isEmpty()) {
                        currentValue += text.charAt(step);
                        currentValue += text.charAt(step + 1);
                        step++;
                    } else {
                        currentValue += text.charAt(step);
                    }

                    for (Map.Entry<String, Integer> entry : mapsToFilter.entrySet()) {
                        String key = entry.getKey();
                        if (key.startsWith(currentValue)) {
                            filteredSmiles.put(key, entry.getValue());
                        }
                    }

                    mapsToFilter.clear();
                    mapsToFilter.putAll(filteredSmiles);


                    // An empty filter ends this attempt; any prefix recorded earlier is replaced
                    // now, starting at index i.
                    if (filteredSmiles.size() == 0) {
                        if (!currentResult.isEmpty()) {
                            text = replaceString(text, currentResult, currentResultBeginPosition);
                            currentResult = "";
                        }
                        matching = false;

                    } else if (filteredSmiles.size() == 1) {
                        currentResult = currentValue;
                        currentResultBeginPosition = i;
                    } else {
                        currentResult = currentValue;
                        currentResultBeginPosition = i;
                    }
                    step++;
                }
                // The text ended while a key still matched, so that key is replaced now.
                if (!currentResult.isEmpty()) {
                    text = replaceString(text, currentResult, currentResultBeginPosition);
                    currentResult = "";
                }
            }
        }
        return text;
    }

    /**
     * A null lookup means the matched prefix was only the start of longer keys, so the text comes
     * back unchanged and positionToJump is left as it was.
     */
    private String replaceString(String text, String key, int keyPosition) {
        Integer smileCode = smiles.get(key);
        if (smileCode != null && smileCode == -1) {
            // Writes the key back as it was typed, but still moves positionToJump past it.
            text = text.substring(0, keyPosition) + key + text.substring(key.length() + keyPosition);
            positionToJump = keyPosition + key.length();
        } else if (smileCode != null && keyPosition >= 0) {
            String smile = getEmijoByUnicode(smileCode);
            text = text.substring(0, keyPosition) + smile + text.substring(key.length() + keyPosition);
            positionToJump = keyPosition + smile.length();
        }

        return text;
    }

    /**
     * Replaces every occurrence of placeHolder; nothing is set when replaceWith is null or empty
     * or the view shows no text.
     */
    public void replaceString(TextView textView, String placeHolder, String replaceWith) {
        if (replaceWith != null && !replaceWith.isEmpty()) {
            String text = "" + textView.getText();
            if (text != null && !text.isEmpty()) {
                textView.setText(text.replace(placeHolder, replaceWith));
            }
        }
    }

    /**
     * Returns true whenever the system reports any active network info, without asking whether
     * that network is connected.
     */
    public static boolean isNetworkConnected(Context _context) {
        ConnectivityManager cm = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return true;
        } else {
            return false;
        }
    }
}
