package com.meltavan.zhly.exchangeroom

import androidx.appcompat.app.AppCompatActivity

/** 调换: a screen with its label only. */
class ExchangeRoomActivity : AppCompatActivity()
