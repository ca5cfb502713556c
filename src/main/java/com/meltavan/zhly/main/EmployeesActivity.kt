package com.meltavan.zhly.main

import androidx.appcompat.app.AppCompatActivity

/** 员工管理: a screen with its label only. */
class EmployeesActivity : AppCompatActivity()
