/*
 * Shows the user's assessments that have been evaluated, with their ratings. initialize binds an
 * empty list to the adapter, then calls getAssessmentResultsFromServer. That method clears and
 * refills the list from the JSON array, saves it through SQLiteHandler and notifies the adapter.
 * An empty result reveals a layout whose buttons lead to the assessment list and to pending
 * uploads. A failure shows a toast and an error layout with a retry button. onClick routes these
 * three buttons, and onDestroy cancels the tagged request.
 */
package in.qualelix.assessmate.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.qualelix.assessmate.Adapters.EvaluatedAssessmentAdapter;
import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.VolleyHandler;
import in.qualelix.assessmate.Model.EvaluatedAssessment;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.Values;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluatedAssessmentActivity extends AppCompatActivity implements View.OnClickListener {
  ArrayList<EvaluatedAssessment> resultList;
  RecyclerView recyclerView;
  EvaluatedAssessmentAdapter adapter;
  SQLiteHandler dbHandler;
  ProgressDialog pd;
  CustomButton bt_retry, bt_assessment, bt_pending;
  LinearLayout error_layout, no_result_layout;
  /**
   * Holds the activity as a Context for the toasts built inside the anonymous Volley listeners,
   * where this refers to the listener.
   */
  Context mContext;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonMethods.setLanguage(this);
    setContentView(R.layout.activity_evaluated_assessment);

    mContext = this;
    initialize();
  }

  private void initialize() {
    Toolbar myToolBar = (Toolbar) findViewById(R.id.result_toolbar);
    setSupportActionBar(myToolBar);
    getSupportActionBar().setTitle(getString(R.string.result_feedback));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    no_result_layout = (LinearLayout) findViewById(R.id.no_result_layout);

    dbHandler = SQLiteHandler.getInstance(this);

    resultList = new ArrayList<EvaluatedAssessment>();

    recyclerView = (RecyclerView) findViewById(R.id.result_recycle_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The adapter is created before the request starts and is bound to resultList, which each
    // response clears and refills in place.
    adapter = new EvaluatedAssessmentAdapter(this, resultList);
    recyclerView.setAdapter(adapter);

    pd = new ProgressDialog(this);
    pd.setCancelable(false);
    // The user cannot cancel the dialog; both listeners dismiss it, and onDestroy does too.
    pd.setMessage(getString(R.string.loading_assessment_results));

    error_layout = (LinearLayout) findViewById(R.id.result_error_layout);
    bt_retry = (CustomButton) findViewById(R.id.result_bt_retry);

    bt_retry.setOnClickListener(this);

    getAssessmentResultsFromServer();
  }

  /**
   * Get evaluated assessment feedback from the server using API "GetAssessment_Completed"
   */
  private void getAssessmentResultsFromServer() {
    String url = "http://portal.example/api/AVAssessment/GetAssessment_Completed?userid="
        + Values.getUserId(this);

    pd.show();

    JsonArrayRequest resultRequest = new JsonArrayRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray response) {
            error_layout.setVisibility(View.GONE);
            // The list is cleared first, so a retry replaces the earlier rows instead of adding to
            // them.
            resultList.clear();

            try {
              for (int i = 0; i < response.length(); i++) {
                EvaluatedAssessment result = new EvaluatedAssessment();

                JSONObject object = response.getJSONObject(i);

                result.setAssessmentId(object.getInt("assessmentid"));
                result.setAssessmentName(object.getString("assessment"));
                result.setCompletedOn(object.getString("completedon"));
                result.setEvaluatedOn(object.getString("evaluatedon"));
                result.setEvaluatedBy(object.getString("evaluatedby"));

                // overallRating is optional. When it is null or missing, the setter is skipped and
                // the object keeps whatever rating it starts with.
                if (!object.isNull("overallRating"))
                  result.setRating(object.getInt("overallRating"));

                resultList.add(result);
              }

              // Save results to internal database
              dbHandler.saveEvaluatedAssessments(resultList);

              // An empty array is still saved, and then the no-result layout is shown. Its two
              // buttons are looked up and wired only in this case, each time a response comes back
              // empty.
              if (resultList.isEmpty()) {
                no_result_layout.setVisibility(View.VISIBLE);

                bt_assessment = (CustomButton) findViewById(R.id.bt_no_result_assessment);
                bt_pending = (CustomButton) findViewById(R.id.bt_no_result_pending);

                bt_assessment.setOnClickListener(EvaluatedAssessmentActivity.this);
                bt_pending.setOnClickListener(EvaluatedAssessmentActivity.this);
              } else {
                no_result_layout.setVisibility(View.GONE);
              }

              adapter.notifyDataSetChanged();
            } catch (Exception e) {
              // A missing key or wrong type throws part way through the loop. Rows added before
              // the failing item stay in resultList and the notify call shows them beside the
              // error layout. Nothing from this response has been saved, since the save comes
              // after the loop.
              e.printStackTrace();
              adapter.notifyDataSetChanged();
              Toast.makeText(mContext, getString(R.string.unable_load_assessment_result),
                  Toast.LENGTH_SHORT).show();
              error_layout.setVisibility(View.VISIBLE);
            }
            pd.dismiss();
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        pd.dismiss();
        error_layout.setVisibility(View.VISIBLE);
        Toast.makeText(mContext, getString(R.string.unable_load_assessment_result),
            Toast.LENGTH_SHORT).show();
      }
    });

    // The timeout is 20 seconds with no retries, so each call makes one attempt.
    resultRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
    // This activity tag is what cancelAll(this) in onDestroy matches.
    resultRequest.setTag(this);
    VolleyHandler.getInstance(this).addToRequestQueue(resultRequest);
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  // The request is answered for this screen only: a new one is made when the screen is created
  // again, so this one is cancelled and its dialog closed when the screen goes.
  @Override
  protected void onDestroy() {
    VolleyHandler.getInstance(this).getRequestQueue().cancelAll(this);
    pd.dismiss();
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    // Three buttons share this listener. Retry reloads, and the two no-result buttons open the
    // assessment list or the pending uploads screen.
    switch (v.getId()) {
      case R.id.result_bt_retry:
        getAssessmentResultsFromServer();
        break;

      case R.id.bt_no_result_assessment:
        startActivity(new Intent(EvaluatedAssessmentActivity.this, AssessmentsListActivity.class));
        break;

      case R.id.bt_no_result_pending:
        startActivity(new Intent(EvaluatedAssessmentActivity.this, PendingUploadsActivity.class));
        break;
    }
  }
}
