/*
 * Points a SIP profile at a new server and saves that change for the stored account with database
 * id 1, writing only when its registration URI changes.
 */
package com.torvilia.vybecall;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;

public class SipProfileUtils {

    public static SipProfile updateServerParams(SipProfile account, String server, String sipUser) {

        String[] serverParts = server.split(":");

        account.acc_id = "<sip:" + SipUri.encodeUser(sipUser.trim()) + "@" + serverParts[0].trim() + ">";

        String regUri = "sip:" + server;
        account.reg_uri = regUri;

        account.proxies = new String[] {
                regUri
        };

        return account;
    }

    public static void updateAndSaveServerIP(String server, Context context) {

        SipProfile account = SipProfile.getProfileFromDbId(context, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);

        // updateServerParams changes and returns this same object, so the old URI has to be read
        // before the call.
        String oldRegUri = account.reg_uri;
        SipProfile newAccount = updateServerParams(account, server, account.username);

        // The comparison ignores case and skips the content-provider update when the server is
        // unchanged.
        if (!newAccount.reg_uri.equalsIgnoreCase(oldRegUri)) {

            ContentResolver cr = context.getContentResolver();
            Uri rowUri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id);
            cr.update(rowUri, newAccount.getDbContentValues(), null, null);
        }
    }
}
