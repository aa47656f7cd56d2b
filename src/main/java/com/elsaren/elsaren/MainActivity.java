package com.elsaren.elsaren;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
