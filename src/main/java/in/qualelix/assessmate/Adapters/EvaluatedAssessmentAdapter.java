/*
 * Lists completed assessments, each with its completion date and, once evaluated, the evaluation
 * date and rating. An assessment counts as evaluated when getEvaluatedBy is neither null nor the
 * literal string "null". Only then is the review button enabled and the rating shown. Tapping the
 * enabled button starts EvaluatedQuestionsActivity with the row's assessment id under the extra
 * key EvAssessmentId.
 */
package in.qualelix.assessmate.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import in.qualelix.assessmate.Activities.EvaluatedQuestionsActivity;
import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Model.EvaluatedAssessment;
import in.qualelix.assessmate.R;

import java.util.ArrayList;

public class EvaluatedAssessmentAdapter extends RecyclerView.Adapter<EvaluatedAssessmentAdapter.EvaluatedAssessmentHolder> {

    Context mContext;
    ArrayList<EvaluatedAssessment> list;

    public EvaluatedAssessmentAdapter(Context mContext, ArrayList<EvaluatedAssessment> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public EvaluatedAssessmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.inflate_evaluated_assessment, parent, false);
        final EvaluatedAssessmentHolder holder = new EvaluatedAssessmentHolder(v);

        // There is one listener per holder, and it looks up the row by the holder's current
        // adapter position at click time, so a recycled holder opens the assessment it now shows.
        // A disabled button receives no clicks, so only evaluated rows reach this code.
        holder.bt_show_review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluatedAssessment assessment = list.get(holder.getAdapterPosition());
                Intent intent = new Intent(mContext, EvaluatedQuestionsActivity.class);
                intent.putExtra("EvAssessmentId", assessment.getAssessmentId());
                mContext.startActivity(intent);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(EvaluatedAssessmentHolder holder, int position) {
        EvaluatedAssessment as = list.get(position);
        holder.tv_as_name.setText(as.getAssessmentName());
        holder.tv_completed_on.setText(as.getCompletedOn());
        // A value equal to the string "null" is treated the same as a missing evaluator.
        if (as.getEvaluatedBy() != null && !as.getEvaluatedBy().equals("null")) {

            holder.tv_evaluated_on.setText(as.getEvaluatedOn());
            holder.bt_show_review.setText(mContext.getString(R.string.review));
            holder.bt_show_review.setEnabled(true);

            // Both branches set the date text, button text, enabled state and visibility, so a
            // recycled holder keeps nothing from the row it showed before. The rating is set only
            // here because the else branch hides the bar.
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.tv_rate_label.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(as.getRating());
        } else {
            holder.tv_evaluated_on.setText("N/A");
            holder.bt_show_review.setText(mContext.getString(R.string.not_yet_evaluated));
            holder.bt_show_review.setEnabled(false);

            holder.ratingBar.setVisibility(View.GONE);
            holder.tv_rate_label.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the row's views, found once when the holder is created.
     */
    public static class EvaluatedAssessmentHolder extends RecyclerView.ViewHolder {

        RatingBar ratingBar;
        CustomTextView tv_as_name, tv_completed_on, tv_evaluated_on, tv_rate_label;
        CustomButton bt_show_review;

        public EvaluatedAssessmentHolder(View itemView) {
            super(itemView);
            tv_as_name = (CustomTextView) itemView.findViewById(R.id.tv_ev_as_name);
            tv_completed_on = (CustomTextView) itemView.findViewById(R.id.tv_ev_as_completed_date);
            tv_evaluated_on = (CustomTextView) itemView.findViewById(R.id.tv_as_eval_on);
            bt_show_review = (CustomButton) itemView.findViewById(R.id.bt_ev_as_show_review);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rb_as_eval_rating);
            tv_rate_label = (CustomTextView) itemView.findViewById(R.id.tv_as_eval_rating_label);

        }
    }
}
