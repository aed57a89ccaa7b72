/*
 * Stand-in for cards.pay.paycardsrecognizer.sdk.ScanCardIntent of the PayCards card recognizer (not served): builds the
 * intent that opens the card scanner, here the stand-in ScanCardActivity.
 */
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

public final class ScanCardIntent {

    public static final String RESULT_PAYCARDS_CARD = "RESULT_PAYCARDS_CARD";

    private ScanCardIntent() {
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Intent build() {
            return new Intent(context, ScanCardActivity.class);
        }
    }
}
