/*
 * Shows the evaluator's feedback for each question of one assessment. onCreate reads the
 * assessment id from the intent. initialize binds an empty list to the adapter and then calls
 * getEvaluatedAssessmentQuestions. That method fetches the questions for this user and assessment,
 * rebuilds the list, saves it through SQLiteHandler when it is not empty and notifies the adapter.
 * A failure shows a toast.
 */
package in.qualelix.assessmate.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.qualelix.assessmate.Adapters.EvaluatedQuestionsAdapter;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.VolleyHandler;
import in.qualelix.assessmate.Model.EvaluatedQuestions;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.Values;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluatedQuestionsActivity extends AppCompatActivity {
  ArrayList<EvaluatedQuestions> evaluatedQuesList;
  RecyclerView recyclerView;
  EvaluatedQuestionsAdapter adapter;
  /**
   * The id stays -1 when the launching intent has no "EvAssessmentId" extra.
   */
  int assessmentId = -1;
  SQLiteHandler dbHandler;
  ProgressDialog pd;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonMethods.setLanguage(this);
    setContentView(R.layout.activity_evaluated_questions);
    assessmentId = getIntent().getIntExtra("EvAssessmentId", -1);

    initialize();
  }

  /**
   * Method to initialize view and values
   */
  private void initialize() {
    Toolbar myToolBar = (Toolbar) findViewById(R.id.eval_quest_toolbar);
    setSupportActionBar(myToolBar);
    getSupportActionBar().setTitle(getString(R.string.evaluator_feedback));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    recyclerView = (RecyclerView) findViewById(R.id.eval_quest_recycle_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    evaluatedQuesList = new ArrayList<EvaluatedQuestions>();
    adapter = new EvaluatedQuestionsAdapter(this, evaluatedQuesList);
    recyclerView.setAdapter(adapter);

    dbHandler = SQLiteHandler.getInstance(this);

    pd = new ProgressDialog(this);
    pd.setCancelable(false);
    // The user cannot cancel the dialog; the listeners dismiss it, and onDestroy does too.
    pd.setMessage(getString(R.string.loading_assessment_questions_results));

    getEvaluatedAssessmentQuestions();
  }

  /**
   * Method to get assessment's evaluated questions from the server using API "GetAssessmentQuestion_Completed"
   */
  private void getEvaluatedAssessmentQuestions() {
    // For user id 7 and assessment 12 the query string becomes ?userid=7&assessmentid=12. Without
    // the extra, it carries assessmentid=-1.
    String url = "http://portal.example/api/AVAssessment/GetAssessmentQuestion_Completed"
        + "?userid="
        + Values.getUserId(this)
        + "&assessmentid="
        + assessmentId;

    pd.show();

    JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray response) {
            // The list is cleared first, so a reload replaces the earlier rows.
            evaluatedQuesList.clear();
            try {
              for (int i = 0; i < response.length(); i++) {
                JSONObject object = response.getJSONObject(i);
                EvaluatedQuestions question = new EvaluatedQuestions();

                // The assessment id comes from this activity, not from the response, so every
                // saved question is tied to the id the screen was opened with.
                question.setAssessmentId(assessmentId);
                question.setQuestionId(object.getInt("questionid"));
                question.setQuestion(object.getString("question"));
                question.setUserResponseType(object.getInt("response_type"));
                question.setResponse(object.getString("response"));
                question.setEvaluationFeedback(object.getString("feedback"));
                // rating is read with getInt and is required, so a null or missing value throws
                // and ends the loop.
                question.setRating(object.getInt("rating"));

                evaluatedQuesList.add(question);
              }

              // An empty array skips the database call; the adapter is still notified and shows no
              // rows.
              if (!evaluatedQuesList.isEmpty())
                dbHandler.saveEvaluatedQuestions(evaluatedQuesList);

              adapter.notifyDataSetChanged();
            } catch (Exception e) {
              // After a parse failure, the questions added before the bad item stay in the list
              // and are shown. None are saved, since the save comes after the loop.
              e.printStackTrace();
              adapter.notifyDataSetChanged();
              pd.dismiss();
              Toast.makeText(EvaluatedQuestionsActivity.this,
                  getString(R.string.unable_load_assessment_questions_result), Toast.LENGTH_SHORT)
                  .show();
            }
            // This also runs after the catch block.
            pd.dismiss();
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        pd.dismiss();
        Toast.makeText(EvaluatedQuestionsActivity.this,
            getString(R.string.unable_load_assessment_questions_result), Toast.LENGTH_SHORT).show();
      }
    });

    // The timeout is 20 seconds with no retries, so each call makes one attempt.
    request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
    // This tag is matched by cancelAll(this) in onDestroy.
    request.setTag(this);
    VolleyHandler.getInstance(this).addToRequestQueue(request);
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
}
