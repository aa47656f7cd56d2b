// Stand-in for React Native's PermissionAwareActivity.
package m3;

public interface f_2 {
    int checkSelfPermission(String permission);

    void r(String[] permissions, int requestCode, g_2 listener);
}
