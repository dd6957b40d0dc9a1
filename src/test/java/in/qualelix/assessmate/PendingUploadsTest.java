/*
 * Fills SQLite with a submitted assessment and marks one of its three questions uploaded. It then
 * checks PendingUploadsActivity's row, its upload-now button, and the list after UploadServiceTest
 * runs the started service intent.
 */
package in.qualelix.assessmate;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Services.UploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PendingUploadsTest extends AppTest {

    // A submitted assessment listed with percent uploaded; upload now starts the forced upload; the list refreshes.
    @Test
    public void pendingUploadsListsUploadsNowAndRefreshes() throws Exception {
        signIn();
        UploadServiceTest.storeSubmitted(context, UploadServiceTest.bytes(10), UploadServiceTest.bytes(10));
        // One question uploaded out of three gives 1 × 100 / 3 = 33, the percent the row shows.
        SQLiteHandler.getInstance(context).setQuestionUploaded(1, 101);
        PendingUploadsActivity activity = Robolectric.buildActivity(PendingUploadsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle_pending_list);
        // setup has laid out the list, so the first row view exists.
        View row = list.getChildAt(0);
        assertEquals("Spoken English Basics", ((TextView) row.findViewById(R.id.tv_as_pending_name)).getText().toString());
        assertEquals("33% uploaded", ((TextView) row.findViewById(R.id.tv_as_pending_uploaded)).getText().toString());

        activity.findViewById(R.id.bt_pending_upload_now).performClick();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // The ForcedUpload extra must be true for a request made by the button.
        assertTrue(upload.getBooleanExtra("ForcedUpload", false));
        // Runs the service on that intent; once the uploads finish, the list must be empty and the
        // empty label visible.
        UploadServiceTest.runUploadService(upload);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_pending_empty).getVisibility());
    }
}
