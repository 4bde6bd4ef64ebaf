// Stand-in for the support library's MultiDexApplication: a plain android.app.Application (the
// platform loads all dex files itself, so there is nothing to install).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
