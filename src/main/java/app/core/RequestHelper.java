package app.core;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelnotro.jyandroid.App;

public class RequestHelper {
    public static RequestHelper instance;
    public RequestQueue queue;

    public static RequestHelper getInstance() {
        if (instance == null) {
            instance = new RequestHelper();
        }
        return  instance;
    }

    public RequestHelper() {
        queue = Volley.newRequestQueue(App.getAppContext());
    }

    public <T> Request<T> enqueue(Request<T> request) {
        return enqueueNoCache(request, "http_session");
    }

    public <T> Request<T> enqueueWithRetry(Request<T> request, int timeout, Object tag) {
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1.0f));
        request.setTag(tag);
        return queue.add(request);
    }

    public <T> Request<T> enqueueNoCache(Request<T> request, Object tag) {
        request.setShouldCache(false);
        return enqueueWithRetry(request, 10000, tag);
    }

}
