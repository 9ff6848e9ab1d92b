// Stand-in for the slider library's listener (not served here): told of every move and of the release.
package slider;

import android.view.View;
import android.widget.SeekBar;

public interface SliderListener {
    void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view);

    void onStopTracking();
}
