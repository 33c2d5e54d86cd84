package com.dorlabex.kindan.en.droid.net;

import c.a0;
import c.b0;
import c.q;
import c.w;
import c.z;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends forms and GET requests, and gives back the response body as a string, or null when there
 * is no usable result.
 */
public class HttpHelper {
    private static a0 buildFormBody(
        final List<NameValue> params)
    {
        // Field names and values are encoded as UTF-8.
        Charset charset = Charset.forName("UTF-8");
        q.a_2 builder =
            new q.a_2(charset);

        // Fields are added in list order. An empty list gives an empty body.
        for (NameValue pair : params)
        {
            builder.a(pair.getName(), pair.getValue());
        }

        return builder.a();
    }

    /**
     * エンドポイントにPOSTして結果のJSONを取得する。
     * @throws JSONException エンドポイントからの返答をJSONとしてパースするときに発生する。
     */
    public static JSONObject postForJson(
        String url,
        List<NameValue> params)
        throws JSONException
    {
        // A null string result becomes a null JSONObject, so callers must check for null before
        // reading fields.
        final String result =
            postForString(url, params);
        return
            result == null ?
            null :
            new JSONObject(result);
    }


    /**
     * Runs the request synchronously on the calling thread, so it must not be called from the UI
     * thread.
     */
    private static String execute(
        z request
    ) {

        w client =
            new w();

        b0 response =
            client.a(request).i();

        // When this check on the response fails, the method returns null rather than a body.
        if (!response.n()) {

            return null;

        }

        final String result =
            response.i().l();

        String t = "http ok: " + result;

        return result;
    }

    public static String postForString(
        String url,
        List<NameValue> params)
    {
        String t = "posting...: " + url;

        a0 body =
            buildFormBody(params);

        z.a_2 builder =
            new z.a_2();
        builder.b(url);
        builder.a(body);

        return
            execute(builder.a());
    }

    /**
     * Sends no body. Any parameters must already be in the URL.
     */
    public static String getForString(
        String url)
    {
        String t = "getting...: " + url;

        z.a_2 builder =
            new z.a_2();
        builder.b(url);

        return
            execute(builder.a());
    }
}
