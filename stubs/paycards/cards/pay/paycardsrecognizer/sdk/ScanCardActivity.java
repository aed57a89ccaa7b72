/*
 * Stand-in for the camera card scanner screen of the PayCards card recognizer (not served; it needs a camera and the
 * library's native recognizer). It reads no card: it closes at once with RESULT_CANCELED, as the real scanner does when
 * the user backs out.
 */
package cards.pay.paycardsrecognizer.sdk;

import android.app.Activity;
import android.os.Bundle;

public class ScanCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
