/*
 * Carries a VK API error code and turns it into a user-facing message from string resources. The
 * code constructor leaves the text unset until getMessage is first called; the JSONException
 * constructor fixes the text to that exception and sets code -2.
 */
package alex.app.mandv.API;

import alex.app.mandv.AndroidUtilities;
import alex.app.mandv.R;

import org.json.JSONException;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it.
 */
public class VKException extends Throwable {
    public int errorCode;
    private String errorText;
    public VKException(int code){
        errorCode = code;
    }

    public VKException(JSONException e) {
        errorText = String.valueOf(e);
        errorCode = -2;
    }

    @Override
    public String getMessage(){
        // The text is looked up once and then kept; codes 8 and 100 share one message, and any
        // unlisted code, such as 0 or -1, gets error0.
        if(errorText == null) {
            switch (errorCode) {
                case 5:
                    errorText = AndroidUtilities.getString(R.string.error5);
                    break;
                case 6:
                    errorText = AndroidUtilities.getString(R.string.error6);
                    break;
                case 7:
                    errorText = AndroidUtilities.getString(R.string.error7);
                    break;
                case 8:
                case 100:
                    errorText = AndroidUtilities.getString(R.string.error8);
                    break;
                case 9:
                    errorText = AndroidUtilities.getString(R.string.error9);
                    break;
                case 10:
                    errorText = AndroidUtilities.getString(R.string.error10);
                    break;
                case 15:
                    errorText = AndroidUtilities.getString(R.string.error15);
                    break;
                case 201:
                    errorText = AndroidUtilities.getString(R.string.error201);
                    break;
                default:
                    errorText = AndroidUtilities.getString(R.string.error0);
                    break;
            }
        }
        return errorText;
    }
}
