/*
 * Builder only passes the context on to AlertDialog.Builder and adds nothing.
 */
package com.autonavi.tvapp;

import android.app.AlertDialog;
import android.content.Context;

public class MyAlertDialog {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
