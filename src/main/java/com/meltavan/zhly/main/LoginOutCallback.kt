package com.meltavan.zhly.main

import com.meltavan.tool.http.Builder
import com.meltavan.zhly.Param

/** MainActivity's logout request; its answer needs no handling. */
class LoginOutCallback(private val param: MutableMap<String, Any?>) : (Builder) -> Unit {
    override fun invoke(request: Builder) {
        request.url = Param.API_ROOMSHROFF_LOGIN_OUT
        // Read only as JSON through postjson; post would send the empty form instead.
        request.params = param
    }
}
