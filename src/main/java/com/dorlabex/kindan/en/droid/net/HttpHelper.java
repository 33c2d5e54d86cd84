/*
 * Sends blocking GET or form-encoded POST requests with OkHttp and returns the response body as
 * text, or as JSON for post. A non-2xx response becomes null rather than an exception, while I/O
 * failures propagate as IOException. MinigameController calls getForString from AsyncTask
 * background work.
 */
package com.dorlabex.kindan.en.droid.net;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    private static RequestBody buildFormBody(
        final List<NameValue> params)
    {
        Charset charset = Charset.forName("UTF-8");
        FormBody.Builder builder =
            new FormBody.Builder(charset);

        // Pairs are added in list order, and duplicate names are kept.
        for (NameValue pair : params)
        {
            builder.add(pair.getName(), pair.getValue());
        }

        return builder.build();
    }

    /**
     * エンドポイントにPOSTして結果のJSONを取得する。
     * @throws JSONException エンドポイントからの返答をJSONとしてパースするときに発生する。
     */
    public static JSONObject post(
        String url,
        List<NameValue> params)
        throws IOException, JSONException
    {
        final String result =
            postForString(url, params);
        // A null string from a non-success status gives null; a body that is not valid JSON throws
        // JSONException.
        return
            result == null ?
            null :
            new JSONObject(result);
    }


    private static String execute(
        Request request
    ) throws IOException {

        OkHttpClient client =
            new OkHttpClient();

        Response response =
            client.newCall(request).execute();

        if (!response.isSuccessful()) {

            // Closing releases the connection before returning null, and the error body is
            // discarded.
            response.close();
            return null;

        }

        // string() reads the whole body and closes the response.
        return
            response.body().string();
    }

    public static String postForString(
        String url,
        List<NameValue> params)
        throws IOException
    {
        RequestBody body =
            buildFormBody(params);

        Request.Builder builder =
            new Request.Builder();
        builder.url(url);
        builder.post(body);

        return
            execute(builder.build());
    }

    public static String getForString(
        String url)
        throws IOException
    {
        Request.Builder builder =
            new Request.Builder();
        builder.url(url);

        return
            execute(builder.build());
    }
}
