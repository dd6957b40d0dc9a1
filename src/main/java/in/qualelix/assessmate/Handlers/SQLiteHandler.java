/*
 * Keeps assessments, their questions and evaluation results in a local SQLite database, with one
 * public method per read or write; most methods open the database, run their statements and close
 * it again. Assessments and questions are upserted: the code first checks whether a row exists, by
 * assessment id or by assessment id plus question id, and then inserts or updates it. Updates
 * leave the completion and upload columns alone, so a refreshed assessment keeps the user's
 * progress. Progress moves from updateUserQuestionResponse to setQuestionUploaded and then to
 * setAssessmentUploaded, which sets the assessment's flag once no completed question is waiting to
 * be uploaded. Evaluation rows are insert-only, and readers take cursor columns by position, so
 * they depend on the column order in onCreate.
 */
package in.qualelix.assessmate.Handlers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.Model.EvaluatedAssessment;
import in.qualelix.assessmate.Model.EvaluatedQuestions;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.util.ArrayList;

/**
 * Every instance opens the same named database file. SQLiteOpenHelper calls onCreate only when
 * that file does not exist yet, so the schema below is built once per install.
 */
public class SQLiteHandler extends SQLiteOpenHelper
{
    /**
     * The file name handed to SQLiteOpenHelper. Renaming it points the app at a new, empty
     * database, and the rows in the old file are no longer read.
     */
    private static final String DATABASE_NAME = "av_assessment";
    /**
     * Schema version passed to the helper. Because onUpgrade has an empty body, raising this
     * number runs no migration, and tables on existing installs keep their old columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column names for the assessment table. is_completed, completed_on and is_uploaded hold the
     * same strings as their question-table counterparts, so one name means the same kind of flag
     * in both tables.
     */
    private static final String ASSESSMENT_TABLE = "assessment";
    private static final String ASSESSMENT_ID = "assessment_id";
    private static final String ASSESSMENT_NAME = "assessment_name";
    private static final String ASSESSMENT_START_DATE = "start_date";
    private static final String ASSESSMENT_END_DATE = "end_date";
    private static final String ASSESSMENT_TOTAL_QUESTIONS = "total_questions";
    private static final String IS_ASSESSMENT_EXPIRED = "is_expired";
    private static final String ASSESSMENT_DESCRIPTION = "description";
    private static final String ASSESSMENT_DEMO_URL = "demo_url";
    private static final String ASSESSMENT_LANGUAGE = "language_code";
    private static final String IS_ASSESSMENT_COMPLETED = "is_completed";
    private static final String ASSESSMENT_COMPLETED_ON = "completed_on";
    private static final String IS_ASSESSMENT_UPLOADED = "is_uploaded";
    private static final String IS_AADHAAR_UPLOADED = "is_aadhaar_upload";

    /**
     * The questions table repeats assessment_id, and a question is found by the pair of assessment
     * id and question id, never by question id alone.
     */
    private static final String QUESTIONS_TABLE = "questions";
    private static final String QUESTION_ID = "question_id";
    private static final String QUESTION = "question";
    private static final String QUESTION_DURATION = "duration";
    private static final String QUESTION_RESPONSE_TYPE = "question_response_type";
    private static final String IS_QUESTION_COMPLETED = "is_completed";
    private static final String QUESTION_COMPLETED_ON = "completed_on";
    private static final String QUESTION_USER_RESPONSE_TYPE = "user_response_type";
    private static final String QUESTION_RESPONSE = "response";
    private static final String IS_QUESTION_UPLOADED = "is_uploaded";

    /**
     * Evaluated questions keep a copy of the question text and the user's answer next to the
     * feedback and rating, so reading them needs no join with the questions table.
     */
    private static final String EVALUATED_QUESTIONS_TABLE = "evaluated_questions";
    private static final String EVALUATION_FEEDBACK = "evaluation_feedback";
    private static final String EVALUATION_RATING = "rating";
    private static final String EVALUATION_RATING_TEXT = "rating_text";

    /**
     * One row per evaluated assessment. saveEvaluatedAssessments stops an assessment id from being
     * stored twice.
     */
    private static final String EVALUATED_ASSESSMENT_TABLE = "evaluated_assessment";
    private static final String EVALUATED_ON = "evaluated_on";
    private static final String EVALUATED_BY = "evaluated_by";

    /**
     * The null argument selects the default cursor factory. No database is opened here; that
     * happens on the first call to getReadableDatabase or getWritableDatabase.
     */
    public SQLiteHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds a new helper on every call rather than reusing one. It passes the application
     * context, so the helper does not keep a reference to an Activity or other short-lived
     * context.
     */
    public static SQLiteHandler getInstance(Context context)
    {
        return new SQLiteHandler(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order here decides cursor positions 0 to 12 in every assessment reader, for
        // example is_aadhaar_upload at index 11 and is_uploaded at index 12. Adding or reordering
        // columns means changing each getInt or getString index. There is no primary key, so
        // assessment_id stays unique only because writes go through insertUpdateAssessment.
        String CREATE_ASSESSMENT_TABLE = "CREATE TABLE " + ASSESSMENT_TABLE + " (" + ASSESSMENT_ID + " INTEGER,"
                                                                                    + ASSESSMENT_NAME + " TEXT,"
                                                                                    + ASSESSMENT_START_DATE + " TEXT,"
                                                                                    + ASSESSMENT_END_DATE + " TEXT,"
                                                                                    + ASSESSMENT_TOTAL_QUESTIONS + " INTEGER,"
                                                                                    + IS_ASSESSMENT_EXPIRED + " INTEGER DEFAULT 0,"
                                                                                    + ASSESSMENT_DESCRIPTION + " TEXT,"
                                                                                    + ASSESSMENT_DEMO_URL + " TEXT,"
                                                                                    + ASSESSMENT_LANGUAGE + " TEXT,"
                                                                                    + IS_ASSESSMENT_COMPLETED + " INTEGER DEFAULT 0,"
                                                                                    + ASSESSMENT_COMPLETED_ON + " TEXT,"
                                                                                    + IS_AADHAAR_UPLOADED + " INTEGER DEFAULT 0,"
                                                                                    + IS_ASSESSMENT_UPLOADED + " INTEGER DEFAULT 0)";

        // Gives question cursor positions 0 to 9, which getQuestionsOfAssessment and
        // getQuestionsOfAssessmentToBeUploaded read by index. Boolean flags are stored as 0 or 1
        // and default to 0.
        String CREATE_QUESTIONS_TABLE = "CREATE TABLE " + QUESTIONS_TABLE + " (" + ASSESSMENT_ID + " INTEGER,"
                                                                                + QUESTION_ID + " INTEGER,"
                                                                                + QUESTION + " TEXT,"
                                                                                + QUESTION_DURATION + " INTEGER,"
                                                                                + QUESTION_RESPONSE_TYPE + " INTEGER,"
                                                                                + IS_QUESTION_COMPLETED + " INTEGER DEFAULT 0,"
                                                                                + QUESTION_COMPLETED_ON + " TEXT,"
                                                                                + QUESTION_USER_RESPONSE_TYPE + " INTEGER,"
                                                                                + QUESTION_RESPONSE + " TEXT,"
                                                                                + IS_QUESTION_UPLOADED + " INTEGER DEFAULT 0)";


        // Holds five columns, which are all written by saveEvaluatedAssessments.
        String CREATE_EVALUATED_ASSESSMENT_TABLE = "CREATE TABLE "+ EVALUATED_ASSESSMENT_TABLE + " (" + ASSESSMENT_ID + " INTEGER,"
                                                                                                     + ASSESSMENT_NAME + " TEXT,"
                                                                                                     + ASSESSMENT_COMPLETED_ON + " TEXT,"
                                                                                                     + EVALUATED_ON + " TEXT,"
                                                                                                     + EVALUATED_BY + " TEXT)";

        // Column positions 0 to 6 match the indexes read in getEvaluatedQuestions. The rating is
        // stored as an integer.
        String CREATE_EVALUATED_QUESTIONS_TABLE = "CREATE TABLE "+ EVALUATED_QUESTIONS_TABLE + " (" + ASSESSMENT_ID + " INTEGER,"
                                                                                                    + QUESTION_ID + " INTEGER,"
                                                                                                    + QUESTION + " TEXT,"
                                                                                                    + QUESTION_USER_RESPONSE_TYPE + " INTEGER,"
                                                                                                    + QUESTION_RESPONSE + " TEXT,"
                                                                                                    + EVALUATION_FEEDBACK + " TEXT,"
                                                                                                    + EVALUATION_RATING + " INTEGER)";

        // The four tables have no foreign keys between them, so the order of creation does not
        // matter.
        db.execSQL(CREATE_ASSESSMENT_TABLE);
        db.execSQL(CREATE_QUESTIONS_TABLE);
        db.execSQL(CREATE_EVALUATED_ASSESSMENT_TABLE);
        db.execSQL(CREATE_EVALUATED_QUESTIONS_TABLE);
    }

    /**
     * SQLiteStatement.bindString rejects a null value with IllegalArgumentException. Routing every
     * nullable text field through this helper stores SQL NULL instead, so a model with, say, no
     * demo URL still saves.
     */
    private void bindString(SQLiteStatement statement, int index, String data)
    {
        if(data == null)
        {
            statement.bindNull(index);
        }
        else
        {
            statement.bindString(index, data);
        }
    }

    /**
     * Upserts an assessment by id. A new id gets every column, including the progress flags. An id
     * already stored gets only its descriptive fields refreshed, through updateAssessment.
     */
    public void insertUpdateAssessment(Assessment assessment)
    {
        if(!isAssessmentAlreadyExists(assessment.getAssessmentId()))
        {
            insertAssessment(assessment);
        }
        else
        {
            updateAssessment(assessment);
        }
    }

    /**
     * Writes twelve columns and leaves out is_aadhaar_upload, so a new row starts with that flag
     * at its default of 0. Booleans from the model become 1 or 0.
     */
    private void insertAssessment(Assessment assessment)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "INSERT INTO " + ASSESSMENT_TABLE + " (" + ASSESSMENT_ID + ","
                                                                    + ASSESSMENT_NAME + ","
                                                                    + ASSESSMENT_START_DATE + ","
                                                                    + ASSESSMENT_END_DATE + ","
                                                                    + ASSESSMENT_TOTAL_QUESTIONS + ","
                                                                    + IS_ASSESSMENT_EXPIRED + ","
                                                                    + ASSESSMENT_DESCRIPTION + ","
                                                                    + ASSESSMENT_DEMO_URL + ","
                                                                    + ASSESSMENT_LANGUAGE + ","
                                                                    + IS_ASSESSMENT_COMPLETED + ","
                                                                    + ASSESSMENT_COMPLETED_ON + ","
                                                                    + IS_ASSESSMENT_UPLOADED + ") "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

        // Placeholders are 1-based and follow the column list above. Index 12 therefore binds
        // is_uploaded, not the column that sits twelfth in the table.
        SQLiteStatement sqLiteStatement = db.compileStatement(query);
        sqLiteStatement.bindLong(1, assessment.getAssessmentId());
        bindString(sqLiteStatement, 2, assessment.getAssessmentName());
        bindString(sqLiteStatement, 3, assessment.getStartDate());
        bindString(sqLiteStatement, 4, assessment.getEndDate());
        sqLiteStatement.bindLong(5, assessment.getTotalQuestion());
        sqLiteStatement.bindLong(6, assessment.isExpired()?1:0);
        bindString(sqLiteStatement, 7, assessment.getDescription());
        bindString(sqLiteStatement, 8, assessment.getDemoURL());
        bindString(sqLiteStatement, 9, assessment.getLanguageCode());
        sqLiteStatement.bindLong(10, assessment.isCompleted()?1:0);
        bindString(sqLiteStatement, 11, assessment.getCompletedOn());
        sqLiteStatement.bindLong(12, assessment.isUploaded()?1:0);

        // The row id returned by executeInsert is not used. The statement is closed before the
        // database.
        sqLiteStatement.executeInsert();
        sqLiteStatement.close();
        db.close();
    }

    /**
     * Refreshes only the name, dates, question total, expiry, description, demo URL and language.
     * is_completed, completed_on, is_uploaded and is_aadhaar_upload keep their stored values, so
     * syncing an assessment the user already finished does not reset its progress.
     */
    private void updateAssessment(Assessment assessment)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "UPDATE " + ASSESSMENT_TABLE +" SET " + ASSESSMENT_NAME + " = ?,"
                + ASSESSMENT_START_DATE + " = ?,"
                + ASSESSMENT_END_DATE + " = ?,"
                + ASSESSMENT_TOTAL_QUESTIONS + " = ?,"
                + IS_ASSESSMENT_EXPIRED + " = ?,"
                + ASSESSMENT_DESCRIPTION + " = ?,"
                + ASSESSMENT_DEMO_URL + " = ? ,"
                + ASSESSMENT_LANGUAGE+ " = ? WHERE " + ASSESSMENT_ID + " = ?";

        SQLiteStatement sqLiteStatement = db.compileStatement(query);
        bindString(sqLiteStatement, 1, assessment.getAssessmentName());
        bindString(sqLiteStatement, 2, assessment.getStartDate());
        bindString(sqLiteStatement, 3, assessment.getEndDate());
        sqLiteStatement.bindLong(4, assessment.getTotalQuestion());
        sqLiteStatement.bindLong(5, assessment.isExpired() ? 1 : 0);
        bindString(sqLiteStatement, 6, assessment.getDescription());
        bindString(sqLiteStatement, 7, assessment.getDemoURL());
        bindString(sqLiteStatement, 8, assessment.getLanguageCode());
        // The id is bound last because its placeholder sits in the WHERE clause, after the eight
        // SET placeholders.
        sqLiteStatement.bindLong(9, assessment.getAssessmentId());
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.close();
    }

    /**
     * Sets only the Aadhaar flag. The id is an int that is concatenated into the SQL, so the
     * statement holds digits only. If no row has that id, nothing changes.
     */
    public void setAadhaarUploaded(int assessmentId)
    {
        String query = "UPDATE " + ASSESSMENT_TABLE + " SET " + IS_AADHAAR_UPLOADED + " = 1 WHERE " + ASSESSMENT_ID + " = " + assessmentId;

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
        db.close();
    }

    /**
     * Returns false both when the flag is 0 and when no assessment row has that id.
     */
    public boolean isAadhaarUploaded(int assessmentId)
    {
        String query = "SELECT " + IS_AADHAAR_UPLOADED + " FROM " + ASSESSMENT_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        boolean isUploaded = false;

        if(cursor.moveToFirst())
        {
            // Any nonzero stored value counts as uploaded.
            isUploaded = cursor.getInt(0) != 0;
        }

        cursor.close();
        db.close();
        return isUploaded;
    }

    /**
     * Sets the completion flag and always stamps completed_on with the current time from
     * CommonMethods, even when isCompleted is false. The getCompletedAssessments and
     * getAssessmentsToBeUploaded readers sort by this text column, so their order follows string
     * comparison of that time format.
     */
    public void setAssessmentCompletion(int assessmentId, boolean isCompleted)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "UPDATE " + ASSESSMENT_TABLE + " SET " + IS_ASSESSMENT_COMPLETED + " = ?, " + ASSESSMENT_COMPLETED_ON + " = ? WHERE " + ASSESSMENT_ID + " = ?";

        SQLiteStatement sqLiteStatement = db.compileStatement(query);
        sqLiteStatement.bindLong(1, isCompleted ? 1 : 0);
        bindString(sqLiteStatement, 2, CommonMethods.getCurrentDateTime());
        sqLiteStatement.bindLong(3, assessmentId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.close();
    }

    /**
     * Reports whether at least one assessment row has this id. The result decides between the
     * insert and update paths in insertUpdateAssessment.
     */
    private boolean isAssessmentAlreadyExists(int assessmentId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + ASSESSMENT_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId;

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() <= 0)
        {
            cursor.close();
            return false;
        }

        cursor.close();
        db.close();
        return true;
    }

    /**
     * Works in two modes. With an empty list it returns every assessment that is neither completed
     * nor expired. With ids given it returns the listed assessments that are not completed, and
     * expiry is not checked. The list must not be null, because isEmpty is called on it.
     */
    public ArrayList<Assessment> getRequiredAssessments(ArrayList<Integer> existingAssessmentsIds)
    {
        ArrayList<Assessment> assessments = new ArrayList<Assessment>();
        String query;

        if (existingAssessmentsIds.isEmpty())
        {
            query = "SELECT * FROM " + ASSESSMENT_TABLE + " WHERE " + IS_ASSESSMENT_COMPLETED + " = 0 AND " + IS_ASSESSMENT_EXPIRED + " = 0";
        }
        else
        {
            String list = "";

            // Joins the ids into a comma list. For [4, 9] the loop builds "4,9," and the next line
            // cuts it back to "4,9", giving IN (4,9).
            for (int i = 0; i < existingAssessmentsIds.size(); i++)
            {
                Integer assessmentId = existingAssessmentsIds.get(i);
                list += String.valueOf(assessmentId) + ",";
            }

            // The list is non-empty in this branch, so a comma is always present and lastIndexOf
            // never returns -1.
            String assessmentsList = list.substring(0, list.lastIndexOf(","));

            query = "SELECT * FROM " + ASSESSMENT_TABLE + " WHERE " + ASSESSMENT_ID + " IN (" + assessmentsList + ") AND " + IS_ASSESSMENT_COMPLETED + " = 0";
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        // A new cursor starts before the first row, so moveToNext visits every row, starting with
        // the first. When nothing matches, the empty list is returned.
        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                Assessment assessment = new Assessment();
                // Indexes follow the column order in onCreate. A nonzero flag maps to true.
                assessment.setAssessmentId(cursor.getInt(0));
                assessment.setAssessmentName(cursor.getString(1));
                assessment.setStartDate(cursor.getString(2));
                assessment.setEndDate(cursor.getString(3));
                assessment.setTotalQuestion(cursor.getInt(4));
                assessment.setExpiry(!(cursor.getInt(5)==0));
                assessment.setDescription(cursor.getString(6));
                assessment.setDemoURL(cursor.getString(7));
                assessment.setLanguageCode(cursor.getString(8));
                assessment.setCompleted(!(cursor.getInt(9)==0));
                assessment.setCompletedOn(cursor.getString(10));
                assessment.setAadhaarUploaded(!(cursor.getInt(11)==0));
                assessment.setUploaded(!(cursor.getLong(12)==0));

                assessments.add(assessment);
            }
        }

        cursor.close();
        db.close();

        return assessments;
    }

    /**
     * Returns "en" when no assessment row has the given id. Otherwise it returns the stored
     * language_code.
     */
    public String getAssessmentLanguage(int assessmentId)
    {
        String languageCode = "en";

        String query = "SELECT " + ASSESSMENT_LANGUAGE + " FROM " + ASSESSMENT_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor= db.rawQuery(query, null);

        if(cursor!=null && cursor.moveToFirst())
        {
            languageCode = cursor.getString(0);
        }
        cursor.close();
        db.close();

        return languageCode;
    }

    /**
     * Selects assessments that are completed but not yet uploaded, with the earliest completed_on
     * first. The filter and order are the same as in getAssessmentsToBeUploaded.
     */
    public ArrayList<Assessment> getCompletedAssessments()
    {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Assessment> assessments = new ArrayList<Assessment>();

        String query = "SELECT * FROM " + ASSESSMENT_TABLE + " WHERE " + IS_ASSESSMENT_COMPLETED + " = 1 AND " + IS_ASSESSMENT_UPLOADED + " = 0 ORDER BY " + ASSESSMENT_COMPLETED_ON + " ASC";

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                Assessment assessment = new Assessment();
                assessment.setAssessmentId(cursor.getInt(0));
                assessment.setAssessmentName(cursor.getString(1));
                assessment.setStartDate(cursor.getString(2));
                assessment.setEndDate(cursor.getString(3));
                assessment.setTotalQuestion(cursor.getInt(4));
                assessment.setExpiry(!(cursor.getInt(5)==0));
                assessment.setDescription(cursor.getString(6));
                assessment.setDemoURL(cursor.getString(7));
                assessment.setLanguageCode(cursor.getString(8));
                assessment.setCompleted(!(cursor.getInt(9)==0));
                assessment.setCompletedOn(cursor.getString(10));
                assessment.setAadhaarUploaded(!(cursor.getInt(11)==0));
                assessment.setUploaded(!(cursor.getLong(12)==0));

                assessments.add(assessment);
            }
        }

        cursor.close();
        db.close();

        return assessments;
    }

    /**
     * Upserts a question by the pair of assessment id and question id. An existing pair keeps the
     * answer and progress already stored for it.
     */
    public void insertUpdateQuestion(Questions questions)
    {
        if(!isQuestionAlreadyExists(questions.getAssessmentId(),questions.getQuestionId()))
        {
            insertQuestion(questions);
        }
        else
        {
            updateQuestion(questions);
        }
    }

    /**
     * Both ids must match. The same question id under another assessment counts as a different
     * question.
     */
    private boolean isQuestionAlreadyExists(int assessmentId,int questionId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId + " AND " + QUESTION_ID + " = " +questionId;

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() <= 0)
        {
            cursor.close();
            return false;
        }

        cursor.close();
        db.close();

        return true;
    }

    /**
     * Writes all ten columns, including the completion, response and upload fields taken from the
     * model, so a new question can arrive already answered.
     */
    private void insertQuestion(Questions questions)
    {
        SQLiteDatabase db = getWritableDatabase();

        String QUERY = "INSERT INTO " + QUESTIONS_TABLE +
                        " (" + ASSESSMENT_ID + "," + QUESTION_ID + "," + QUESTION + "," + QUESTION_DURATION + "," + QUESTION_RESPONSE_TYPE + "," + IS_QUESTION_COMPLETED + "," + QUESTION_COMPLETED_ON + "," + QUESTION_USER_RESPONSE_TYPE + "," + QUESTION_RESPONSE + "," + IS_QUESTION_UPLOADED + ")" +
                        " values (?,?,?,?,?,?,?,?,?,?)";

        SQLiteStatement statement = db.compileStatement(QUERY);
        statement.bindLong(1, questions.getAssessmentId());
        statement.bindLong(2, questions.getQuestionId());
        bindString(statement, 3, questions.getQuestion());
        statement.bindLong(4, questions.getDuration());
        statement.bindLong(5, questions.getQuestionResponseType());
        statement.bindLong(6, questions.isCompleted()?1:0);
        bindString(statement, 7, questions.getCompletedOn());
        statement.bindLong(8, questions.getUserResponseType());
        bindString(statement, 9, questions.getResponse());
        statement.bindLong(10, questions.isUploaded()?1:0);

        statement.executeInsert();
        statement.close();
        db.close();
    }

    /**
     * Changes only the question text, duration and response type. The user's response, completion
     * time and upload flag are left as stored.
     */
    private void updateQuestion(Questions questions)
    {
        SQLiteDatabase db = getWritableDatabase();

        String QUERY = "UPDATE " + QUESTIONS_TABLE + " SET " + QUESTION + " = ? ,"
                                                                + QUESTION_DURATION + " = ?,"
                                                                + QUESTION_RESPONSE_TYPE + " = ?"
                                                                + " WHERE " + ASSESSMENT_ID + " = ? AND "
                                                                            + QUESTION_ID + " = ?";
        
        SQLiteStatement statement = db.compileStatement(QUERY);
        bindString(statement, 1, questions.getQuestion());
        statement.bindLong(2, questions.getDuration());
        statement.bindLong(3, questions.getQuestionResponseType());

        statement.bindLong(4, questions.getAssessmentId());
        statement.bindLong(5, questions.getQuestionId());
        statement.executeUpdateDelete();
        statement.close();

        db.close();
    }

    /**
     * Returns the questions of one assessment sorted by question_id ascending, or an empty list
     * when it has none.
     */
    public ArrayList<Questions> getQuestionsOfAssessment(int assessmentId)
    {
        ArrayList<Questions> questions = new ArrayList<Questions>();

        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId + " ORDER BY " + QUESTION_ID + " ASC";

        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                Questions questionItem = new Questions();
                questionItem.setAssessmentId(cursor.getInt(0));
                questionItem.setQuestionId(cursor.getInt(1));
                questionItem.setQuestion(cursor.getString(2));
                questionItem.setDuration(cursor.getInt(3));
                questionItem.setQuestionResponseType(cursor.getInt(4));
                questionItem.setCompleted(!(cursor.getInt(5)==0));
                questionItem.setCompletedOn(cursor.getString(6));
                questionItem.setUserResponseType(cursor.getInt(7));
                questionItem.setResponse(cursor.getString(8));
                questionItem.setUploaded(!(cursor.getLong(9)==0));

                questions.add(questionItem);
            }
        }

        cursor.close();
        db.close();

        return questions;
    }

    /**
     * COUNT(*) always yields exactly one row, so the count is read from it and is 0 when no
     * completed question matches.
     */
    public int getCompletedQuestionsCount(int assessmentId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT COUNT(*) FROM " + QUESTIONS_TABLE +" WHERE " + IS_QUESTION_COMPLETED + " = 1 AND " + ASSESSMENT_ID + " = " + assessmentId;

        Cursor cursor = db.rawQuery(query,null);
        int count = 0;

        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Counts questions of this assessment whose upload flag is 1, whether or not they are marked
     * completed.
     */
    public int getUploadedQuestionsCount(int assessmentId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT COUNT(*) FROM " + QUESTIONS_TABLE +" WHERE " + IS_QUESTION_UPLOADED + " = 1 AND " + ASSESSMENT_ID + " = " + assessmentId;

        Cursor cursor = db.rawQuery(query,null);

        int count = 0;

        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Writes every progress column from the model, including is_uploaded. Passing a model whose
     * isUploaded is false therefore clears a flag that setQuestionUploaded set before. A pair with
     * no row changes nothing, because the affected-row count is not checked.
     */
    public void updateUserQuestionResponse(Questions questions)
    {
        SQLiteDatabase db = getWritableDatabase();

        String QUERY = "UPDATE " + QUESTIONS_TABLE + " SET " + IS_QUESTION_COMPLETED + " = ?," +
                                                                QUESTION_COMPLETED_ON + " = ?," +
                                                                QUESTION_USER_RESPONSE_TYPE + " = ?," +
                                                                QUESTION_RESPONSE + " = ?," +
                                                                IS_QUESTION_UPLOADED + " = ?" +
                                                                " WHERE " + ASSESSMENT_ID + " = ? AND " + QUESTION_ID + " = ?";


        SQLiteStatement statement = db.compileStatement(QUERY);
        statement.bindLong(1, questions.isCompleted()?1:0);
        bindString(statement, 2, questions.getCompletedOn());
        statement.bindLong(3, questions.getUserResponseType());
        bindString(statement, 4, questions.getResponse());
        statement.bindLong(5, questions.isUploaded()?1:0);
        statement.bindLong(6, questions.getAssessmentId());
        statement.bindLong(7, questions.getQuestionId());

        statement.executeUpdateDelete();
        statement.close();
        db.close();
    }

    /**
     * A null or empty list does nothing. Each item is inserted only when its assessment id is not
     * stored yet; existing rows are skipped, not updated. Each insert runs before the next check,
     * so a second item with the same id in one list is also skipped.
     */
    public void saveEvaluatedAssessments(ArrayList<EvaluatedAssessment> evaluatedAssessments)
    {
        if(evaluatedAssessments!=null && !evaluatedAssessments.isEmpty())
        {
            for(int i=0;i<evaluatedAssessments.size();i++)
            {
                EvaluatedAssessment evaluatedAssessment = evaluatedAssessments.get(i);
                boolean isExist = isEvaluatedAssessmentExists(evaluatedAssessment.getAssessmentId());

                if(!isExist)
                {
                    SQLiteDatabase db = getWritableDatabase();

                    String QUERY = "INSERT INTO " + EVALUATED_ASSESSMENT_TABLE + " (" + ASSESSMENT_ID + ","
                                                                                      + ASSESSMENT_NAME + ","
                                                                                      + ASSESSMENT_COMPLETED_ON + ","
                                                                                      + EVALUATED_ON + ","
                                                                                      + EVALUATED_BY + ") VALUES (?,?,?,?,?)";

                    SQLiteStatement statement = db.compileStatement(QUERY);
                    statement.bindLong(1, evaluatedAssessment.getAssessmentId());
                    bindString(statement, 2, evaluatedAssessment.getAssessmentName());
                    bindString(statement, 3, evaluatedAssessment.getCompletedOn());
                    bindString(statement, 4, evaluatedAssessment.getEvaluatedOn());
                    bindString(statement, 5, evaluatedAssessment.getEvaluatedBy());

                    statement.executeInsert();

                    statement.close();
                    db.close();
                }
            }
        }
    }

    /**
     * Reports whether any evaluated-assessment row has this id, which decides whether
     * saveEvaluatedAssessments inserts it.
     */
    private boolean isEvaluatedAssessmentExists(int assessmentId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + EVALUATED_ASSESSMENT_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId;

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() <= 0)
        {
            cursor.close();
            return false;
        }

        cursor.close();
        db.close();

        return true;
    }

    /**
     * Stores evaluated questions keyed by assessment id plus question id, with the same skip rules
     * as saveEvaluatedAssessments: a null or empty list does nothing, and existing pairs,
     * including repeats within the list, are not written again.
     */
    public void saveEvaluatedQuestions(ArrayList<EvaluatedQuestions> evaluatedQuestionsArrayList)
    {
        if(evaluatedQuestionsArrayList!=null && !evaluatedQuestionsArrayList.isEmpty())
        {
            for(int i=0;i<evaluatedQuestionsArrayList.size();i++)
            {
                EvaluatedQuestions evaluatedQuestions = evaluatedQuestionsArrayList.get(i);
                boolean isExists = isEvaluatedQuestionExists(evaluatedQuestions.getAssessmentId(),evaluatedQuestions.getQuestionId());

                if(!isExists)
                {
                    SQLiteDatabase db = getWritableDatabase();
                    String QUERY = "INSERT INTO " + EVALUATED_QUESTIONS_TABLE + " ("+ ASSESSMENT_ID + ","
                                                                                    + QUESTION_ID + ","
                                                                                    + QUESTION + ","
                                                                                    + QUESTION_USER_RESPONSE_TYPE + ","
                                                                                    + QUESTION_RESPONSE + ","
                                                                                    + EVALUATION_FEEDBACK + ","
                                                                                    + EVALUATION_RATING + ") VALUES (?,?,?,?,?,?,?)";

                    SQLiteStatement statement = db.compileStatement(QUERY);
                    statement.bindLong(1, evaluatedQuestions.getAssessmentId());
                    statement.bindLong(2, evaluatedQuestions.getQuestionId());
                    bindString(statement, 3, evaluatedQuestions.getQuestion());
                    statement.bindLong(4, evaluatedQuestions.getUserResponseType());
                    bindString(statement, 5, evaluatedQuestions.getResponse());
                    bindString(statement, 6, evaluatedQuestions.getEvaluationFeedback());
                    statement.bindLong(7, evaluatedQuestions.getRating());

                    statement.executeInsert();
                    statement.close();
                    db.close();
                }
            }
        }
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them. Indexes 0 to
     * 6 follow the evaluated_questions columns.
     */
    public ArrayList<EvaluatedQuestions> getEvaluatedQuestions(int assessmentId)
    {
        ArrayList<EvaluatedQuestions> evaluatedQuestions = new ArrayList<EvaluatedQuestions>();

        String query = "SELECT * FROM " + EVALUATED_QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId;

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                EvaluatedQuestions evaluatedQuestion = new EvaluatedQuestions();
                evaluatedQuestion.setAssessmentId(cursor.getInt(0));
                evaluatedQuestion.setQuestionId(cursor.getInt(1));
                evaluatedQuestion.setQuestion(cursor.getString(2));
                evaluatedQuestion.setUserResponseType(cursor.getInt(3));
                evaluatedQuestion.setResponse(cursor.getString(4));
                evaluatedQuestion.setEvaluationFeedback(cursor.getString(5));
                evaluatedQuestion.setRating(cursor.getInt(6));

                evaluatedQuestions.add(evaluatedQuestion);
            }
        }

        cursor.close();
        db.close();
        return evaluatedQuestions;
    }

    /**
     * Both ids must match for a row to count as already evaluated.
     */
    private boolean isEvaluatedQuestionExists(int assessmentId,int questionId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + EVALUATED_QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId + " AND " + QUESTION_ID + " = " + questionId;

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() <= 0)
        {
            cursor.close();
            return false;
        }

        cursor.close();
        db.close();
        return true;
    }

    /**
     * COUNT(*) returns one row, so reading index 0 after moveToFirst is always valid. The method
     * returns true exactly when that count is greater than 0.
     */
    public boolean isThereAnyAssessmentToBeUploaded()
    {
        boolean isThere = true;

        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT COUNT(*) FROM " + ASSESSMENT_TABLE + " WHERE " + IS_ASSESSMENT_COMPLETED + " = 1 AND " + IS_ASSESSMENT_UPLOADED + " = 0";

        Cursor cursor = db.rawQuery(query,null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        if(count == 0)
        {
            isThere = false;
        }

        cursor.close();
        db.close();
        return isThere;
    }

    /**
     * Same filter and order as getCompletedAssessments, so uploads run oldest completion first.
     * Only completed assessments with is_uploaded 0 are returned.
     */
    public ArrayList<Assessment> getAssessmentsToBeUploaded()
    {
        ArrayList<Assessment> assessments = new ArrayList<Assessment>();

        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + ASSESSMENT_TABLE + " WHERE " + IS_ASSESSMENT_COMPLETED + " = 1 AND " + IS_ASSESSMENT_UPLOADED + " = 0 ORDER BY " + ASSESSMENT_COMPLETED_ON + " ASC";

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                Assessment assessment = new Assessment();
                assessment.setAssessmentId(cursor.getInt(0));
                assessment.setAssessmentName(cursor.getString(1));
                assessment.setStartDate(cursor.getString(2));
                assessment.setEndDate(cursor.getString(3));
                assessment.setTotalQuestion(cursor.getInt(4));
                assessment.setExpiry(!(cursor.getInt(5)==0));
                assessment.setDescription(cursor.getString(6));
                assessment.setDemoURL(cursor.getString(7));
                assessment.setLanguageCode(cursor.getString(8));
                assessment.setCompleted(!(cursor.getInt(9)==0));
                assessment.setCompletedOn(cursor.getString(10));
                assessment.setAadhaarUploaded(!(cursor.getInt(11)==0));
                assessment.setUploaded(!(cursor.getInt(12)==0));

                assessments.add(assessment);
            }
        }

        cursor.close();
        db.close();
        return assessments;
    }

    /**
     * Lists only answered questions of one assessment that are still waiting for upload, earliest
     * completion first. Questions that are not completed are never included, even when their
     * upload flag is 0.
     */
    public ArrayList<Questions> getQuestionsOfAssessmentToBeUploaded(int assessmentId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT * FROM " + QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID +" = " + assessmentId + " AND " + IS_QUESTION_COMPLETED + " = 1 AND " + IS_QUESTION_UPLOADED + " = 0 ORDER BY " + QUESTION_COMPLETED_ON + " ASC";

        ArrayList<Questions> questionsArrayList = new ArrayList<Questions>();

        Cursor cursor = db.rawQuery(query,null);

        if(cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                Questions questions = new Questions();
                questions.setAssessmentId(cursor.getInt(0));
                questions.setQuestionId(cursor.getInt(1));
                questions.setQuestion(cursor.getString(2));
                questions.setDuration(cursor.getInt(3));
                questions.setQuestionResponseType(cursor.getInt(4));
                questions.setCompleted(!(cursor.getInt(5)==0));
                questions.setCompletedOn(cursor.getString(6));
                questions.setUserResponseType(cursor.getInt(7));
                questions.setResponse(cursor.getString(8));
                questions.setUploaded(!(cursor.getInt(9)==0));

                questionsArrayList.add(questions);
            }
        }

        cursor.close();
        db.close();
        return questionsArrayList;
    }

    /**
     * Marks the assessment uploaded only once no completed question of it is still waiting. For
     * example, with three completed questions of which two are uploaded the count is 1, so the
     * method returns false and the flag stays 0. After setQuestionUploaded on the third, the count
     * is 0, so the flag is set and the method returns true. An assessment with no completed
     * questions also counts 0 and is marked uploaded.
     */
    public boolean setAssessmentUploaded(int assessmentId)
    {
        boolean isUploaded = false;
        SQLiteDatabase db = getWritableDatabase();

        String query1 = "SELECT COUNT(*) FROM " + QUESTIONS_TABLE + " WHERE " + ASSESSMENT_ID + " = " + assessmentId + " AND " + IS_QUESTION_COMPLETED + " = 1 AND " + IS_QUESTION_UPLOADED + " = 0";

        Cursor cursor = db.rawQuery(query1,null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        if(count == 0)
        {
            isUploaded = true;

            String query2 = "UPDATE " + ASSESSMENT_TABLE + " SET " + IS_ASSESSMENT_UPLOADED + " = 1 WHERE " + ASSESSMENT_ID + " = " + assessmentId;
            db.execSQL(query2);
        }

        cursor.close();
        db.close();
        return isUploaded;
    }

    public void setQuestionUploaded(int assessmentId, int questionId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Question ids are only unique within an assessment, so the pair picks the one question.
        String query = "UPDATE " + QUESTIONS_TABLE + " SET " + IS_QUESTION_UPLOADED + " = 1 WHERE " + ASSESSMENT_ID + " = ? AND " + QUESTION_ID + " = ?";

        // The two ids are bound through the Object array, so they fill the two placeholders in
        // order: assessment id first, then question id.
        db.execSQL(query, new Object[]{assessmentId, questionId});
        db.close();
    }

    /**
     * Deletes every row from all four tables but keeps the tables, so later writes work without
     * running onCreate again.
     */
    public void deleteAllRecords()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String query1 = "DELETE FROM " + ASSESSMENT_TABLE;
        String query2 = "DELETE FROM " + QUESTIONS_TABLE;
        String query3 = "DELETE FROM " + EVALUATED_ASSESSMENT_TABLE;
        String query4 = "DELETE FROM " + EVALUATED_QUESTIONS_TABLE;

        db.execSQL(query1);
        db.execSQL(query2);
        db.execSQL(query3);
        db.execSQL(query4);

        db.close();
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is lower than DATABASE_VERSION. With an
     * empty body, existing tables and rows are kept exactly as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
