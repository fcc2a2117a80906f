package com.dalbedex.android_tv.presentation
