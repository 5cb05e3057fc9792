/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/** The result of an asynchronous call: listeners run once it completes, at once if it already has. */
public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }

    private boolean done;
    private T result;
    private Exception error;
    private final List<OnSuccessListener<? super T>> onSuccess = new ArrayList<>();
    private final List<OnFailureListener> onFailure = new ArrayList<>();

    public static <T> Task<T> done(T result, Exception error) {
        Task<T> t = new Task<>();
        t.complete(result, error);
        return t;
    }

    public void complete(T value, Exception e) {
        List<OnSuccessListener<? super T>> s;
        List<OnFailureListener> f;
        synchronized (this) {
            if (done) return;
            done = true; result = value; error = e;
            s = new ArrayList<>(onSuccess); f = new ArrayList<>(onFailure);
        }
        if (e == null) for (OnSuccessListener<? super T> l : s) l.onSuccess(value);
        else for (OnFailureListener l : f) l.onFailure(e);
    }

    /**
     * Listeners run on the calling thread, at once if the task is already done, whereas Play
     * services posts them to the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        synchronized (this) { if (!done) { onSuccess.add(l); return this; } }
        if (error == null) l.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        synchronized (this) { if (!done) { onFailure.add(l); return this; } }
        if (error != null) l.onFailure(error);
        return this;
    }
}
