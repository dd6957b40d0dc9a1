/*
 * Uploads the answers of finished assessments to the server in the background. onStartCommand
 * starts an UploadFileAsync only when the database has assessments waiting and the device is
 * online; otherwise the service stops at once. The task walks each pending assessment and its
 * pending questions, sends text answers in one request and recorded files in 60 KiB chunks, and
 * marks rows uploaded in SQLiteHandler. It posts progress and result notifications, and
 * onPostExecute stops the service. The static isUploadServiceRunning flag is set on each start
 * command and cleared in onDestroy.
 */
package in.qualelix.assessmate.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.Model.ResponseType;
import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.Notification.MessageNotification;
import in.qualelix.assessmate.Notification.ProgressNotification;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.API;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.MultipartUtility;
import in.qualelix.assessmate.Utilities.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class UploadService extends Service {

    /**
     * Readable from other classes without binding; it is true from the first start command until
     * onDestroy runs.
     */
    public static boolean isUploadServiceRunning = false;

    CountDownTimer waitTimer = null;
    boolean forced = false;

    @Override
    public void onCreate() {

        super.onCreate();

        // From Android O on, the service shows a low-importance notification on its own channel
        // and calls startForeground so the system treats it as a foreground service; 2 is the ID
        // of that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "upload_channel";

            NotificationChannel channel = new NotificationChannel(
                    channelId, "Service", NotificationManager.IMPORTANCE_LOW);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("AssessMate")
                    .setContentText("Sending data to server")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            startForeground(2, notification);
        }
    }

    private void stopService() {

        // stopForeground(true) also removes the foreground notification created in onCreate before
        // the service stops itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getBooleanExtra("ForcedUpload", false)) {

            forced = true;
        }

        isUploadServiceRunning = true;
        SQLiteHandler dbHandler = new SQLiteHandler(this);

        // Both the pending-work check and the connectivity check must pass; otherwise the service
        // stops without an upload attempt, and the flag set above is cleared when onDestroy runs.
        if (dbHandler.isThereAnyAssessmentToBeUploaded() && CommonMethods.isConnectedToInternet(this)) {

            new UploadFileAsync(this).execute();

        } else {

            stopService();
        }

        // If the process is killed before stopSelf, the system recreates the service and
        // redelivers the last intent, which runs the checks above again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        isUploadServiceRunning = false;
        Log.d("Devon", "Service Destroyed");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Runs the whole upload on a background thread. doInBackground returns true in every case, so
     * onPostExecute stops the service whatever the outcome, and questions that were not sent stay
     * pending in the database for the next start.
     */
    public class UploadFileAsync extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        SQLiteHandler dbHandler;
        StorageHandler storageHandler;

        public UploadFileAsync(Context context) {

            mContext = context;
            dbHandler = SQLiteHandler.getInstance(context);
            storageHandler = new StorageHandler();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            ArrayList<Assessment> assessments = dbHandler.getAssessmentsToBeUploaded();

            for (int i = 0; i < assessments.size(); i++) {

                Assessment assessment = assessments.get(i);

                ArrayList<Questions> questionsToBeUploaded = dbHandler.getQuestionsOfAssessmentToBeUploaded(
                        assessment.getAssessmentId());

                // An assessment with no pending questions skips the sending loop and is only
                // marked uploaded, with no broadcast and a notification only on success.
                if (!questionsToBeUploaded.isEmpty()) {

                    boolean filesDeleted = false;

                    for (int j = 0; j < questionsToBeUploaded.size(); j++) {

                        Questions question = questionsToBeUploaded.get(j);

                        // The bar counts questions started rather than finished: with 4 questions
                        // it reads 0 of 4 while the first is sent, with the title showing 1/4, and
                        // 3 of 4 while the last is sent.
                        ProgressNotification.notify(mContext, "Uploading Response (" + (j + 1) + "/" + questionsToBeUploaded.size() + ")",
                                j, questionsToBeUploaded.size(), Screens.PENDING_ASSESSMENTS);

                        try {

                            // A text answer goes out as one request with Offset 0. Success means
                            // the reply parses as JSON without a ServerMessage key; a null reply
                            // or a ServerMessage leaves the question pending for the next run.
                            if (question.getUserResponseType() == ResponseType.TEXT) {

                                MultipartUtility multipart = getMultiPartUtility(question);
                                multipart.addFormField("Offset", "0");

                                String response = multipart.finish();

                                if (response != null) {

                                    JSONObject jsonObject = new JSONObject(response);

                                    if (jsonObject.has("ServerMessage")) {

                                    } else {

                                        dbHandler.setQuestionUploaded(question.getAssessmentId(), question.getQuestionId());
                                        sendUploadBroadcast();
                                    }
                                }

                                continue;
                            }

                            // For answers that are not text, the stored response is the path of
                            // the recorded file on the device; the same string is also sent as
                            // TextResponse in every chunk request.
                            File file = new File(question.getResponse());

                            if (file.exists()) {

                                // Chunks are 61440 bytes (60 KiB). A 150,000-byte file goes out as
                                // 61440 bytes at offset 0, 61440 at 61440 and 27120 at 122880; the
                                // next read returns -1 and the question counts as sent. An empty
                                // file hits -1 at once and is marked uploaded without any request.
                                byte[] fileData = new byte[61440];

                                long offset = 0L;
                                FileInputStream in = new FileInputStream(file);
                                boolean lastChunkSent = false;

                                // Send the file chunk by chunk; stop at the first rejected or unanswered chunk
                                while (true) {

                                    long bytesRead = in.read(fileData);

                                    if (bytesRead == -1) {

                                        lastChunkSent = true;
                                        break;
                                    }

                                    MultipartUtility multipart = getMultiPartUtility(question);
                                    multipart.addFormField("Offset", offset + "");
                                    // Copies only the bytes read, so a short last chunk does not
                                    // carry leftover bytes from the previous, larger read.
                                    multipart.addChunksPart("File", file.getName(), Arrays.copyOf(fileData, (int) bytesRead));

                                    String response = multipart.finish();

                                    if (response != null) {

                                        JSONObject jsonObject = new JSONObject(response);

                                        // A ServerMessage key means the chunk was refused. That
                                        // case and a null reply both end the loop with
                                        // lastChunkSent still false, so the question stays pending
                                        // and the next run sends the file again from offset 0.
                                        if (jsonObject.has("ServerMessage")) {

                                            break;

                                        } else {

                                            // Offset advances by the bytes actually read, so it
                                            // always equals the file position of the next chunk.
                                            offset += bytesRead;
                                            continue;
                                        }
                                    }

                                    break;
                                }

                                if (lastChunkSent) {

                                    dbHandler.setQuestionUploaded(question.getAssessmentId(), question.getQuestionId());
                                    sendUploadBroadcast();
                                }

                                in.close();

                            } else {

                                // When the answer file is missing, the question is reset to
                                // unanswered and the assessment to incomplete, so the user must
                                // record it again. The progress notification is then replaced by
                                // an attention notice that opens the assessment list.
                                question.setUploaded(false);
                                question.setCompleted(false);
                                question.setUserResponseType(0);
                                question.setCompletedOn(null);

                                dbHandler.updateUserQuestionResponse(question);
                                dbHandler.setAssessmentCompletion(question.getAssessmentId(), false);
                                filesDeleted = true;
                                CommonMethods.cancelNotification(mContext, ProgressNotification.ID);
                                MessageNotification.notify(mContext, getString(R.string.attention_required),
                                        getString(R.string.files_deleted), Screens.ASSESSMENT_LIST);
                            }

                        } catch (Exception e) {

                            // An exception on one question is only logged; the loop moves on and
                            // that question stays pending.
                            e.printStackTrace();
                            Log.d("Devon", "Error Uploading : " + question.getQuestionId());
                        }
                    }

                    CommonMethods.cancelNotification(mContext, ProgressNotification.ID);

                    // Not marked uploaded until the reset question is answered and the assessment submitted again
                    if (filesDeleted)
                        continue;

                    // This line is reached even if some questions failed above; the boolean that
                    // setAssessmentUploaded returns decides alone between the success and failure
                    // notifications. On success the local folder named after the assessment ID is
                    // deleted.
                    if (dbHandler.setAssessmentUploaded(assessment.getAssessmentId())) {

                        MessageNotification.notify(mContext, getString(R.string.assessment_uploaded),
                                assessment.getAssessmentName() + " " + getString(R.string.has_been_uploaded), Screens.EVALUATED_ASSESSMENTS);
                        sendUploadBroadcast();
                        storageHandler.deleteRespectiveFolder(mContext, assessment.getAssessmentId() + "");

                    } else {

                        MessageNotification.notify(mContext, getString(R.string.assessment_not_uploaded),
                                getString(R.string.has_not_uploaded) + " " + assessment.getAssessmentName(), Screens.PENDING_ASSESSMENTS);
                    }

                } else {

                    if (dbHandler.setAssessmentUploaded(assessment.getAssessmentId())) {

                        MessageNotification.notify(mContext, getString(R.string.assessment_uploaded),
                                assessment.getAssessmentName() + " " + getString(R.string.has_been_uploaded), Screens.EVALUATED_ASSESSMENTS);
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            super.onPostExecute(aBoolean);

            stopService();
        }

        /**
         * Builds a new multipart request to the answer upload endpoint with the fields shared by
         * every request for this question. Callers add Offset and, for files, the chunk, then call
         * finish() to get the reply string. UserId is -1 when no user ID is stored.
         */
        private MultipartUtility getMultiPartUtility(Questions question) throws IOException {

            MultipartUtility multipart = new MultipartUtility(API.UPLOAD_ASSESSMENT_ANSWER,
                    API.CHARSET);

            multipart.addFormField("UserId", Values.getUserId(mContext) + "");
            multipart.addFormField("AssessmentId", question.getAssessmentId() + "");
            multipart.addFormField("QuestionId", question.getQuestionId() + "");
            multipart.addFormField("ResponseType", question.getUserResponseType() + "");
            multipart.addFormField("TextResponse", question.getResponse());

            return multipart;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers inside the app. It is sent
     * after a question or an assessment with pending questions is marked uploaded.
     */
    private void sendUploadBroadcast() {

        Intent intent = new Intent();
        intent.setAction("UPLOAD_PROGRESS");
        intent.putExtra("Refresh", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
