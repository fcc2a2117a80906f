/*
 * Empty abstract parent of the app's activities, built on AppCompatActivity.
 */
package com.dalbedex.android_tv.presentation.base

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
