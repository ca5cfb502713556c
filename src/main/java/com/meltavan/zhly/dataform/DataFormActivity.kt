package com.meltavan.zhly.dataform

import androidx.appcompat.app.AppCompatActivity

/** 报表: a screen with its label only. */
class DataFormActivity : AppCompatActivity()
