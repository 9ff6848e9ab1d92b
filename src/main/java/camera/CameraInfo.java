/*
 * Pairs a camera id with the label shown to the user.
 */
package camera;

public class CameraInfo {
    public String id;
    public String name;

    public CameraInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
