/*
 * Builds a fresh list of flash-equipped cameras from the camera2 service on every getInstance
 * call, labelling each with a facing string followed by its id.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.gallatra.ramadan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's cameras that have a flash, each named by the way its lens faces.
 */
public class CameraListHelper {
    public List<CameraInfo> cameras = new ArrayList<>();

    private CameraListHelper(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                // Boolean.TRUE.equals treats a missing flash entry as no flash instead of unboxing
                // null.
                if (Boolean.TRUE.equals(c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                    // A null or unrecognised facing falls back to the external label; a back
                    // camera with id "0" gets the back string followed by " (0)".
                    int name = facing == null ? R.string.camera_external
                            : facing == CameraCharacteristics.LENS_FACING_FRONT ? R.string.camera_front
                            : facing == CameraCharacteristics.LENS_FACING_BACK ? R.string.camera_back : R.string.camera_external;
                    cameras.add(new CameraInfo(id, context.getString(name) + " (" + id + ")"));
                }
            }
        } catch (CameraAccessException e) {
            // Any access failure drops the partial results, so callers see an empty list rather
            // than a mixed one.
            cameras.clear();
        }
    }

    /**
     * Reads the cameras anew, as they may have changed since the last screen.
     */
    public static CameraListHelper getInstance(Context context) {
        return new CameraListHelper(context);
    }
}
