// Stand-in for androidx.fragment's FragmentActivity, which is served only as an AAR: the app uses
// nothing of it beyond android.app.Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
