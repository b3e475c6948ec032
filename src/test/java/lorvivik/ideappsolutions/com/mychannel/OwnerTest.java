package lorvivik.ideappsolutions.com.mychannel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.ui.channels.channel.MisCanalesChannelFragment;
import standin.FirebaseStandIn;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the channel owner's jobs (u_ana, an active premium tipster). */
abstract class OwnerTest extends AppTest {

    /** Channels tab, "Mis canales", then the row of the channel with that name. */
    protected void openMyChannel(String name) {
        // Launches only when no activity exists yet, so a test that already signed in keeps its
        // session and user.
        if (activity == null) launchAs("ana@example.com");
        activity.findViewById(R.id.dest_channels).performClick();
        waitUntil(() -> {
            RecyclerView r = activity.findViewById(R.id.channels_recycler);
            // The loop below reads exactly positions 0 and 1, so the wait requires both rows to be
            // in the adapter.
            return r != null && r.getAdapter() != null && r.getAdapter().getItemCount() == 2;
        });
        RecyclerView list = activity.findViewById(R.id.channels_recycler);
        for (int i = 0; i < 2; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // both rows must fit on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The name is matched against every text in the row, and each matching row is clicked.
            if (texts(row).contains(name)) row.performClick();
        }
        // The channel counts as open only once its messages have loaded, so later steps can find
        // message rows.
        waitUntil(() -> current() instanceof MisCanalesChannelFragment && messages().getAdapter().getItemCount() > 0);
    }

    protected RecyclerView messages() {
        return current().getView().findViewById(R.id.messages_recycler_view);
    }

    protected String screen() {
        return screen(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Map<String, Object>> node(String path) {
        // The cast is unchecked: path must hold child maps keyed by id, otherwise a
        // ClassCastException comes only when an entry is used.
        return (Map<String, Map<String, Object>>) FirebaseStandIn.read(path);
    }

    /** A field of the first message under path whose key has that value (null if none). */
    protected static Object field(String path, String key, Object value, String field) {
        // value must not be null, since equals is called on it. "First" follows the map's
        // iteration order.
        return node(path).values().stream().filter(m -> value.equals(m.get(key))).findFirst().map(m -> m.get(field)).orElse(null);
    }

    /** A day offset from now at 12:00 in the app's time zone. */
    protected static Calendar day(int offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(App.getTimezoneId()));
        // Calendar.add carries into month and year; for example, offset 2 from the 30th of a
        // 30-day month gives the 2nd of the next month.
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Noon keeps day(-1) and day(1) a full day away from midnight. Seconds and milliseconds
        // keep the current values.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    /** Clicks the view that opens DateTimeSelector and answers its date and time pickers. */
    protected static void pickDateTime(View opener, Calendar when) {
        opener.performClick();
        idle();
        // The date dialog must be the latest one after the click. The time dialog appears only
        // after the date is confirmed.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the value passes
        // unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the image picker the app just started with a small PNG file. */
    protected void answerImagePicker() throws IOException {
        File png = new File(context().getCacheDir(), "ticket.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // This is a 40x30 image. PNG is lossless, so the quality value of 100 is ignored.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This consumes the next unanswered start-for-result, so the picker must be the first
        // pending one.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request intent is passed back so the result reaches the request code the app used.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    /** The positive button of an app dialog (androidx AlertDialog). */
    protected static void ok(Dialog d) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Message of the latest MsgBox, which is then closed. */
    protected static String msgBox() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must show its text in the platform message view.
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // The box is closed so the next getLatestDialog lookup and the next clicks work on the
        // screen beneath it.
        d.dismiss();
        idle();
        return text;
    }
}
