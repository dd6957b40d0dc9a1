/*
 * Integer codes for the kinds of answer: video, audio, text or any.
 */
package in.qualelix.assessmate.Model;

public class ResponseType {

    public static final int VIDEO = 1;
    public static final int AUDIO = 2;
    public static final int TEXT = 3;
    public static final int ANY = 4;

}
