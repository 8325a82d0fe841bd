package com.welrovik.ultralabtools.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welrovik.ultralabtools.BaseConstants;

/**
 * Launch screen base: it has no layout of its own and hands over to the subclass's start() as
 * soon as it is created.
 */
public abstract class BaseAbstractSplashActivity extends AppCompatActivity implements BaseConstants {

    /**
     * Decides where to go next; called once from onCreate.
     */
    protected abstract void start();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start();
    }
}
