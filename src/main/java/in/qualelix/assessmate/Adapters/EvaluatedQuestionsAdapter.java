/*
 * Binds each question card with a label numbered from its position, the feedback text, a rating
 * and a play or show icon, and lets the feedback expand behind an animated arrow. Expansion state
 * lives on the EvaluatedQuestions items: the click handler toggles it and onBindViewHolder
 * consumes it. Audio runs as a chain: PrepareAudioAsync closes any earlier dialog and player,
 * downloads the file to a temporary .aac file and prepares mediaPlayer in the background. On
 * success, showAudioPlayer shows the dialog, starts playback and starts a one-second timer thread.
 * The player, dialog, timer thread and keepThreadAlive flag are adapter fields shared across these
 * steps, and the context must be an Activity because the timer casts it to one.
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
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.qualelix.assessmate.Activities.ExoPlayerActivity;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.Model.EvaluatedQuestions;
import in.qualelix.assessmate.Model.ResponseType;
import in.qualelix.assessmate.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Lists evaluated questions with the user's response. A response is opened according to its type:
 * VIDEO is played in ExoPlayerActivity, AUDIO is downloaded and played in a dialog, TEXT is shown
 * as text. Any other type does nothing.
 */
public class EvaluatedQuestionsAdapter extends RecyclerView.Adapter<EvaluatedQuestionsAdapter.EvaluatedQuestionsHolder> {
    Context mContext;
    ArrayList<EvaluatedQuestions> list;
    /**
     * Assigned in doInBackground off the main thread and read on the main thread afterwards. It is
     * null before the first download and after each release.
     */
    MediaPlayer mediaPlayer;
    Thread thread;
    /**
     * Loop condition for the timer thread. It is set true just before a thread starts, and set
     * false when a dialog is dismissed while a player exists.
     */
    boolean keepThreadAlive = false;
    /**
     * The current audio dialog. Each showAudioPlayer call replaces it. The close button, playback
     * completion and the next audio request dismiss it.
     */
    AlertDialog ad;

    // Closes the audio player dialog once playback has completed
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message with what 1 is sent by the player's completion listener. Dismissing the
            // dialog then runs its dismiss listener, which releases the player.
            if (msg.what == 1)
                ad.dismiss();
            return false;
        }
    });


    public EvaluatedQuestionsAdapter(Context mContext, ArrayList<EvaluatedQuestions> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public EvaluatedQuestionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.inflate_evaluated_quetions, parent, false);

        final EvaluatedQuestionsHolder holder = new EvaluatedQuestionsHolder(v);

        // The response is used as a URL for VIDEO and AUDIO, and shown as the text itself for
        // TEXT. The row is looked up by its current adapter position when the click happens.
        holder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluatedQuestions questions = list.get(holder.getAdapterPosition());
                switch (questions.getUserResponseType()) {
                    case ResponseType.VIDEO: {
                        Intent intent = new Intent(mContext, ExoPlayerActivity.class);
                        intent.putExtra("VideoURL", questions.getResponse());
                        mContext.startActivity(intent);
                        break;
                    }
                    case ResponseType.AUDIO: {
                        new PrepareAudioAsync().execute(questions.getResponse());
                        break;
                    }
                    case ResponseType.TEXT: {
                        showResponseDialog(questions.getResponse());
                        break;

                    }

                }
            }
        });

        // Flips the item's expanded flag and marks it to animate, then rebinds the rows. The
        // setMaxLines calls here change this holder at once, and onBindViewHolder then sets the
        // same maxLines and rotates the arrow.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EvaluatedQuestions question = list.get(holder.getAdapterPosition());
                if (question.isShowingFullFeedback()) {
                    holder.tv_feedback.setMaxLines(2);

                } else {
                    holder.tv_feedback.setMaxLines(Integer.MAX_VALUE);

                }
                question.setShowingFullFeedback(!question.isShowingFullFeedback());
                question.setShouldAnimate(true);
                list.set(holder.getAdapterPosition(), question);
                // Every row is rebound, but only the toggled item carries shouldAnimate, so only
                // its arrow rotates.
                notifyDataSetChanged();

            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EvaluatedQuestionsHolder holder, int position) {
        EvaluatedQuestions questions = list.get(position);
        // Numbering is 1-based: position 0 is labelled with the question string followed by 1.
        String label = mContext.getString(R.string.question) + " " + (position + 1);
        holder.tv_label.setText(label);
        holder.tv_ques.setText(questions.getQuestion());
        holder.tv_feedback.setText(questions.getEvaluationFeedback());
        Log.d("Robin", "Rating : " + questions.getRating());
        holder.ratingBar.setProgress(questions.getRating());

        if (questions.getUserResponseType() == ResponseType.TEXT)
            holder.iv_play.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.circular_show));
        else
            holder.iv_play.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.circular_play));

        // A reused holder takes the row's expanded state; an arrow about to rotate starts half a
        // turn back. Consuming the flag here rotates the arrow by 180 degrees only on the first
        // bind after a toggle, not on every later rebind or scroll.
        holder.tv_feedback.setMaxLines(questions.isShowingFullFeedback() ? Integer.MAX_VALUE : 2);
        // With (expanded, animate) as inputs: (false, false) gives 0 and (true, false) gives 180
        // with no animation. (true, true) starts at 0 and turns to 180. (false, true) starts at
        // 180 and turns to 360, which looks the same as 0.
        holder.iv_more_icon.setRotation(questions.isShowingFullFeedback() != questions.shouldAnimate() ? 180 : 0);
        if (questions.shouldAnimate()) {
            holder.iv_more_icon.animate().rotationBy(180).setDuration(200).setInterpolator(new LinearInterpolator()).start();
            questions.setShouldAnimate(false);
            list.set(position, questions);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Shows a text response in a plain dialog with a close button.
     */
    private void showResponseDialog(String mResponse) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.your_response));
        builder.setMessage(mResponse);
        builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts playback directly, so it must run only after PrepareAudioAsync has left a prepared
     * mediaPlayer. onPostExecute checks for null before calling it.
     */
    private void showAudioPlayer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_audio_player, null);
        final CustomTextView tv_timer = (CustomTextView) view.findViewById(R.id.dialog_audio_timer);
        CustomTextView bt_close = (CustomTextView) view.findViewById(R.id.dialog_audio_close);
        builder.setCancelable(true);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        builder.setView(view);
        ad = builder.create();
        // Any dismissal (the close button, a cancel, completion or the next audio request) stops
        // and releases the player. When a player existed, it also lets the timer loop end at its
        // next check.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    keepThreadAlive = false;
                }
            }
        });

        // An earlier timer thread is interrupted before it is replaced. The interrupt ends its
        // loop, so that thread ends even though keepThreadAlive is set true again below.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        // Updates the elapsed playback time once per second
        thread = new Thread() {
            @Override
            public void run() {
                super.run();

                // The thread counts elapsed time itself, one second per loop, instead of reading
                // it from the player. After 75 loops millis is 75000, which gives minutes 1 and
                // seconds 15, shown as 01:15. Minutes wrap back to 00 at 60.
                long millis = 0;
                while (keepThreadAlive) {
                    try {
                        // If the flag turns false during the sleep, this iteration still finishes
                        // and posts one more update before the loop exits.
                        Thread.sleep(1000);
                        millis += 1000;
                        int minutes = ((int) TimeUnit.MILLISECONDS.toMinutes(millis)) % 60;
                        int seconds = ((int) TimeUnit.MILLISECONDS.toSeconds(millis)) % 60;

                        NumberFormat format = new DecimalFormat("00");
                        final String timer = format.format(minutes) + ":" + format.format(seconds);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_timer.setText(timer);

                            }
                        });


                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // The dialog is shown first, then playback starts, then the flag is raised and the timer
        // started, so the first tick comes about one second after playback begins.
        ad.show();
        // A transparent window background leaves only the inflated layout drawn.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mediaPlayer.start();

        // The flag must be true before start; otherwise the new thread's while check fails at once
        // and the thread exits.
        keepThreadAlive = true;
        thread.setName("Robin");
        thread.start();

    }

    /**
     * Downloads and prepares audio on a background thread. onPreExecute and onPostExecute run on
     * the main thread and manage the progress dialog.
     */
    public class PrepareAudioAsync extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(mContext);
            pd.setMessage(mContext.getString(R.string.preparing_audio));
            pd.setCancelable(false);
            pd.show();

            // Dismissing the earlier dialog runs its dismiss listener, which already releases the
            // old player. The release below acts only if a player is still set.
            if (ad != null)
                ad.dismiss();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Any failure lands in the catch: a bad URL, an HTTP or I/O error, or a file the
            // player cannot prepare. The catch releases any half-built player and returns false.
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                StorageHandler storage = new StorageHandler();
                // The whole response body is copied to a temporary .aac file, and the player reads
                // that local file rather than streaming from the URL.
                File tmpFile = storage.getTemporaryFile(mContext, ".aac");
                FileOutputStream fos = new FileOutputStream(tmpFile);

                byte[] buffer = new byte[2048];
                int read;
                // Copies in 2048-byte chunks until read returns -1 at the end of the stream; a
                // read of 0 would also end the copy.
                while ((read = is.read(buffer)) > 0)
                    fos.write(buffer, 0, read);
                fos.close();

                // Created here off the main thread and handed to onPostExecute through the shared
                // field.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        handler.sendEmptyMessage(1);
                    }
                });
                // prepare blocks until the file is ready, which is why it runs in the background
                // here.
                mediaPlayer.prepare();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            pd.dismiss();

            // The player dialog opens only when preparation reported success and a player is still
            // set. Otherwise an error toast appears.
            if (!success || mediaPlayer == null)
                Toast.makeText(mContext, mContext.getString(R.string.audio_playing_error), Toast.LENGTH_SHORT).show();
            else
                showAudioPlayer();
        }
    }

    /**
     * Row views, looked up once when the holder is created.
     */
    public static class EvaluatedQuestionsHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        CustomTextView tv_label, tv_ques, tv_feedback;
        LinearLayout more;
        ImageView iv_play, iv_more_icon;
        AppCompatRatingBar ratingBar;

        public EvaluatedQuestionsHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.ev_ques_list_card);
            tv_label = (CustomTextView) itemView.findViewById(R.id.tv_ev_ques_label);
            iv_play = (ImageView) itemView.findViewById(R.id.iv_ev_ques_play);
            tv_ques = (CustomTextView) itemView.findViewById(R.id.tv_ev_ques);
            tv_feedback = (CustomTextView) itemView.findViewById(R.id.tv_ques_eval_feedback);
            more = (LinearLayout) itemView.findViewById(R.id.layout_ev_ques_more);
            iv_more_icon = (ImageView) itemView.findViewById(R.id.iv_ev_ques_more_icon);
            ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.ev_ques_rating);
        }
    }
}
