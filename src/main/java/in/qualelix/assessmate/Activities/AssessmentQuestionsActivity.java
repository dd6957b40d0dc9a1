/*
 * Runs one assessment question by question: the questions and their language are loaded from
 * sqLiteHandler by assessment id, each question is spoken with TextToSpeech, and the user answers
 * by typing or dictating text, recording audio with MediaRecorder, or recording video in
 * VideoRecorderActivity. The field count is the index of the next question to ask, so the question
 * on screen is always at count - 1. WHAT_TO_SUBMIT holds the chosen answer type (-1 for none), and
 * responseFile or tempFile holds the recorded file. On Submit, validateAndSaveResponse writes the
 * answer back and the next question is asked. In edit mode only one question is opened, new
 * recordings go to a temporary file that replaces the stored one on submit, and the activity then
 * finishes with RESULT_OK.
 */
package in.qualelix.assessmate.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Custom.CustomEditText;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.Model.ResponseType;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AssessmentQuestionsActivity extends AppCompatActivity implements View.OnClickListener, RecognitionListener, TextToSpeech.OnInitListener, MediaPlayer.OnCompletionListener {

	/**
	 * Answer type chosen for the question on screen, one of the ResponseType values or -1 when
	 * none is chosen yet. Being static, one value is shared by every instance of the activity. It
	 * is reset to -1 by setToDefault and when video capture returns nothing.
	 */
	public static int WHAT_TO_SUBMIT = -1;
	/**
	 * REQUEST_VIDEO_CAPTURE tags the VideoRecorderActivity launch so its result reaches the video
	 * branch of onActivityResult; REQ_CODE_SPEECH_INPUT has its own branch there.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100, REQUEST_VIDEO_CAPTURE = 101;
	TextToSpeech tts;
	SQLiteHandler sqLiteHandler;
	CountDownTimer countDownTimer;
	Questions question;
	ArrayList<Questions> questionsList;
	StorageHandler storageHandler;
	CustomTextView tv_next, tv_question, tv_count, tv_audio_timer, tv_control_button_text, tv_show_question;
	CustomButton bt_rec_video, bt_rec_audio, bt_write_res;
	/**
	 * Whether the question text is visible; tv_show_question flips it.
	 */
	boolean showingQuestion = true;
	/**
	 * canRecordAudio is false only while an audio recording runs. playingAudio is true while
	 * mPlayer plays an answer. showClockWiseTimer makes the timer count up during playback instead
	 * of down during recording.
	 */
	boolean canRecordAudio = true, playingAudio = false, showClockWiseTimer = false;
	/**
	 * recordingTimeAllotted is in milliseconds and is replaced by the question's duration; the
	 * 60000 default is one minute.
	 */
	int count = 0, recordingTimeAllotted = 60000, assessmentId = -1;
	LinearLayout write_response_layout, record_audio_layout, record_video_layout, response_main_layout;
	CustomEditText et_write_response;
	ImageView iv_mic, iv_rec_vdo, iv_rec_vdo_thumb, iv_rec_vdo_play, iv_record_ado, iv_play_ado;
	MediaRecorder mRecorder;
	String languageCode = "en";
	private MediaPlayer mPlayer = null;
	int questionId = -1;
	View qna_bottom_shadow;
	private Intent recognizerIntent;
	private SpeechRecognizer speech = null;
	/**
	 * Editor text at the moment speech began; partial results are appended to it, so dictation
	 * adds to typed text instead of replacing it.
	 */
	String recognizedText = "";
	/**
	 * speechEnded is set at the end of speech or on an error. The next partial result after that
	 * sets stopListening, and later partials are no longer written.
	 */
	boolean speechEnded = false, stopListening = false;
	/**
	 * In normal mode this is the answer file for the current question. In edit mode it is the
	 * stored answer, which stays until a new recording is submitted.
	 */
	File responseFile = null;
	/**
	 * True when launched with the "edit_response" extra: one question only, recordings go to
	 * tempFile, and the activity finishes after a submit.
	 */
	boolean editResponse = false;
	/**
	 * Edit-mode recording; copyTempFileToResponse moves it over responseFile on submit.
	 */
	File tempFile = null;
	/**
	 * Utterance callbacks from TextToSpeech arrive off the main thread. onDone posts message 1
	 * here, so the Submit button is freed on the thread the Handler was built on, which is the
	 * thread that created the activity.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {

			if (message.what == 1) {

				freeSubmitButton();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		CommonMethods.setLanguage(this);
		setContentView(R.layout.activity_assessment_questions);
		setSupportActionBar((Toolbar) findViewById(R.id.assessment_questions_toolbar));
		getSupportActionBar().setTitle(getString(R.string.assessment_test));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Intent intent = getIntent();
		// -1 when the caller passes no id.
		assessmentId = intent.getIntExtra("AssessmentId", -1);

		if (intent.hasExtra("edit_response")) {

			editResponse = intent.getBooleanExtra("edit_response", false);
			// In edit mode count starts at the question to edit, so the first
			// setUpAndAskNextQuestion shows that question.
			count = intent.getIntExtra("QuestionNumber", -1);
		}

		sqLiteHandler = SQLiteHandler.getInstance(this);
		questionsList = sqLiteHandler.getQuestionsOfAssessment(assessmentId);
		languageCode = sqLiteHandler.getAssessmentLanguage(assessmentId);
		Log.d("DevTag", "LAN : " + languageCode);

		// With no questions a toast is shown and finish is requested; onInit also checks for an
		// empty list, so no question is asked.
		if (questionsList.isEmpty()) {

			Toast.makeText(this, getString(R.string.no_questions), Toast.LENGTH_LONG).show();
			finish();
		}

		if (!editResponse) {

			// This local shadows the field; the field only takes this value if the user accepts
			// the resume dialog. Example: questions 0 and 1 are completed and 2 is not, so this
			// returns 2 and the dialog is offered. A result of 0 starts from the first question
			// without asking.
			int count = getLastAttemptedCount();
			if (count > 0)
				startFromLastQuestionDialog(count);
			else
				initialize();
		} else
			initialize();
	}

	/**
	 * Builds TTS, the speech recognizer and all view references. The first question is asked from
	 * onInit, not from here, and it uses the views found below.
	 */
	private void initialize() {

		// TTS Initialisation to ask the questions
		tts = new TextToSpeech(this, this);
		// get Shared Preferences value for Speech Speed
		SharedPreferences sharedPreferences = getSharedPreferences("av_pref", MODE_PRIVATE);
		// Stored speech rate; 1.0 is normal speed when none has been saved.
		float speed = sharedPreferences.getFloat("speech_speed", 1.0f);
		tts.setSpeechRate(speed);
		storageHandler = new StorageHandler();

		// Initializing UI Elements
		tv_next = (CustomTextView) findViewById(R.id.tv_qna_next);
		tv_next.setOnClickListener(this);

		tv_question = (CustomTextView) findViewById(R.id.tv_qna_question);
		tv_count = (CustomTextView) findViewById(R.id.tv_qna_count);
		tv_show_question = (CustomTextView) findViewById(R.id.tv_show_question);
		qna_bottom_shadow = findViewById(R.id.qna_shadow2);

		bt_rec_video = (CustomButton) findViewById(R.id.bt_record_video);
		bt_rec_audio = (CustomButton) findViewById(R.id.bt_record_audio);
		bt_write_res = (CustomButton) findViewById(R.id.bt_record_text);

		// Removing the transformation keeps the button labels from being shown in the default
		// all-caps style.
		bt_rec_video.setTransformationMethod(null);
		bt_rec_audio.setTransformationMethod(null);
		bt_write_res.setTransformationMethod(null);
		bt_rec_video.setOnClickListener(this);
		bt_rec_audio.setOnClickListener(this);
		bt_write_res.setOnClickListener(this);
		tv_show_question.setOnClickListener(this);

		write_response_layout = (LinearLayout) findViewById(R.id.write_response_layout);
		et_write_response = (CustomEditText) findViewById(R.id.et_write_qna_response);

		speech = SpeechRecognizer.createSpeechRecognizer(this);
		speech.setRecognitionListener(this);
		// Recognition uses the assessment's language and the free-form model, returns up to three
		// matches, and sends partial results. The text reaches the editor only through
		// onPartialResults.
		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

		response_main_layout = (LinearLayout) findViewById(R.id.response_main_layout);
		record_audio_layout = (LinearLayout) findViewById(R.id.record_audio_layout);
		iv_mic = (ImageView) findViewById(R.id.iv_qna_mic);
		iv_record_ado = (ImageView) findViewById(R.id.iv_audio_rec);
		iv_play_ado = (ImageView) findViewById(R.id.iv_audio_play);
		tv_audio_timer = (CustomTextView) findViewById(R.id.tv_qna_aud_timer);
		tv_control_button_text = (CustomTextView) findViewById(R.id.qna_control_button_label);

		iv_record_ado.setOnClickListener(this);
		iv_play_ado.setOnClickListener(this);
		iv_mic.setOnClickListener(this);

		record_video_layout = (LinearLayout) findViewById(R.id.record_video_layout);
		iv_rec_vdo_thumb = (ImageView) findViewById(R.id.iv_qna_rec_video_thumbnail);
		iv_rec_vdo = (ImageView) findViewById(R.id.iv_qna_rec_video);
		iv_rec_vdo_play = (ImageView) findViewById(R.id.iv_qna_play_video);

		iv_rec_vdo_play.setOnClickListener(this);
		iv_rec_vdo.setOnClickListener(this);
	}

	/**
	 * Returns the index of the first question not yet completed, or 0 when every question is
	 * completed.
	 */
	private int getLastAttemptedCount() {

		for (int i = 0; i < questionsList.size(); i++) {

			if (!questionsList.get(i).isCompleted())
				return i;
		}

		return 0;
	}

	/**
	 * Requires 0 <= count < questionsList.size(). Fills the screen for the question at count,
	 * restores any stored answer, speaks the question and then advances count.
	 */
	private void setUpAndAskNextQuestion() {

		question = questionsList.get(count);
		String qn = question.getQuestion();
		tv_question.setText(qn);
		tv_count.setText(getString(R.string.question) + " " + (count + 1) + "/" + questionsList.size());
		// Duration is stored in seconds, so 90 gives 90000 ms. This value drives the audio
		// countdown and the "Time" extra sent to the video recorder.
		recordingTimeAllotted = question.getDuration() * 1000;
		questionId = question.getQuestionId();
		// ANY shows all three response buttons. VIDEO, AUDIO and TEXT each show only their own
		// button.
		showOnlyGivenResponseType(question.getQuestionResponseType());
		showQuestion(true);

		changeKeyBoardLanguage();

		// A question answered before is shown with its stored response. Text is put back into the
		// editor. For audio or video, the stored path becomes responseFile so that
		// setUpResponseMode can reuse it. The question is spoken after this, because
		// setUpResponseMode stops any speech.
		if (question.isCompleted()) {

			if (question.getUserResponseType() == ResponseType.TEXT) {

				setUpResponseMode(ResponseType.TEXT);
				et_write_response.setText(question.getResponse());
			} else {

				responseFile = new File(question.getResponse());
				setUpResponseMode(question.getUserResponseType());
			}
		}

		// The button is greyed but keeps its listener (false), so pressing it while speech plays
		// goes to the tts.isSpeaking branch of onClick and cuts the speech short.
		setSubmitButtonBusy(getString(R.string.speaking), false);
		HashMap<String, String> utteranceParams = new HashMap();
		// An utterance id must be given for the progress listener's onDone to fire with this speak
		// call; the id's value is not checked.
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS");
		tts.setLanguage(new Locale(languageCode));
		// QUEUE_FLUSH drops anything still queued, such as the previous question.
		tts.speak(qn, TextToSpeech.QUEUE_FLUSH, utteranceParams);

		// From here count points at the next question, and the current one is at count - 1.
		count++;
	}


	/**
	 * Sets the process-wide default locale and the base context's resource configuration to the
	 * assessment language. This affects later locale-dependent formatting and resource lookups as
	 * well.
	 */
	private void changeKeyBoardLanguage() {

		Locale myLocale = new Locale(languageCode);
		Locale.setDefault(myLocale);
		Configuration conf = new Configuration();
		conf.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * All three buttons are hidden first and then only the allowed ones are shown. For a type
	 * value outside the four cases, no button is shown but the response area still appears.
	 */
	private void showOnlyGivenResponseType(int type) {

		bt_rec_audio.setVisibility(View.GONE);
		bt_rec_video.setVisibility(View.GONE);
		bt_write_res.setVisibility(View.GONE);

		switch (type) {

			case ResponseType.VIDEO:

				bt_rec_video.setVisibility(View.VISIBLE);
				tv_control_button_text.setText(R.string.choose_response_type_video);
				break;
			case ResponseType.AUDIO:

				bt_rec_audio.setVisibility(View.VISIBLE);
				tv_control_button_text.setText(R.string.choose_response_type_audio);
				break;
			case ResponseType.TEXT:

				bt_write_res.setVisibility(View.VISIBLE);
				tv_control_button_text.setText(R.string.choose_response_type_text);
				break;
			case ResponseType.ANY:

				bt_rec_audio.setVisibility(View.VISIBLE);
				bt_rec_video.setVisibility(View.VISIBLE);
				bt_write_res.setVisibility(View.VISIBLE);
				tv_control_button_text.setText(R.string.choose_response_type);
				break;
		}

		response_main_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the screen to the layout for one answer type and records the choice in
	 * WHAT_TO_SUBMIT. Playback and speech are stopped first. The editor is cleared for every type,
	 * so restored text must be set after this call, as setUpAndAskNextQuestion does.
	 */
	private void setUpResponseMode(int which) {

		WHAT_TO_SUBMIT = which;
		showQuestion(true);
		onPlayAudio(false);
		hideAllLayouts();

		if (tts.isSpeaking())
			tts.stop();

		// Speech was cut off, so the Submit button is reset here rather than through the utterance
		// callback.
		freeSubmitButton();
		et_write_response.setText("");

		switch (which) {

			case ResponseType.VIDEO:

				// Reuse an existing video response instead of opening the recorder again
				if (responseFile != null && responseFile.exists() && responseFile.getName().contains(".mp4")) {

					record_video_layout.setVisibility(View.VISIBLE);

					if (question != null && question.getResponse() != null) {

						File f = new File(question.getResponse());

						if (f.exists()) {

							try {

								Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

								if (thumbnail != null)
									iv_rec_vdo_thumb.setImageBitmap(thumbnail);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {

					record_video_layout.setVisibility(View.GONE);
					// Cleared so a leftover audio file is never submitted as the video answer.
					responseFile = null;
					Intent i = new Intent(AssessmentQuestionsActivity.this, VideoRecorderActivity.class);
					i.putExtra("AssessmentId", assessmentId);
					i.putExtra("QuestionId", questionId);
					i.putExtra("Time", recordingTimeAllotted);
					i.putExtra("edit_response", editResponse);
					startActivityForResult(i, REQUEST_VIDEO_CAPTURE);
				}

				break;
			case ResponseType.AUDIO:

				// An existing .aac answer can be replayed; otherwise the timer is reset and
				// responseFile is cleared so a video file does not count as audio.
				if (responseFile != null && responseFile.exists() && responseFile.getName().contains(".aac")) {

					iv_play_ado.setVisibility(View.VISIBLE);
					tv_audio_timer.setText(getString(R.string.recorded));
				} else {

					iv_play_ado.setVisibility(View.GONE);
					tv_audio_timer.setText("00:00");
					responseFile = null;
				}

				record_audio_layout.setVisibility(View.VISIBLE);
				break;
			case ResponseType.TEXT:

				write_response_layout.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * If an answer already exists (a file or typed text), switching type asks before discarding
	 * it, and switching is refused while audio is recording. With no answer, the switch happens
	 * directly.
	 */
	private void changeResponseMode(final int newResponseType) {

		if ((responseFile != null && responseFile.exists()) || et_write_response.getText().length() > 0) {

			if (!canRecordAudio) {

				Toast.makeText(this, getString(R.string.stop_recording_first), Toast.LENGTH_SHORT).show();
			} else {

				showAlertDialog(newResponseType);
			}
		} else
			setUpResponseMode(newResponseType);
	}

	private void hideAllLayouts() {

		write_response_layout.setVisibility(View.GONE);
		record_audio_layout.setVisibility(View.GONE);
		record_video_layout.setVisibility(View.GONE);
	}

	private void showQuestion(boolean show) {

		if (show) {

			tv_question.setVisibility(View.VISIBLE);
			tv_show_question.setText(getString(R.string.hide_question));
			qna_bottom_shadow.setVisibility(View.VISIBLE);
		} else {

			tv_question.setVisibility(View.GONE);
			tv_show_question.setText(getString(R.string.show_question));
			qna_bottom_shadow.setVisibility(View.GONE);
		}

		showingQuestion = show;
	}

	/**
	 * The second argument removes the click listener so Submit cannot be pressed at all, as while
	 * recording or listening.
	 */
	private void setSubmitButtonBusy(String text, boolean setOnClickListenerNull) {

		tv_next.setText(text);
		tv_next.setBackgroundColor(Color.GRAY);
		if (setOnClickListenerNull)
			tv_next.setOnClickListener(null);
	}

	private void freeSubmitButton() {

		tv_next.setText(getString(R.string.submit));
		tv_next.setOnClickListener(this);
		tv_next.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
	}

	/**
	 * Clears per-question state before the next question; WHAT_TO_SUBMIT returns to -1 so Submit
	 * needs a new choice of type.
	 */
	private void setToDefault() {

		if (playingAudio)
			onPlayAudio(false);

		hideAllLayouts();
		canRecordAudio = true;
		showingQuestion = true;
		showClockWiseTimer = false;
		responseFile = null;
		tv_audio_timer.setText("00:00");
		iv_play_ado.setVisibility(View.GONE);
		et_write_response.setText("");
		WHAT_TO_SUBMIT = -1;
	}

	/**
	 * Returns false with a toast when there is no usable answer. Otherwise it stores the file path
	 * or text on question, marks it completed and not uploaded, stamps the time, and writes it
	 * through sqLiteHandler. In normal mode the recorded file must exist. In edit mode only a new
	 * tempFile counts, and it is copied over the stored file first.
	 */
	private boolean validateAndSaveResponse() {

		question.setUserResponseType(WHAT_TO_SUBMIT);

		switch (WHAT_TO_SUBMIT) {

			case ResponseType.VIDEO:
			case ResponseType.AUDIO:

				if (!editResponse) {

					if (responseFile != null && responseFile.exists()) {

						question.setResponse(responseFile.getAbsolutePath());
					} else {

						Toast.makeText(this, getString(R.string.give_response), Toast.LENGTH_SHORT).show();
						return false;
					}
				} else {

					if (tempFile != null && tempFile.exists()) {

						if (!copyTempFileToResponse()) {

							Toast.makeText(this, getString(R.string.unable_to_save_response), Toast.LENGTH_SHORT).show();
							return false;
						}

						question.setResponse(responseFile.getAbsolutePath());
					} else {

						Toast.makeText(this, getString(R.string.not_edited_response), Toast.LENGTH_SHORT).show();
						return false;
					}
				}

				break;
			case ResponseType.TEXT:

				if (et_write_response.getText().length() > 0)
					question.setResponse(et_write_response.getText().toString());
				else {

					Toast.makeText(this, getString(R.string.give_response), Toast.LENGTH_SHORT).show();
					return false;
				}

				break;
		}

		question.setUserResponseType(WHAT_TO_SUBMIT);
		question.setUploaded(false);
		question.setCompleted(true);
		question.setCompletedOn(CommonMethods.getCurrentDateTime());
		sqLiteHandler.updateUserQuestionResponse(question);
		return true;
	}

	/**
	 * Returns false when the copy fails, so that the question is not saved with a broken file.
	 */
	private boolean copyTempFileToResponse() {

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {

			// The extension follows the chosen type. The temp file is copied to the final path,
			// overwriting the previous answer. Example: for question 7 audio, "7_temp.aac" is
			// copied to "7.aac" in the same folder.
			String format = WHAT_TO_SUBMIT == ResponseType.VIDEO ? ".mp4" : ".aac";
			fis = new FileInputStream(tempFile);
			responseFile = new File(getResponseFilePath(format));
			fos = new FileOutputStream(responseFile);
			// Copies in 1 KB chunks until read returns -1 at end of file.
			byte[] buf = new byte[1024];
			int len;
			while ((len = fis.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}

			// The streams are closed before the temp file is deleted; closing them again in
			// finally has no effect on already closed file streams.
			fis.close();
			fos.close();
			tempFile.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {

			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Folder per assessment from storageHandler, with the file named by question id plus suffix.
	 * Example: question 12 with ".aac" gives <folder>/12.aac.
	 */
	private String getResponseFilePath(String format) {

		return storageHandler.getRespectiveFolder(this, assessmentId + "").getAbsolutePath() + "/" + questionId + format;
	}

	/**
	 * Starts or stops an audio recording and swaps the button and hint labels to match.
	 */
	private void onRecord(boolean start) {

		if (start) {

			startRecording();

			// startRecording releases the recorder when it could not start, and nothing records.
			if (mRecorder == null)
				return;

			bt_rec_audio.setText(R.string.stop_recording);
			tv_control_button_text.setText(R.string.choose_response_type_stop_audio);
		} else {

			stopRecording();
			bt_rec_audio.setText(R.string.rec_audio);
			tv_control_button_text.setText(R.string.choose_response_type_audio);
		}

		// false while recording, so the next press of the record button or image stops it. On a
		// failed start the method returned above, and it stays true.
		canRecordAudio = !start;
	}

	/**
	 * Stops speech and playback, disables Submit, and records AAC from the microphone. In normal
	 * mode the recording goes to the question's final .aac path, and the old file is deleted
	 * first. In edit mode it goes to a "_temp.aac" path, so the stored answer survives until
	 * submit. A countdown of recordingTimeAllotted runs alongside.
	 */
	public void startRecording() {

		try {

			if (tts != null) tts.stop();

			if (playingAudio) onPlayAudio(false);

			setSubmitButtonBusy(getString(R.string.recording_audio), true);
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);

			if (!editResponse) {

				String responseFile = getResponseFilePath(".aac");
				mRecorder.setOutputFile(responseFile);

				if (this.responseFile != null && this.responseFile.exists())
					this.responseFile.delete();

				setResponseFile(responseFile);
			} else {

				String tempFile = getResponseFilePath("_temp.aac");
				mRecorder.setOutputFile(tempFile);

				if (this.tempFile != null && this.tempFile.exists())
					this.tempFile.delete();

				setTemporaryFile(tempFile);
			}

			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			try {

				// If prepare fails, only a log line is written; start then throws, and the outer
				// catch releases the recorder.
				mRecorder.prepare();
			} catch (IOException e) {
				Log.e("DevTag", "prepare() failed");
			}

			mRecorder.start();
			startTimer(false);
			iv_record_ado.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.stop));
			iv_play_ado.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();

			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}

			freeSubmitButton();
			Toast.makeText(this, getString(R.string.audio_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void stopRecording() {

		try {

			boolean recorded = true;

			if (mRecorder != null) {

				// stop throws when nothing was recorded yet, for example right after start. The
				// recorder is released all the same, and the unusable file is deleted.
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
					recorded = false;
					(editResponse ? tempFile : responseFile).delete();
				}

				mRecorder.release();
				mRecorder = null;
			}

			// Resets the recording state, stops the countdown, and shows the play button only when
			// a file was actually written.
			canRecordAudio = true;
			stopTimer();
			tv_audio_timer.setText(recorded ? getString(R.string.recorded) : "00:00");
			freeSubmitButton();
			iv_record_ado.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.record));
			iv_play_ado.setVisibility(recorded ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts or stops playback and then sets playingAudio to match the request.
	 */
	private void onPlayAudio(boolean play) {

		if (play)
			startPlaying();
		else
			stopPlaying();

		playingAudio = play;
	}

	/**
	 * In edit mode this plays the new temp recording when there is one, otherwise the stored
	 * answer. The timer counts up while it plays, and onCompletion resets the controls when it
	 * ends.
	 */
	private void startPlaying() {

		if (tts != null)
			tts.stop();

		iv_play_ado.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pause));
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);

		try {

			if (editResponse && tempFile != null && tempFile.exists())
				mPlayer.setDataSource(tempFile.getAbsolutePath());
			else
				mPlayer.setDataSource(responseFile.getAbsolutePath());

			mPlayer.prepare();
			mPlayer.start();
			startTimer(true);
		} catch (IOException e) {
			Log.e("DevTag", "prepare() failed");
		}
	}

	/**
	 * Releasing the player and setting it to null lets onStop and later calls tell that nothing is
	 * playing.
	 */
	private void stopPlaying() {

		if (mPlayer != null)
			mPlayer.release();

		stopTimer();
		mPlayer = null;
		iv_play_ado.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.play));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		iv_play_ado.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.play));
		playingAudio = false;
		stopTimer();
		tv_audio_timer.setText(getString(R.string.recorded));
	}

	/**
	 * true shows elapsed time for playback; false shows remaining time for recording. Both use
	 * recordingTimeAllotted as the total.
	 */
	private void startTimer(boolean onAudioPlay) {

		showClockWiseTimer = onAudioPlay;
		startCountDownTimer();
	}

	private void stopTimer() {

		if (countDownTimer != null) countDownTimer.cancel();
	}

	private void startCountDownTimer() {

		// Only one timer runs at a time; a new start cancels the running one.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		// Ticks once per second. Example with 90000 ms allotted: at 75000 ms left, recording shows
		// 01:15 and playback shows 90000 - 75000 = 15000, so 00:15.
		countDownTimer = new CountDownTimer(recordingTimeAllotted, 1000) {
			public void onTick(long millisUntilFinished) {
				if (showClockWiseTimer) millisUntilFinished = recordingTimeAllotted - millisUntilFinished;
				int min = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
				int sec = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
				NumberFormat formatter = new DecimalFormat("00");
				String duration = formatter.format(min) + ":" + formatter.format(sec);
				tv_audio_timer.setText(duration);
			}
			// When time runs out, the recording is stopped through onRecord(false), the same path
			// as the stop button, so a recording cannot run past its allotted time.
			public void onFinish() {
				onRecord(false);
			}
		}.start();
	}

	private void setResponseFile(String filePath) {

		responseFile = new File(filePath);
	}

	private void setTemporaryFile(String filePath) {

		tempFile = new File(filePath);
	}

	/**
	 * Sends the ids, allotted time and edit flag to the recorder; its file path comes back in
	 * onActivityResult.
	 */
	private void showRecordVideoActivity() {

		freeSubmitButton();
		Intent i = new Intent(AssessmentQuestionsActivity.this, VideoRecorderActivity.class);
		i.putExtra("AssessmentId", assessmentId);
		i.putExtra("QuestionId", questionId);
		i.putExtra("Time", recordingTimeAllotted);
		i.putExtra("edit_response", editResponse);
		startActivityForResult(i, REQUEST_VIDEO_CAPTURE);
	}

	/**
	 * Not cancelable, so the user must pick. Yes starts at the first incomplete question, and No
	 * keeps the field count at its starting value of 0; both then run initialize.
	 */
	private void startFromLastQuestionDialog(final int count) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.hi));
		alert.setMessage(getString(R.string.resume_assessment));
		alert.setCancelable(false);
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				AssessmentQuestionsActivity.this.count = count;
				initialize();
			}
		});
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				initialize();
			}
		});
		alert.create().show();
	}

	/**
	 * Confirms discarding the current answer before switching type. No leaves everything as it
	 * was.
	 */
	private void showAlertDialog(final int newWhat) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.alert));
		alert.setMessage(getString(R.string.discard_previous));
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				// In edit mode the stored answer stays until a new one is submitted, so backing out
				// keeps it.
				if (!editResponse && responseFile != null && responseFile.exists()) {

					responseFile.delete();
				}

				setUpResponseMode(newWhat);
			}
		});
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	/**
	 * Not cancelable, and its only button opens the review screen for this assessment.
	 */
	private void showAssessmentCompletionDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(getString(R.string.assessment_completed));
		alert.setMessage(getString(R.string.assessment_completion_text));
		alert.setPositiveButton(getText(R.string.review_assessment), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				Intent intent = new Intent(AssessmentQuestionsActivity.this, ReviewAssessmentActivity.class);
				intent.putExtra("AssessmentId", assessmentId);
				startActivity(intent);
			}
		});
		alert.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen on while visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Stops speech, listening, any running recording and playback. A stopped recording keeps what
	 * was captured. The try ensures super.onPause still runs, which Android requires.
	 */
	@Override
	public void onPause() {
		try {

			if (tts != null)
				tts.stop();

			speech.cancel();
			freeSubmitButton();
			iv_mic.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

			if (!canRecordAudio) {

				onRecord(false);
				stopTimer();
			}

			if (playingAudio)
				onPlayAudio(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Releases any recorder or player left over after onPause.
	 */
	@Override
	public void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * The null checks matter because tts and speech are only created in initialize, which has not
	 * run if the resume dialog is still open.
	 */
	@Override
	public void onDestroy() {

		if (tts != null)
			tts.shutdown();

		if (speech != null)
			speech.destroy();

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.bt_record_audio:

				// If audio is already chosen or nothing is, this sets up audio mode and toggles
				// recording: it starts when idle and stops when recording. With another type
				// chosen, the user is first asked to discard that answer.
				if (WHAT_TO_SUBMIT == ResponseType.AUDIO || WHAT_TO_SUBMIT == -1) {

					WHAT_TO_SUBMIT = ResponseType.AUDIO;
					setUpResponseMode(ResponseType.AUDIO);
					onRecord(canRecordAudio);
				} else
					changeResponseMode(ResponseType.AUDIO);

				break;
			case R.id.bt_record_text:

				// Ignored in edit mode, so an edited answer cannot switch to text.
				if (!editResponse) {

					changeResponseMode(ResponseType.TEXT);
				}
				break;
			case R.id.bt_record_video:

				// Same rule as audio: with video or nothing chosen the recorder opens directly;
				// otherwise the discard dialog comes first.
				if (WHAT_TO_SUBMIT == ResponseType.VIDEO || WHAT_TO_SUBMIT == -1) {

					WHAT_TO_SUBMIT = ResponseType.VIDEO;
					showRecordVideoActivity();
				} else
					changeResponseMode(ResponseType.VIDEO);

				break;
			case R.id.iv_audio_play:

				if (playingAudio)
					onPlayAudio(false);
				else
					onPlayAudio(true);

				break;
			case R.id.iv_audio_rec:

				onRecord(canRecordAudio);
				break;
			case R.id.iv_qna_mic:

				// Any running recognition is cancelled before a new session starts; text arrives
				// through onPartialResults.
				if (tts != null)
					tts.stop();

				speech.cancel();
				speech.startListening(recognizerIntent);
				break;
			case R.id.iv_qna_play_video:

				Intent videoIntent = new Intent(AssessmentQuestionsActivity.this, ExoPlayerActivity.class);

				// Normal mode plays responseFile; edit mode plays a newly recorded tempFile if
				// there is one, else the stored answer.
				if (!editResponse)
					videoIntent.putExtra("VideoURL", responseFile.getAbsolutePath());
				else if (tempFile != null)
					videoIntent.putExtra("VideoURL", tempFile.getAbsolutePath());
				else
					videoIntent.putExtra("VideoURL", responseFile.getAbsolutePath());

				startActivity(videoIntent);
				break;
			case R.id.iv_qna_rec_video:

				showRecordVideoActivity();
				break;
			case R.id.tv_qna_next:

				// Three cases: while speaking, the press only skips the speech; with no type
				// chosen, it asks for an answer; otherwise it saves and moves on.
				if (tts.isSpeaking()) {

					tts.stop();
					freeSubmitButton();
				} else if (WHAT_TO_SUBMIT == -1) {

					Toast.makeText(this, getString(R.string.give_response), Toast.LENGTH_SHORT).show();
				} else if (validateAndSaveResponse()) {

					// If edit response, finish. Else, normal routine
					if (editResponse) {

						AssessmentQuestionsActivity.this.setResult(RESULT_OK);
						finish();
					} else {

						// Writes the updated question back at its own index. When count equals the
						// size the last question was just answered; for example, with 5 questions
						// count is 5 after the fifth is set up, so the completion dialog opens.
						questionsList.set(count - 1, question);
						if (count == questionsList.size()) {

							tts.stop();
							tts.shutdown();
							showAssessmentCompletionDialog();
						} else {

							setToDefault();
							setUpAndAskNextQuestion();
						}
					}
				}

				break;
			case R.id.tv_show_question:

				showQuestion(!showingQuestion);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case REQ_CODE_SPEECH_INPUT: {

				if (resultCode == RESULT_OK && data != null) {

					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					// Saying the "Clear All" phrase empties the editor instead of inserting it.
					if (result.get(0).equalsIgnoreCase("Clear All"))
						et_write_response.setText("");
					else
						et_write_response.setText(result.get(0));
				}
				break;
			}
			case REQUEST_VIDEO_CAPTURE:

				if (resultCode == RESULT_OK && data != null) {

					// The recorder's FilePath becomes the answer in normal mode. In edit mode it
					// becomes tempFile, and the stored answer is untouched.
					String filePath = data.getStringExtra("FilePath");

					if (!editResponse)
						setResponseFile(filePath);
					else
						setTemporaryFile(filePath);

					record_video_layout.setVisibility(View.VISIBLE);

					try {

						Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

						if (thumbnail != null)
							iv_rec_vdo_thumb.setImageBitmap(thumbnail);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (responseFile != null && responseFile.exists() && responseFile.getName().contains(".mp4")) {

					// Recording was cancelled but an earlier video answer still exists, so it
					// stays shown.
					record_video_layout.setVisibility(View.VISIBLE);
				} else {

					// No video at all: the choice is cleared so another type can be picked without
					// the discard dialog.
					record_video_layout.setVisibility(View.GONE);
					showQuestion(true);
					WHAT_TO_SUBMIT = -1;
				}

				break;
		}
	}

	@Override
	public void onBackPressed() {

		// Edit mode drops any new recording and returns RESULT_CANCELED, so the stored answer
		// stays.
		if (editResponse) {

			if (tempFile != null && tempFile.exists()) {

				tempFile.delete();
			}

			setResult(RESULT_CANCELED);
			finish();
		} else if (count <= 1)
			super.onBackPressed();
		else {

			// count is one past the shown question, so subtracting 2 and asking again steps back
			// one. Example: showing index 2 gives count 3, which becomes 1; index 1 is shown and
			// count ends at 2. With count <= 1 the first question is on screen, so the activity is
			// left instead.
			count = count - 2;
			setUpAndAskNextQuestion();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {

		// The toolbar's up arrow behaves like the back key.
		onBackPressed();
		return true;
	}

	// TTS initialisation callback
	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {

			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {

					// onDone runs off the main thread, so the UI change is handed to handler.
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onError(String utteranceId) {
				}
			});

			// The first question is asked only once TTS is ready; on failure a toast is shown and
			// no question is asked.
			if (!questionsList.isEmpty()) setUpAndAskNextQuestion();
		} else {

			Toast.makeText(this, "Initialization Failed", Toast.LENGTH_SHORT).show();
		}
	}

	// Methods from speech Recognition
	@Override
	public void onReadyForSpeech(Bundle params) {

		iv_mic.setBackgroundColor(Color.parseColor("#696867"));
		// Submit is disabled while the recognizer listens; onEndOfSpeech or onError frees it.
		setSubmitButtonBusy(getString(R.string.listening), true);
	}

	@Override
	public void onBeginningOfSpeech() {

		// Snapshot of the editor taken at the start of each utterance, used as the prefix for the
		// partial results that follow.
		recognizedText = et_write_response.getText().toString();
		speechEnded = false;
		stopListening = false;
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {

		freeSubmitButton();
		iv_mic.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		// After this, one more partial result is still written, and then stopListening blocks the
		// rest until speech begins again.
		speechEnded = true;
	}

	@Override
	public void onError(int errorCode) {

		freeSubmitButton();
		iv_mic.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		// The UI is reset for every error before the code-specific toast is shown.
		speechEnded = true;

		switch (errorCode) {

			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:

				Toast.makeText(this, getString(R.string.network_time_out_error), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_NETWORK:

				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_AUDIO:

				Toast.makeText(this, getString(R.string.audio_error), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:

				Toast.makeText(this, getString(R.string.speak_something), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:

				Toast.makeText(this, getString(R.string.no_match_found), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:

				Toast.makeText(this, getString(R.string.recognition_busy_error), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:

				Toast.makeText(this, getString(R.string.insufficient_permission_error), Toast.LENGTH_SHORT).show();
				break;
			default:

				Toast.makeText(this, getString(R.string.speech_error), Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
	public void onResults(Bundle results) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {

		ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Lowercased only to match the commands below; the text written uses the match as
		// received.
		String stt = matches.get(0).toLowerCase();

		switch (stt) {

			// Blank partials are skipped so the editor is neither cleared nor changed.
			case "": // If Sometimes Partial Results are sent blank text
				break;
			case "clear all":
			case "सभी साफ करें":

				// Both listed phrases clear the editor and the prefix, so later dictation starts
				// from empty.
				et_write_response.setText("");
				recognizedText = "";
				break;
			default:

				if (!stopListening) {

					et_write_response.setText(recognizedText + " " + matches.get(0));
					et_write_response.setSelection(et_write_response.getText().length());
				}

				if (speechEnded)
					stopListening = true;

				break;
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
