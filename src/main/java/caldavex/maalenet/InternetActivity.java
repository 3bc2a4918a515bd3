/*
 * Shows a screen whose single button returns RESULT_OK with an empty intent to the caller and
 * closes it.
 */
package caldavex.maalenet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class InternetActivity extends Activity {

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent returnIntent = new Intent();
                // The caller sees RESULT_OK only through this button; leaving with back gives the
                // default RESULT_CANCELED.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

}
