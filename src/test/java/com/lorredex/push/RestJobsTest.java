/*
 * Drives the client's REST jobs through the example app: user attributes, tags, verification
 * codes, deferred deep links and referrals, opened URLs and the install referrer. Most tests start
 * from openRegistered(), then read the result back from the backend, either through installation()
 * or through Host.admin, or from the client's own cached answer.
 */
package com.lorredex.push;

import static com.lorredex.push.example.RegistrationTest.installation;
import static com.lorredex.push.example.RegistrationTest.openRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorredex.push.example.Host;
import com.lorredex.push.example.MainActivity;
import com.lorredex.push.example.RegistrationTest.Heard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The REST jobs of the client as the example app calls them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {

    @Test
    public void userAttributesAreSetChangedAndReadBack() throws Exception {
        AdpPushClient client = openRegistered();
        Bundle bundle = new Bundle();
        bundle.putString("city", "Oslo");
        // Datetime takes milliseconds: 1000000 ms is 1000 s, which is 00:16:40 after the epoch,
        // the value asserted below; 2000000 ms gives 00:33:20.
        bundle.putParcelable("born", new Datetime(1000000L));
        client.setUserAttributes(bundle);
        HashMap<String, Object> map = new HashMap<>();
        map.put("joined", new Datetime(2000000L));
        map.put("pets", new ArrayList<>(Arrays.asList("cat", "dog")));
        map.put("score", 10);
        client.setUserAttributes(map);
        client.unsetUserAttribute("city");
        client.addToUserAttributeArray("pets", "fish");
        client.addToUserAttributeArray("pets", new String[]{"bird", "frog"});
        client.removeFromUserAttributeArray("pets", "dog");
        client.removeFromUserAttributeArray("pets", new String[]{"bird"});
        // The score goes 10, then +1, +2.5 and +1 from the list form, giving 14.5; visits starts
        // at 1 from the list form and then adds 4.0, giving 5.0.
        client.incrementUserAttribute("score");
        client.incrementUserAttribute("score", 2.5);
        client.incrementUserAttribute(new ArrayList<>(Arrays.asList("score", "visits")));
        HashMap<String, Double> by = new HashMap<>();
        by.put("visits", 4.0);
        client.incrementUserAttribute(by);
        // A last change, whose answer holds all of the user's attributes.
        client.addToUserAttributeArray("done", "yes");
        // The client's cached attributes come from the latest answer, so waiting for the "done"
        // key makes sure all the earlier changes have been applied.
        Host.runUntil("the last answer", 20000, () -> client.getUserAttributes() != null && client.getUserAttributes().containsKey("done"));

        Map<String, Object> attributes = client.getUserAttributes();
        assertFalse(attributes.containsKey("city"));
        // Dates went with their __meta type: the server keeps them as dates.
        assertEquals("1970-01-01T00:16:40Z", attributes.get("born"));
        assertEquals("1970-01-01T00:33:20Z", attributes.get("joined"));
        // pets: cat and dog, plus fish, bird and frog, minus dog and bird, leaves cat, fish, frog
        // in order.
        assertEquals(Arrays.asList("cat", "fish", "frog"), attributes.get("pets"));
        assertEquals(14.5, ((Number) attributes.get("score")).doubleValue(), 0);
        assertEquals(5.0, ((Number) attributes.get("visits")).doubleValue(), 0);
    }

    @Test
    public void tagsAreAddedAndRemoved() throws Exception {
        AdpPushClient client = openRegistered();
        Heard heard = new Heard();
        // An empty tag, even inside an array, fails; the shared Heard counts answers across calls,
        // so each await takes a higher total.
        client.addTag("", heard);
        assertTrue(heard.await(1).startsWith("failed: "));
        client.addTag(new String[]{"a", ""}, heard);
        assertTrue(heard.await(2).startsWith("failed: "));
        client.removeTag("", heard);
        assertTrue(heard.await(3).startsWith("failed: "));

        client.addTag("red", heard);
        client.addTag(new String[]{"green", "blue"}, heard);
        client.removeTag("green", heard);
        client.removeTag(new String[]{"red"}, heard);
        heard.await(7);
        // Answers 4 to 7 belong to the valid calls, and none may be a failure.
        assertFalse(heard.calls.toString(), heard.calls.subList(3, 7).toString().contains("failed: "));
        // red, green and blue were added, then green and red removed, leaving only blue.
        assertEquals(new JSONArray().put("blue").toString(), installation(client).getJSONArray("tags").toString());
    }

    @Test
    public void verificationCodesAreRequestedAndChecked() throws Exception {
        AdpPushClient client = openRegistered();
        String user = "09" + System.nanoTime();
        Heard heard = new Heard();
        client.requestVerificationCode(user, "sms", heard);
        heard.await(1);
        String code = ((JSONObject) Host.admin("GET", "code?userId=" + user, null)).getString("code");
        // Picks a wrong code that always differs from the real one, which must give verified
        // false.
        client.verifyUserCode(user, code.equals("000000") ? "000001" : "000000", heard);
        assertEquals(false, new JSONObject(heard.await(2)).getBoolean("verified"));
        client.verifyUserCode(user, code, heard);
        assertEquals(true, new JSONObject(heard.await(3)).getBoolean("verified"));

        // The overload without a channel must also issue a new code that verifies.
        client.requestVerificationCode(user, heard);
        heard.await(4);
        String second = ((JSONObject) Host.admin("GET", "code?userId=" + user, null)).getString("code");
        client.verifyUserCode(user, second, heard);
        assertEquals(true, new JSONObject(heard.await(5)).getBoolean("verified"));
    }

    @Test
    public void aNewInstallGetsItsDeferredDeepLinkAndReferral() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        String link = "example://offer/" + System.nanoTime();
        // Seeds the backend with a deferred link and label for this app, so the new install
        // receives them.
        Host.admin("POST", "deferredDeepLink", new JSONObject().put("appId", client.getAppId()).put("deepLink", link).put("label", "friend-" + link).toString());
        final List<String> heard = new ArrayList<>();
        client.setDeferredDataListener(new DeferredDataListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                heard.add("data listener " + uri);
                return false;
            }

            @Override
            public void onReferralReceived(String referralLabel) {
                heard.add("referral " + referralLabel);
            }
        });
        client.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                heard.add("response listener " + uri);
                return false;
            }
        });
        try {
            openRegistered();
            Host.runUntil("the deferred data", 20000, () -> heard.size() >= 3);
        } finally {
            // Posting only the appId clears the seeded link, even if the wait fails.
            Host.admin("POST", "deferredDeepLink", new JSONObject().put("appId", client.getAppId()).toString());
        }
        // The expected order is the response listener, then the data listener, then the referral.
        assertEquals(Arrays.asList("response listener " + link, "data listener " + link, "referral friend-" + link), heard);
    }

    @Test
    public void anOpenedUrlIsSent() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        String url = "example://opened/" + System.nanoTime();
        Activity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        client.appWillOpenUrl(opened.getIntent().getData());
        // Searches both the events and, once an id exists, the installation; the JSON text may
        // escape slashes as "\/", which the replace undoes before matching.
        Host.runUntil("the opened url at the backend", 20000, () -> (Host.admin("GET", "events", null).toString()
                + (client.getInstallationId() == null ? "" : installation(client).toString())).replace("\\/", "/").contains(url));
    }

    @Test
    public void theInstallReferrerIsKeptAndSentWithTheInstallation() throws Exception {
        AdpPushClient client = AdpPushClient.get();
        // Pre-seeds the stored referrer and its timestamps, which the installation is expected to
        // send alongside the raw referrer given below.
        Host.app().getSharedPreferences("install_referrer", Context.MODE_PRIVATE).edit()
                .putString("referrer", "utm_source=store&utm_campaign=spring")
                .putLong("referrer_click_timestamp_seconds", 1700000000L)
                .putLong("install_begin_timestamp_seconds", 1700000100L).commit();
        client.sendInstallReferrer("utm_source=raw", Host.app());
        Host.runUntil("the kept referrer", 20000, () -> client.getInstallReferrer() != null);
        openRegistered();
        JSONObject saved = installation(client);
        assertEquals("utm_source=store&utm_campaign=spring", saved.getString("referrer"));
        assertEquals(1700000000L, saved.getLong("refClickTs"));
        assertEquals(1700000100L, saved.getLong("refBeginTs"));
        assertEquals("utm_source=raw", saved.getString("rawReferrer"));
        assertTrue(saved.getLong("rawRefClickTs") > 0);
    }
}
