/*
 * Shows each assessment as a card with its name, question count, completion date and upload
 * progress. The progress comes from a count of uploaded questions kept in local SQLite, read
 * through one handler that is fetched when the adapter is built. The adapter also holds a YES/NO
 * warning dialog whose text depends on whether the assessment's end date has passed.
 */
package in.qualelix.assessmate.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Rows map one-to-one to list entries, so changes to the list need a notify call on this adapter
 * before they show.
 */
public class PendingAssessmentAdapter extends RecyclerView.Adapter<PendingAssessmentAdapter.PendingHolder> {
    Context mContext;
    ArrayList<Assessment> list;
    SQLiteHandler dbHandler;

    public PendingAssessmentAdapter(Context mContext, ArrayList<Assessment> list) {
        this.mContext = mContext;
        this.list = list;
        this.dbHandler = SQLiteHandler.getInstance(this.mContext);
    }

    @Override
    public PendingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater does not attach the row to the parent because RecyclerView attaches rows
        // itself.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.inflate_pending_assessment, parent, false);
        final PendingHolder holder = new PendingHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(PendingHolder holder, int position) {
        // Position always lies within the list because getItemCount reports the list's size.
        Assessment assessment = list.get(position);
        holder.tv_name.setText(assessment.getAssessmentName());
        // Appending an empty string turns the count into text, so setText does not treat the int
        // as a resource id.
        holder.tv_total.setText(assessment.getTotalQuestion() + "");
        holder.tv_completed_on.setText(CommonMethods.getDateInFormat(assessment.getCompletedOn()));
        try {
            // A failed count lookup leaves this row's progress views untouched, so a
            // recycled holder can still show another assessment's percentage.
            int uploaded = dbHandler.getUploadedQuestionsCount(assessment.getAssessmentId());
            // The product is computed in int arithmetic, so the division truncates before widening
            // to double; e.g. 7 uploaded of 9 gives 700/9 = 77, not 77.78. A total of zero shows 0.
            double uploadedPercent = assessment.getTotalQuestion() == 0 ? 0 : (uploaded * 100) / assessment.getTotalQuestion();
            holder.pb_upload.setProgress((int) uploadedPercent);
            // The label is the truncated percentage followed by a string resource, so 77 gives
            // "77" plus that suffix.
            holder.tv_upload.setText((int) uploadedPercent + mContext.getString(R.string.percent_uploaded));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPausedDialog(Assessment assessment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Warning!");
        // The message depends on isExpired: an expired assessment asks about cancelling, and any
        // other asks about pausing.
        builder.setMessage(isExpired(assessment.getEndDate()) ? "This assessment is already expired. If you cancel the uploading then you will not able to give the assessment again. Do you want to cancel uploading?" : "Do you want to pause the uploading? Once paused, uploading will only resumes when you click on \"Resume\"");
        // Both buttons only close the dialog and change no upload state.
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns true only when the date parses and is before the current time; null or unparsable
     * text is caught and gives false.
     */
    private boolean isExpired(String formattedDate) {
        try {
            // The pattern expects day-month-year joined by hyphens, read in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date eDate = sdf.parse(formattedDate);
            // The parsed date is midnight at the start of that day, so an assessment counts as
            // expired from the first moment of its end day.
            if (eDate.before(Calendar.getInstance().getTime()))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the card's views so that binding skips repeated findViewById lookups.
     */
    public static class PendingHolder extends RecyclerView.ViewHolder {
        CustomTextView tv_name;
        CustomTextView tv_total;
        CustomTextView tv_completed_on;
        CardView cardView;
        ProgressBar pb_upload;
        CustomTextView tv_upload;

        public PendingHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.pending_card);
            tv_name = (CustomTextView) itemView.findViewById(R.id.tv_as_pending_name);
            tv_completed_on = (CustomTextView) itemView.findViewById(R.id.tv_as_pending_completed_on);
            tv_total = (CustomTextView) itemView.findViewById(R.id.tv_as_pending_total);
            tv_upload = (CustomTextView) itemView.findViewById(R.id.tv_as_pending_uploaded);
            pb_upload = (ProgressBar) itemView.findViewById(R.id.pb_as_pending_progress);
        }
    }
}
