package com.meltavan.tool.http;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** One request for {@link Http}: its address, its body (form fields, or JSON) and what runs on the answer. */
public class Builder {
    private String url;
    /**
     * For postjson, jsonParam is sent when set, and params are then ignored.
     */
    private String jsonParam;
    private Map<String, Object> params;
    /**
     * Insertion order is kept, so form fields go out in the order they were added.
     */
    final Map<String, String> form = new LinkedHashMap<>();
    /**
     * Runs only on an answer parsed as a JSON object; any error calls fail instead.
     */
    Function1<? super Map<String, ?>, Unit> success;
    Function0<Unit> fail;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getJsonParam() { return jsonParam; }

    public void setJsonParam(String jsonParam) { this.jsonParam = jsonParam; }

    public Map<String, Object> getParams() { return params; }

    public void setParams(Map<String, Object> params) { this.params = params; }

    /** Adds a form field. */
    public void minus(String key, String value) { form.put(key, value); }

    public void success(Function1<? super Map<String, ?>, Unit> success) { this.success = success; }

    public void fail(Function0<Unit> fail) { this.fail = fail; }

    /**
     * Same as fail: whichever of the two is called last sets the callback.
     */
    public void failed(Function0<Unit> fail) { this.fail = fail; }
}
