/*
 * Covers the voucher list and redeem flow of the main screen against the server from
 * LibraryTestCase. openList starts MainActivity, adds a VoucherListFragment and waits until its
 * two vouchers are loaded. A row click then opens a VoucherFragment, and slide drags its SeekBar,
 * which sends the redeem request. succeedDialog finds the resulting thanks dialog, so the tests
 * can check the outcome for four cases: a normal redeem, a voucher already used on the server,
 * leaving the screen before the reply, and an expired session. The server's voucher maps are read
 * and changed directly to set up and check each case.
 */
package com.apps.bsideme.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.bsideme.celebrity.fragments.VoucherFragment;
import com.apps.bsideme.celebrity.fragments.VoucherListFragment;
import com.apps.bsideme.clientmodule.authentication.ErrorActivity;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VouchersTest extends LibraryTestCase {

    /**
     * Set by openList and used by the tests after it, so each test must call openList first.
     */
    private MainActivity main;

    /**
     * Polls until the fragment has a view and its list holds exactly two rows, the vouchers the
     * server serves, before handing back the ListView.
     */
    private ListView openList() throws Exception {
        main = startMain();
        VoucherListFragment list = new VoucherListFragment();
        list.setViewTag(main.getString(R.string.voucher_tag));
        main.addFragment(list, main.getString(R.string.voucher_tag));
        waitFor(() -> list.getView() != null && ((ListView) list.getView().findViewById(R.id.lv_vouchers_list)).getCount() == 2);
        return (ListView) list.getView().findViewById(R.id.lv_vouchers_list);
    }

    private static String offer(ListView lv, int row) {
        // Builds the row view afresh from the adapter instead of reading a laid-out child, so it
        // also works for rows not on screen.
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_text)).getText().toString();
    }

    /** The shown dialog that thanks for a redeemed voucher, if any. */
    private static Dialog succeedDialog() {
        // The success dialog is recognised by its OK button, because other dialogs shown earlier
        // in the test stay in the shown list.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.btn_voucher_ok) != null).findFirst().orElse(null);
    }

    /** Drags the slider's thumb from its left end to its right end, as a finger does. */
    private static void slide(SeekBar bar) {
        // All events share the down time t and are spaced 50 ms apart. The finger starts at x = 1
        // and ends at width - 1, so the thumb crosses the whole bar, and the move through the
        // middle makes it a drag rather than a jump.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
    }

    @Test
    public void listShowsTheServersVouchersAndSlidingRedeemsOne() throws Exception {
        // The device id that the server records when a voucher is redeemed, checked after the
        // slide.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ListView lv = openList();
        assertEquals("10% off your bill", offer(lv, 0));
        assertEquals("A signed poster", offer(lv, 1));
        // An unused voucher's row is enabled, so it can be clicked to open.
        assertTrue(lv.getAdapter().isEnabled(0));

        shadowOf(lv).performItemClick(0);
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VoucherFragment && f.getView() != null));
        View page = main.findViewById(R.id.ll_voucher);
        assertEquals("10% off your bill", ((TextView) page.findViewById(R.id.tv_offer_text)).getText().toString());
        assertEquals("Main street 1", ((TextView) page.findViewById(R.id.tv_where)).getText().toString());
        assertEquals("Valid on fight nights", ((TextView) page.findViewById(R.id.tv_valid_text)).getText().toString());

        SeekBar bar = page.findViewById(R.id.activate);
        slide(bar);
        waitFor(() -> succeedDialog() != null);
        // The server marks voucher 1 used and keeps the device id read from Settings.Secure.
        assertEquals(true, server.voucher("1").get("used"));
        assertEquals("device-42", server.voucher("1").get("device_id"));
        // A successful redeem leaves the bar at its end, progress 100.
        assertEquals(100, bar.getProgress());

        // OK leads back to the list, where the voucher shows as used and can't be opened again.
        Dialog dialog = succeedDialog();
        dialog.findViewById(R.id.btn_voucher_ok).performClick();
        assertFalse(dialog.isShowing());
        // The list comes back under the voucher tag; the wait also needs its view, because the
        // list is read from it next.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("voucher") instanceof VoucherListFragment
                && main.getSupportFragmentManager().findFragmentByTag("voucher").getView() != null);
        ListView again = main.getSupportFragmentManager().findFragmentByTag("voucher").getView().findViewById(R.id.lv_vouchers_list);
        waitFor(() -> again.getCount() == 2);
        // Voucher 1, now used, is disabled, while voucher 2 stays enabled.
        assertFalse(again.getAdapter().isEnabled(0));
        assertTrue(again.getAdapter().isEnabled(1));
        shadowOf(again).performItemClick(0);
        waitFor(() -> true);
        // Clicking the disabled row must not open a VoucherFragment.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof VoucherFragment));
    }

    @Test
    public void aVoucherUsedMeanwhileIsNotActivatedAgain() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ListView lv = openList();
        // Marked used on the server after the list has loaded, so the client still shows the
        // voucher as enabled and opens it.
        server.voucher("2").put("used", true);
        shadowOf(lv).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.activate) != null);
        SeekBar bar = main.findViewById(R.id.activate);
        slide(bar);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("This voucher has already been used.", error.getStringExtra("ERR_MSG"));
        // The refused redeem springs the bar back to 0, shows no thanks dialog and stores no
        // device id.
        assertEquals(0, bar.getProgress());
        assertNull(succeedDialog());
        assertNull(server.voucher("2").get("device_id"));
    }

    @Test
    public void aVoucherRedeemedWhileLeavingItsScreenIsConfirmed() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ListView lv = openList();
        shadowOf(lv).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.activate) != null);
        slide(main.findViewById(R.id.activate));
        // back to the list before the server answers
        main.getSupportFragmentManager().popBackStackImmediate();
        // The thanks dialog still appears although the voucher screen is gone, so handling the
        // reply does not need that fragment.
        waitFor(() -> succeedDialog() != null);
        assertEquals(true, server.voucher("2").get("used"));
    }

    @Test
    public void anExpiredSessionLeavesTheVoucherToRedeemLater() throws Exception {
        ListView lv = openList();
        shadowOf(lv).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.activate) != null);
        SeekBar bar = main.findViewById(R.id.activate);
        // Expiring the sessions after the screen opened means that the redeem request itself meets
        // a dead session.
        server.expireAllSessions();
        slide(bar);
        // The bar returns to 0 and the voucher stays unused on the server, so it can still be
        // redeemed.
        waitFor(() -> bar.getProgress() == 0);
        assertNull(succeedDialog());
        assertEquals(false, server.voucher("2").get("used"));
    }
}
