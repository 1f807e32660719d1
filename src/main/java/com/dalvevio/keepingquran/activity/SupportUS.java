/*
 * Sets the "SupportUS" title through onTitleSet before BaseActivity's onCreate runs, adding
 * nothing else.
 */
package com.dalvevio.keepingquran.activity;

import android.os.Bundle;

import com.dalvevio.keepingquran.BaseActivity;

public class SupportUS  extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onTitleSet("SupportUS");
        super.onCreate(savedInstanceState);
    }
}
