package com.example.txtreader;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of every activity in the app.
 */
public class BoboboAy extends AppCompatActivity {
}
