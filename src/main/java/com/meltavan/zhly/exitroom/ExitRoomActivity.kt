package com.meltavan.zhly.exitroom

import androidx.appcompat.app.AppCompatActivity

/** 离店: a screen with its label only. */
class ExitRoomActivity : AppCompatActivity()
