/*
 * Holds the server endpoint URLs and the request charset as constants. Endpoints ending in "?" or
 * "=" expect the caller to append query parameters, for example an assessment ID after
 * GET_ASSESSMENT_QUESTIONS. UploadService sends its multipart requests to UPLOAD_ASSESSMENT_ANSWER
 * using CHARSET.
 */
package in.qualelix.assessmate.Utilities;

public class API {

    public static final String UPDATE_USER_DETAILS = "http://portal.example/api/AVAssessment/UpdateUser";
    public static final String UPLOAD_ASSESSMENT_ANSWER = "http://portal.example/api/AVAssessment/UploadAssessment_Answer";
    public static final String LOGIN = "http://portal.example/api/AVAssessment/Login?";
    public static final String UPLOAD_AADHAAR_CARD = "http://portal.example/api/AVAssessment/UploadAadhar";
    public static final String GET_ASSESSMENTS = "http://portal.example/api/AVAssessment/GetAssessment?";
    public static final String GET_ASSESSMENT_QUESTIONS = "http://portal.example/api/AVAssessment/GetAssessment_Questions?assessmentid=";
    public static final String GET_COMPLETED_ASSESSMENTS = "http://portal.example/api/AVAssessment/GetAssessment_Completed?userid=";
    public static final String GET_COMPLETED_ASSESSMENT_QUESTIONS = "http://portal.example/api/AVAssessment/GetAssessmentQuestion_Completed?";
    public static final String SEND_USER_RATING_FEEDBACK = "http://feedback.example/General/GeneralService.svc/GetAppRating";

    /**
     * Base address shared by the portal endpoints above; the rating feedback endpoint uses a
     * different host.
     */
    public static final String DOMAIN = "http://portal.example/";

    public static final String CHARSET = "UTF-8";
}
