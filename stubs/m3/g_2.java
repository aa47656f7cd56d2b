// Stand-in for React Native's PermissionListener.
package m3;

public interface g_2 {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
