/*
 * Wraps an OkHttp ResponseBody so that every read from it reports the running byte count to a
 * ProgressListener. Type and length pass straight through to the wrapped body. source() builds one
 * buffered forwarding source on first use and returns it on every call, so all reads share one
 * counter.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class ProgressRequestBody extends ResponseBody {
    final ResponseBody body;
    final ProgressListener listener;
    private BufferedSource bufferedSource;

    /**
     * Both arguments are used without null checks; the listener is called on every read.
     */
    ProgressRequestBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public final MediaType contentType() {
        return body.contentType();
    }

    @Override
    public final long contentLength() {
        return body.contentLength();
    }

    @Override
    public final BufferedSource source() {
        // Built once and cached, because a second source over the same body would start its count
        // at zero.
        if (bufferedSource == null) {
            BufferedSource source = body.source();
            bufferedSource = Okio.buffer(new ForwardingSource(source) {
                long bytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // read returns -1 at end of stream. That adds 0, so the final callback repeats
                    // the total instead of subtracting one.
                    bytesRead += read != -1 ? read : 0;
                    // contentLength is -1 when the server did not give a length, so listeners must
                    // handle an unknown total.
                    listener.onProgress(bytesRead, body.contentLength());
                    return read;
                }
            });
        }

        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0L;

            @Override
            public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                bytesRead += read != -1 ? read : 0;
                listener.onProgress(bytesRead, body.contentLength());
                return read;
            }
        };
    }

    /**
     * bytesRead is cumulative from the start of the body, not the size of the last chunk.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength);
    }
}
