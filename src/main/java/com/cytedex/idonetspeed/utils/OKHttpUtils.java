/*
 * Uploads files through one shared OkHttpClient while reporting upload progress. doPostRequest
 * builds a multipart form, then wraps it in a RequestBody that keeps the form's type and length
 * but counts bytes as OkHttp writes them. After each chunk it calls the UIProgressListener, which
 * forwards the report to the main thread. The call runs asynchronously and its outcome goes to the
 * given Callback.
 */
package com.cytedex.idonetspeed.utils;

import com.cytedex.idonetspeed.listener.impl.UIProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class OKHttpUtils {

    /**
     * Package-visible single client, also used by NetWorkSpeedUtils for downloads.
     */
    static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the files as one multipart form, reporting each write of the body to the listener.
     */
    public static void doPostRequest(String url, List<String> filePaths, final UIProgressListener listener,
                                     Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String path : filePaths) {
            File file = new File(path);
            // Every file goes under the same field name, "file", with its own file name.
            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        final MultipartBody body = builder.build();
        // Only writeTo differs; type and length are taken from the form so the request headers
        // match the bytes sent.
        RequestBody progressBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Computed once so each report can compare against the same total.
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // done becomes true only when the running count equals the total, e.g.
                        // after the last chunk of a 1,048,793-byte body.
                        listener.onProgress(written, total, written == total);
                    }
                });
                body.writeTo(counting);
                // The form is written into the buffered counting sink; without this flush its tail
                // would stay in that buffer, and the final report with done would never fire.
                counting.flush();
            }
        };
        client.newCall(new Request.Builder().url(url).post(progressBody).build()).enqueue(callback);
    }
}
