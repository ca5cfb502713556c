package com.meltavan.zhly.login

import androidx.appcompat.app.AppCompatActivity

/** 找回密码: a screen with its label only. */
class FindPasswordActivity : AppCompatActivity()
