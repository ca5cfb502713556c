package com.meltavan.zhly.teamstay

import androidx.appcompat.app.AppCompatActivity

/** 同住: a screen with its label only. */
class TeamStayActivity : AppCompatActivity()
