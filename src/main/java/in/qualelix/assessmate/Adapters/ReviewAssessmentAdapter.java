/*
 * Lists a completed assessment's questions for review, showing each question's number and text
 * with buttons to edit, play and expand. Edit reopens the question screen for a result at the
 * row's zero-based position. Play does one of three things by response type: it opens a video
 * activity, shows the text in a dialog, or prepares audio in the background and then opens a
 * player dialog with a timer. One media player, dialog, timer thread and keep-alive flag are
 * shared by all rows, so only one audio response plays at a time. Dismissing the dialog, by hand
 * or when playback completes, releases the player and stops the timer.
 */
package in.qualelix.assessmate.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.qualelix.assessmate.Activities.AssessmentQuestionsActivity;
import in.qualelix.assessmate.Activities.ExoPlayerActivity;
import in.qualelix.assessmate.Activities.ReviewAssessmentActivity;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.Model.ResponseType;
import in.qualelix.assessmate.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ReviewAssessmentAdapter extends RecyclerView.Adapter<ReviewAssessmentAdapter.ReviewHolder> {
    Context mContext;
    ArrayList<Questions> list;
    /**
     * The timer thread of the audio dialog; each new dialog replaces it.
     */
    Thread thread;
    /**
     * The audio dialog now shown; the close label, the handler and the preparing task all dismiss
     * it through this field.
     */
    AlertDialog ad;
    MediaPlayer mediaPlayer;
    /**
     * The timer loop runs while this is true; it is set after playback starts and cleared when the
     * dialog's dismissal releases the player.
     */
    boolean keepThreadAlive = false;
    /**
     * Message 1 comes from the player's completion listener and closes the audio dialog, which in
     * turn releases the player through its dismiss listener.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                ad.dismiss();
            }
            return false;
        }
    });

    public ReviewAssessmentAdapter(Context mContext, ArrayList<Questions> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.inflate_review_assessment, parent, false);
        final ReviewHolder holder = new ReviewHolder(view);
        // Listeners are attached once per holder and read getAdapterPosition at click time, so
        // they act on whatever row the holder is bound to then.
        holder.iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Questions question = list.get(holder.getAdapterPosition());
                Intent intent = new Intent(mContext, AssessmentQuestionsActivity.class);
                intent.putExtra("AssessmentId", question.getAssessmentId());
                intent.putExtra("QuestionNumber", holder.getAdapterPosition());
                intent.putExtra("edit_response", true);
                ((Activity) mContext).startActivityForResult(intent, ReviewAssessmentActivity.EDIT_QUESTION_RESPONSE);
            }

        });
        holder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Questions question = list.get(holder.getAdapterPosition());
                // Only video, audio and text responses have a case; any other type makes the click
                // do nothing.
                switch (question.getUserResponseType()) {
                    case ResponseType.VIDEO:
                        Intent intent = new Intent(mContext, ExoPlayerActivity.class);
                        intent.putExtra("VideoURL", question.getResponse());
                        mContext.startActivity(intent);
                        break;
                    case ResponseType.AUDIO:
                        // Each click starts a new task; its pre-execute step tears down any player
                        // and dialog left from a previous click.
                        new PrepareReviewAudioAsync().execute(question.getResponse());
                        break;
                    case ResponseType.TEXT:
                        showResponseDialog(question.getResponse());
                        break;
                }
            }
        });
        holder.more_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Questions question = list.get(holder.getAdapterPosition());
                // The line limit is switched at once, then the flipped flag and a pending
                // animation are stored so the rebind rotates the arrow.
                if (question.isShowingFullFeedback()) {
                    holder.tv_question.setMaxLines(4);
                } else {
                    holder.tv_question.setMaxLines(Integer.MAX_VALUE);
                }
                question.setShowingFullFeedback(!question.isShowingFullFeedback());
                question.setShouldAnimate(true);
                list.set(holder.getAdapterPosition(), question);
                // A full data-set change rebinds every visible row, not just the clicked one.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ReviewHolder holder, final int position) {
        Questions question = list.get(position);
        holder.tv_question.setText(question.getQuestion());
        // For position 2 in a list of 10 this gives the question label followed by "(3/10)".
        String text = mContext.getString(R.string.question) + " (" + (position + 1) + "/" + list.size() + ")";
        holder.tv_ques_number.setText(text);
        // Text responses show a "show" icon and all other types show a play icon; the bitmap is
        // decoded again on every bind.
        if (question.getUserResponseType() == ResponseType.TEXT) {
            holder.iv_play.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.circular_show));
        } else {
            holder.iv_play.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.circular_play));
        }
        // A reused holder takes the row's expanded state; an arrow about to rotate starts half a
        // turn back. The flag is cleared after starting the rotation so later rebinds of the row
        // do not spin the arrow again.
        holder.tv_question.setMaxLines(question.isShowingFullFeedback() ? Integer.MAX_VALUE : 4);
        // Expanding has full=true and animate=true, so the arrow starts at 0 and turns to 180.
        // Collapsing has full=false and animate=true, so it starts at 180 and turns to 360.
        // Without a pending animation, expanded rows sit at 180 and collapsed rows at 0.
        holder.iv_more_icon.setRotation(question.isShowingFullFeedback() != question.shouldAnimate() ? 180 : 0);
        if (question.shouldAnimate()) {
            holder.iv_more_icon.animate().rotationBy(180).setDuration(200).setInterpolator(new LinearInterpolator()).start();
            question.setShouldAnimate(false);
            list.set(position, question);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * A plain dialog showing a text response, with one button that closes it.
     */
    private void showResponseDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.your_response));
        builder.setMessage(message);
        builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Needs mediaPlayer already prepared and non-null, because it calls start, and needs mContext
     * to be an Activity for the timer's UI updates.
     */
    private void showAudioPlayer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the dialog provides the container when
        // setView is applied.
        final View view = inflater.inflate(R.layout.dialog_audio_player, null);
        final CustomTextView tv_timer = (CustomTextView) view.findViewById(R.id.dialog_audio_timer);
        CustomTextView tv_close = (CustomTextView) view.findViewById(R.id.dialog_audio_close);
        builder.setCancelable(true);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        builder.setView(view);
        ad = builder.create();
        // Any dismissal, whether from the close label, a back press or outside touch (the dialog
        // is cancelable), a completion message or a new audio request, stops and releases the
        // current player and ends the timer loop.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    keepThreadAlive = false;
                }
            }
        });
        // A timer left from an earlier dialog is interrupted, which ends its loop, so two threads
        // do not update labels at once.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        // Updates the elapsed-time label once per second while playing
        thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Elapsed time is counted from the one-second sleeps, not read from the player;
                // after 75 ticks it shows "01:15", and minutes wrap back to 00 at an hour.
                long millis = 0;
                while (keepThreadAlive) {
                    try {
                        Thread.sleep(1000);
                        millis = millis + 1000;
                        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
                        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
                        // The "00" pattern pads single digits, so 5 seconds prints as "05".
                        DecimalFormat f = new DecimalFormat("00");
                        final String time = f.format(minutes) + ":" + f.format(seconds);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_timer.setText(time);
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop even while the flag is still true.
                        break;
                    } catch (Exception e) {
                        // Other failures are only logged, and the loop keeps ticking.
                        e.printStackTrace();
                    }
                }
            }
        };
        ad.show();
        // The window background is cleared so that only the inflated layout is drawn behind the
        // content.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mediaPlayer.start();
        // The flag must be true before the thread starts, or the loop would test false and exit at
        // once.
        keepThreadAlive = true;
        thread.setName("Jordan");
        thread.start();
    }

    public static class ReviewHolder extends RecyclerView.ViewHolder {
        CustomTextView tv_question;
        CustomTextView tv_ques_number;
        ImageView iv_play;
        ImageView iv_more_icon;
        ImageView iv_edit;
        LinearLayout more_layout;

        public ReviewHolder(View view) {
            super(view);
            more_layout = (LinearLayout) view.findViewById(R.id.layout_rev_ques_more);
            tv_question = (CustomTextView) view.findViewById(R.id.tv_rev_ques);
            tv_ques_number = (CustomTextView) view.findViewById(R.id.tv_rev_ques_number);
            iv_play = (ImageView) view.findViewById(R.id.iv_rev_ques_play);
            iv_more_icon = (ImageView) view.findViewById(R.id.iv_rev_ques_more_icon);
            iv_edit = (ImageView) view.findViewById(R.id.iv_rev_ques_edit);
        }
    }

    /**
     * An inner class, so it can reach the adapter's shared player, dialog and handler.
     */
    public class PrepareReviewAudioAsync extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setMessage(mContext.getString(R.string.preparing_audio));
            // The progress dialog cannot be cancelled, which blocks other input until preparation
            // ends.
            pd.setCancelable(false);
            pd.show();
            // Closes the previous audio dialog and releases its player before a new player is
            // built.
            if (ad != null) {
                ad.dismiss();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                // Preparing a remote source blocks, so the player is built and prepared off the
                // main thread; failure releases the player and returns false.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The question's stored response is used as the audio source.
                mediaPlayer.setDataSource(params[0]);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion sends a message instead of dismissing directly, so the dialog
                        // is closed by the handler on its looper thread.
                        handler.sendEmptyMessage(1);
                    }
                });
                mediaPlayer.prepare();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            pd.dismiss();
            // The player opens only when preparation succeeded and a player still exists;
            // otherwise an error toast is shown.
            if (aBoolean && mediaPlayer != null) {
                showAudioPlayer();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.audio_playing_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
