/*
 * A bare view that only logs each visibility change under the "yong" tag, after the default
 * handling has run.
 */
package net.jalnevan.yong;

import android.content.Context;
import android.util.Log;
import android.view.View;

class TestView extends View {

    public TestView(Context context) {
        super(context);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.i("yong","visibility:"+visibility);
    }
}
