/*
 * Drives IDCheckDialog over a GameActivity. validate fills the ID and name fields and presses the
 * validate button. Each attempt ends either in the completion callback, counted in completed, or
 * in an alert with the form enabled again and the progress bar hidden. A verified ID is expected
 * to be stored by VerificationStorageManager and to set the age in AntiAddictionManager. The guest
 * button, the no-internet notice and IdentityCardNumber's own format, date and check-character
 * checks are tested too.
 */
package com.talrator.common.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.talrator.SdkTestBase;
import com.talrator.core.R;
import com.talrator.example.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class IDCheckDialogTest extends SdkTestBase {

    /**
     * Counts calls of the completion callback; JUnit makes a new test instance per test, so each
     * starts at zero.
     */
    private final AtomicInteger completed = new AtomicInteger();

    private IDCheckDialog show() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        IDCheckDialog dialog = new IDCheckDialog(game, completed::incrementAndGet);
        dialog.show();
        return dialog;
    }

    private static void validate(IDCheckDialog dialog, String id, String name) {
        ((EditText) dialog.findViewById(R.id.editTextID)).setText(id);
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        dialog.findViewById(R.id.btn_validate).performClick();
    }

    private void awaitFailureAlert(IDCheckDialog dialog) {
        // Waits for both the alert and the validate button to be enabled again, so the form is
        // usable before the checks below.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog.findViewById(R.id.btn_validate).isEnabled());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialog.findViewById(R.id.editTextID).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, completed.get());
        // Clearing the alert keeps a later call of this helper from passing on this one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void registeredIdIsVerifiedStoredAndPassedOnAfterAnEmptyName() {
        IDCheckDialog dialog = show();
        // An empty name must fail even with an ID that is accepted later, and must not complete
        // the dialog.
        validate(dialog, "110101201206152340", "");
        awaitFailureAlert(dialog);

        // The same ID with a name must complete once and close the dialog. It must also store the
        // name and an age from 14 to 17, which AntiAddictionManager then reports and which ends
        // guest mode.
        validate(dialog, "110101201206152340", "李娜");
        idleUntil(() -> completed.get() == 1);
        assertFalse(dialog.isShowing());
        VerificationStorageManager stored = new VerificationStorageManager(app);
        assertTrue(stored.isVerified());
        assertEquals("李娜", stored.getName());
        assertTrue(stored.getAge() >= 14 && stored.getAge() < 18);
        assertEquals(stored.getAge(), AntiAddictionManager.INSTANCE.get().getUserAge());
        assertFalse(AntiAddictionManager.INSTANCE.get().isGuestMode());
    }

    @Test
    public void malformedOrUnregisteredIdFails() {
        IDCheckDialog dialog = show();
        validate(dialog, "110101201206152341", "李娜");
        // A bad check character fails at once, before any request.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // This call also clears that alert for the next step.
        awaitFailureAlert(dialog);

        // This ID passes IdentityCardNumber's checks, as the last test shows, but is expected to
        // be refused with this name, and nothing may be stored.
        validate(dialog, "110101199001011237", "李娜");
        awaitFailureAlert(dialog);
        assertFalse(new VerificationStorageManager(app).isVerified());
    }

    @Test
    public void stalledVerificationFailsAfterTheSocketTimeout() throws Exception {
        // A 30-second stall on the verify path must still end in the failure alert, as the test
        // name says, through the socket timeout. The finally block clears the stall so later tests
        // are not slowed.
        standIn("stall", "{\"path\": \"/v1/verify\", \"seconds\": 30}");
        try {
            IDCheckDialog dialog = show();
            validate(dialog, "110101201206152340", "李娜");
            awaitFailureAlert(dialog);
        } finally {
            standIn("stall", "{\"path\": \"/v1/verify\", \"seconds\": 0}");
        }
    }

    @Test
    public void guestButtonSetsGuestModeAndCompletes() {
        // Guest mode is switched off first, so the click is what turns it on; completion is
        // counted at once, with no waiting.
        AntiAddictionManager.INSTANCE.get().setGuestMode(false);
        IDCheckDialog dialog = show();
        dialog.findViewById(R.id.btn_guest).performClick();
        assertTrue(AntiAddictionManager.INSTANCE.get().isGuestMode());
        assertEquals(1, completed.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutNetworkTheNoticeShows() {
        assertEquals(View.GONE, show().findViewById(R.id.txt_no_internet).getVisibility());
        // A second dialog is built after the network is removed, since the first one's notice was
        // already checked as hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, show().findViewById(R.id.txt_no_internet).getVisibility());
    }

    @Test
    public void identityCardNumberChecksFormatDateAndCheckCharacter() {
        // Two valid numbers, the second ending in X. The bad list covers a wrong check character,
        // a bad date, 17 characters, a letter other than X at the end, and null; each must throw
        // IllegalArgumentException with a message.
        IdentityCardNumber.fromId("110101199001011237");
        IdentityCardNumber.fromId("11010119850320101X");
        for (String bad : new String[]{"110101199001011238", "110101199002301236", "11010119900101123", "11010119900101123A", null}) {
            try {
                IdentityCardNumber.fromId(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertNotEquals(null, expected.getMessage());
            }
        }
    }
}
