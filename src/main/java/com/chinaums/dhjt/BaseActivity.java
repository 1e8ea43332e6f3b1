/*
 * Empty Activity subclass that the screens in this package extend.
 */
package com.chinaums.dhjt;

import android.app.Activity;

public class BaseActivity extends Activity {
}
