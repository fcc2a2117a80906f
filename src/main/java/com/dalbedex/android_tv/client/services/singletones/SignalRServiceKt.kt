package com.dalbedex.android_tv.client.services.singletones
