/*
 * Lists the user's assessments, fetched from a server. initialize sets up the toolbar, the retry
 * button, the progress dialog and an empty list bound to a RecyclerView adapter, then starts
 * getAssessmentList. Each item in the response is parsed into an Assessment and stored through
 * SQLiteHandler. The shown list is then refilled from the database for the ids in that response. A
 * failure shows a toast and an error layout whose retry button calls getAssessmentList again, and
 * onDestroy cancels the request by its tag.
 */
package in.qualelix.assessmate.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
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

import in.qualelix.assessmate.Adapters.AssessmentListAdapter;
import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.VolleyHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.Values;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentsListActivity extends AppCompatActivity implements View.OnClickListener {
  ArrayList<Assessment> list;
  AssessmentListAdapter adapter;
  SQLiteHandler sqLiteHandler;
  RecyclerView recyclerView;
  ProgressDialog pd;
  CustomTextView tv_no_assessment;
  CustomButton bt_retry;
  LinearLayout error_layout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonMethods.setLanguage(this);
    setContentView(R.layout.activity_assessment_list);
    initialize();
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Method to initialize the views and values
   */
  private void initialize() {
    Toolbar myToolBar = (Toolbar) findViewById(R.id.assessment_test_toolbar);
    setSupportActionBar(myToolBar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.assessment_list));

    sqLiteHandler = SQLiteHandler.getInstance(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycle_assessment_list);
    error_layout = (LinearLayout) findViewById(R.id.as_list_error_layout);
    bt_retry = (CustomButton) findViewById(R.id.as_list_bt_retry);

    bt_retry.setOnClickListener(this);

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    pd = new ProgressDialog(this);
    // The user cannot dismiss the dialog; both request listeners close it, and onDestroy closes it
    // too.
    pd.setCancelable(false);
    pd.setMessage(getString(R.string.loading_assessments));

    tv_no_assessment = (CustomTextView) findViewById(R.id.tv_as_list_no_assessment);

    list = new ArrayList<Assessment>();
    // The request only starts here. Its listener calls notifyDataSetChanged on adapter, so it
    // relies on the adapter assigned on the next lines being in place when a response arrives.
    getAssessmentList();

    // The response handler refills this same list object in place, with clear then addAll, and
    // then notifies the adapter built from it.
    adapter = new AssessmentListAdapter(this, list);
    recyclerView.setAdapter(adapter);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  /**
   * To get assessment list from server using assessment API
   */
  private void getAssessmentList() {
    // The stored user id is appended as the userid query parameter of a GET request with no body.
    String assessmentListAPI =
        "http://portal.example/api/AVAssessment/GetAssessment?userid=" + Values.getUserId(this);

    pd.show();

    JsonArrayRequest assessmentListRequest =
        new JsonArrayRequest(Request.Method.GET, assessmentListAPI, null,
            new Response.Listener<JSONArray>() {
              @Override
              public void onResponse(JSONArray assessmentArray) {
                error_layout.setVisibility(View.GONE);

                // The ids are collected in the order they arrive and afterwards choose which
                // stored assessments are shown.
                ArrayList<Integer> listOfAssessmentId = new ArrayList<>();
                try {
                  for (int i = 0; i < assessmentArray.length(); i++) {
                    JSONObject assessmentObject = assessmentArray.getJSONObject(i);
                    Assessment assessment = new Assessment();
                    assessment.setAssessmentId(assessmentObject.getInt("assessmentid"));
                    assessment.setAssessmentName(assessmentObject.getString("assessment"));
                    assessment.setStartDate(assessmentObject.getString("startdate"));
                    assessment.setEndDate(assessmentObject.getString("enddate"));
                    assessment.setTotalQuestion(assessmentObject.getInt("total_questions"));
                    assessment.setLanguageCode(assessmentObject.getString("shortcode"));
                    // A missing or JSON-null "isexpired" counts as not expired. Otherwise only
                    // "Y", in either case, means expired, so "N" or "yes" give false.
                    boolean isExpired = assessmentObject.isNull("isexpired") ?
                                        false :
                                        assessmentObject.getString("isexpired")
                                            .equalsIgnoreCase("Y");
                    assessment.setExpiry(isExpired);
                    assessment.setDescription(assessmentObject.getString("description"));
                    assessment.setDemoURL(assessmentObject.getString("demo_url"));

                    listOfAssessmentId.add(assessment.getAssessmentId());
                    // Each item is written to the database as soon as it is parsed. If a later
                    // item throws, the earlier ones stay stored even though the list on screen is
                    // not refilled.
                    sqLiteHandler.insertUpdateAssessment(assessment);
                  }

                  if (list != null) {
                    list.clear();
                    // Only assessments whose ids came in this response are shown, and they are
                    // taken from the database rather than from the parsed objects.
                    list.addAll(sqLiteHandler.getRequiredAssessments(listOfAssessmentId));
                  } else
                    list = sqLiteHandler.getRequiredAssessments(listOfAssessmentId);

                  // An empty server array leaves this list empty and shows the no-assessment
                  // message.
                  if (list.isEmpty()) {
                    tv_no_assessment.setVisibility(View.VISIBLE);
                  } else {
                    tv_no_assessment.setVisibility(View.GONE);
                  }

                  adapter.notifyDataSetChanged();
                } catch (Exception e) {
                  e.printStackTrace();
                  // A missing key or wrong type in any item makes getInt or getString throw, and
                  // that lands here and shows the error layout with its retry button.
                  Toast.makeText(AssessmentsListActivity.this,
                      getString(R.string.unable_load_assessment), Toast.LENGTH_SHORT).show();
                  error_layout.setVisibility(View.VISIBLE);
                }

                // This runs after both the success path and the catch path.
                pd.dismiss();
              }
            }, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            pd.dismiss();
            Toast.makeText(AssessmentsListActivity.this,
                getString(R.string.unable_load_assessment), Toast.LENGTH_SHORT).show();
            error_layout.setVisibility(View.VISIBLE);
          }
        });

    // The timeout is 20000 ms with zero retries, so there is exactly one attempt, and the 1.0
    // backoff multiplier has no effect.
    assessmentListRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
    // Tagging the request with the activity lets cancelAll(this) in onDestroy find it.
    assessmentListRequest.setTag(this);

    VolleyHandler.getInstance(this).addToRequestQueue(assessmentListRequest);
  }

  @Override
  public void onClick(View v) {
    // Only the retry button is given this listener, so any click here reloads the list.
    getAssessmentList();
  }

  // The request is answered for this screen only: a new one is made when the screen is created
  // again, so this one is cancelled and its dialog closed when the screen goes.
  @Override
  protected void onDestroy() {
    VolleyHandler.getInstance(this).getRequestQueue().cancelAll(this);
    pd.dismiss();
    super.onDestroy();
  }
}
