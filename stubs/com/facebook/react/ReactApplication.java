// Stand-in for React Native's ReactApplication: the application hands the host its package list.
package com.facebook.react;

import java.util.List;

public interface ReactApplication {
    List<ReactPackage> getPackages();
}
