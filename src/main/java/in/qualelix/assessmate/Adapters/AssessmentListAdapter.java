/*
 * Shows assessments as cards and, when an active card is tapped, fetches that assessment's
 * questions into the local database before opening the intro screen. onBindViewHolder fills each
 * card and derives a completion percentage from the count of locally completed questions that
 * SQLiteHandler returns. A tap on an expired card only shows a toast. On an active card the tap
 * first checks free storage through StorageHandler; getAssessmentQuestions then shows the shared
 * progress dialog, queues a GET through VolleyHandler, stores each returned question and starts
 * AssessmentIntroActivity with the assessment's id, description and demo URL. The single
 * ProgressDialog built in the constructor is reused by every fetch and is dismissed in both the
 * success and error callbacks.
 */
package in.qualelix.assessmate.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.qualelix.assessmate.Activities.AssessmentIntroActivity;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.Handlers.VolleyHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentListAdapter extends RecyclerView.Adapter<AssessmentListAdapter.AssessmentHolder> {

    /**
     * Backing list, read by position both when binding and at click time. The field holds the
     * caller's reference, so the caller's later changes reach the screen only after a notify call.
     */
    ArrayList<Assessment> list;
    Context mContext;
    SQLiteHandler sqLiteHandler;
    StorageHandler storage;
    /**
     * Created once with the adapter and reused for every question fetch. It is not cancelable, so
     * the user waits until the request succeeds or fails.
     */
    ProgressDialog pd;

    /**
     * The context is kept for inflating rows, reading strings, building dialogs and starting
     * activities. SQLiteHandler comes from its shared instance, while each adapter creates its own
     * StorageHandler.
     */
    public AssessmentListAdapter(Context context, ArrayList<Assessment> list) {
        this.mContext = context;
        this.list = list;
        sqLiteHandler = SQLiteHandler.getInstance(mContext);
        storage = new StorageHandler();
        pd = new ProgressDialog(mContext);
        pd.setCancelable(false);
        pd.setMessage("Loading Questions...");

    }

    @Override
    public AssessmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.inflate_assessment_list, parent, false);
        final AssessmentHolder holder = new AssessmentHolder(v);

        // The listener is attached once per holder and reads the holder's current adapter position
        // at click time, so a recycled holder acts on the assessment it currently shows.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Assessment assessment = list.get(holder.getAdapterPosition());
                // Expiry is checked first, then free storage, and only then is the network fetch
                // made. No request is sent for an expired assessment or when storage is short.
                if (!assessment.isExpired()) {
                    if (storage.isEnoughMemoryAvailable())
                        getAssessmentQuestions(assessment);
                    else showMemoryNotAvailableDialog();
                } else
                    Toast.makeText(mContext, mContext.getString(R.string.assessment_expired), Toast.LENGTH_SHORT).show();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AssessmentHolder holder, int position) {
        Assessment a = list.get(position);
        holder.tv_name.setText(a.getAssessmentName());
        holder.tv_start.setText(a.getStartDate());
        holder.tv_end.setText(a.getEndDate());
        // The label is the total_questions string, then a " : " separator, then the count.
        String total = mContext.getString(R.string.total_questions) + " : " + a.getTotalQuestion();
        holder.tv_total.setText(total);

        // An expired row changes the button text and clears the progress; because holders are
        // recycled, a row rebound from expired to active relies on the else branch to re-enable the
        // button and set the progress.
        if (a.isExpired()) {
            holder.bt_attempt.setText(mContext.getString(R.string.expired));
            holder.pb.setProgress(0);
            holder.tv_pCompleted.setText(mContext.getString(R.string.assessment_expired));

        } else {
            holder.bt_attempt.setEnabled(true);
            holder.bt_attempt.setText(mContext.getString(R.string.attempt_now));
            try {
                // Integer percentage, truncated: 3 of 7 completed gives 300 / 7 = 42. A total of
                // zero shows 0.
                double completed = a.getTotalQuestion() == 0 ? 0 : ((sqLiteHandler.getCompletedQuestionsCount(a.getAssessmentId()) * 100) / a.getTotalQuestion());
                holder.pb.setProgress((int) completed);
                holder.tv_pCompleted.setText(((int) completed) + mContext.getString(R.string.percent_completed));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void showMemoryNotAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.memory_not_available));
        builder.setMessage(mContext.getString(R.string.memory_not_available_message));
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the question list for one assessment, writes each question locally, then opens the
     * intro screen. The dialog shown here is dismissed in both the success and error callbacks.
     */
    private void getAssessmentQuestions(final Assessment assessment) {
        pd.show();
        String url = "http://portal.example/api/AVAssessment/GetAssessment_Questions?assessmentid=" + assessment.getAssessmentId();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Each array element must carry questionid, question, response_type and
                    // duration. A missing or mistyped key throws, which skips the remaining
                    // questions and the navigation and shows the error toast instead. Questions
                    // written before the failure stay in the database.
                    for (int i = 0; i < response.length(); i++) {
                        Questions questions = new Questions();
                        JSONObject json = response.getJSONObject(i);
                        questions.setAssessmentId(assessment.getAssessmentId());
                        questions.setQuestionId(json.getInt("questionid"));
                        questions.setQuestion(json.getString("question"));
                        questions.setQuestionResponseType(json.getInt("response_type"));
                        questions.setDuration(json.getInt("duration"));

                        sqLiteHandler.insertUpdateQuestion(questions);

                    }

                    // Navigation happens only after the loop has stored every question in the
                    // response. An empty array stores nothing and still opens the intro screen.
                    Intent intent = new Intent(mContext, AssessmentIntroActivity.class);
                    intent.putExtra("AssessmentId", assessment.getAssessmentId());
                    intent.putExtra("Description", assessment.getDescription());
                    intent.putExtra("FileURL", assessment.getDemoURL());

                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.unable_load_questions), Toast.LENGTH_SHORT).show();
                }
                // Reached after both the normal path and the caught exception, so the dialog never
                // stays up after a response.
                pd.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pd.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.unable_load_questions), Toast.LENGTH_SHORT).show();
            }
        });

        // A 20-second timeout with zero retries means a slow or failed request reaches the error
        // listener once and is not re-sent.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        VolleyHandler.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Row views are looked up once, when the holder is created, so binding does no view searches.
     */
    public static class AssessmentHolder extends RecyclerView.ViewHolder {

        CustomTextView tv_name;
        CustomTextView tv_start;
        CustomTextView tv_end;
        CustomTextView tv_total;
        CustomTextView tv_pCompleted;
        CardView cardView;
        CustomTextView bt_attempt;
        ImageView iv_expired;
        ProgressBar pb;

        public AssessmentHolder(View itemView) {
            super(itemView);
            tv_name = (CustomTextView) itemView.findViewById(R.id.tv_as_list_name);
            tv_start = (CustomTextView) itemView.findViewById(R.id.tv_as_list_start_date);
            tv_end = (CustomTextView) itemView.findViewById(R.id.tv_as_list_end_date);
            tv_total = (CustomTextView) itemView.findViewById(R.id.tv_as_list_total);
            cardView = (CardView) itemView.findViewById(R.id.as_list_card);
            pb = (ProgressBar) itemView.findViewById(R.id.tv_as_list_progress);
            tv_pCompleted = (CustomTextView) itemView.findViewById(R.id.tv_as_list_pcompleted);
            bt_attempt = (CustomTextView)itemView.findViewById(R.id.bt_as_list_attempt_now);
            // Removing the transformation method shows the button text exactly as set, with no
            // case change.
            bt_attempt.setTransformationMethod(null);

        }
    }
}
