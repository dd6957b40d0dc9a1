/*
 * Maps int screen codes to activity classes, so notifications can carry a plain int and resolve,
 * through getScreenClass, the activity that a tap should open.
 */
package in.qualelix.assessmate.Model;

import in.qualelix.assessmate.Activities.AssessmentsListActivity;
import in.qualelix.assessmate.Activities.EvaluatedAssessmentActivity;
import in.qualelix.assessmate.Activities.LoginActivity;
import in.qualelix.assessmate.Activities.PendingUploadsActivity;
import in.qualelix.assessmate.Activities.SettingsActivity;

public class Screens {

    /**
     * Codes run from 0 to 4 and must match the cases in getScreenClass; adding a screen needs both
     * a constant and a case.
     */
    public static final int LOGIN = 0;
    public static final int ASSESSMENT_LIST = 1;
    public static final int PENDING_ASSESSMENTS = 2;
    public static final int EVALUATED_ASSESSMENTS = 3;
    public static final int SETTINGS = 4;

    /**
     * Any unknown code falls back to the login screen rather than failing.
     */
    public static Class<?> getScreenClass(int screenName){
        Class<?> mClass;
        // For example, 2 resolves to PendingUploadsActivity, while 5 or -1 reach the default case.
        switch (screenName){
            case LOGIN:
                mClass = LoginActivity.class; break;
            case ASSESSMENT_LIST:
                mClass = AssessmentsListActivity.class; break;
            case PENDING_ASSESSMENTS:
                mClass = PendingUploadsActivity.class; break;
            case EVALUATED_ASSESSMENTS:
                mClass = EvaluatedAssessmentActivity.class; break;
            case SETTINGS:
                mClass = SettingsActivity.class; break;
            default:
                mClass = LoginActivity.class;
        }
        return mClass;
    }
}
