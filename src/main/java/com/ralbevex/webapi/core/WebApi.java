package com.ralbevex.webapi.core;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.ralbevex.webapi.exception.ApiException;
import com.ralbevex.webapi.response.ApiResult;
import com.ralbevex.webapi.utils.Utils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit client for one base URL. Each request is kept under an id until it ends or is cancelled.
 */
public class WebApi {
    private final Retrofit retrofit;
    private final Map<Integer, Disposable> requests = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public WebApi(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(Utils.checkNotNull(baseUrl, "baseUrl == null"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .build();
    }

    public <S> S create(Class<S> service) {
        return retrofit.create(service);
    }

    /**
     * Runs the call on the io scheduler and delivers on the main thread. A result whose isSuccess()
     * is false reaches onError as an ApiException carrying its error text.
     *
     * @return the id for cancelRequest
     */
    public <T, R extends ApiResult<T>> int requestWithAllData(Flowable<R> flowable, ApiSubscriber<R> subscriber) {
        // Ids start at 1 and are unique for this WebApi.
        final int id = lastId.incrementAndGet();
        requests.put(id, flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(result -> {
                    if (!result.isSuccess()) {
                        throw new ApiException(result.getError());
                    }
                    return result;
                })
                .doFinally(() -> requests.remove(id))
                .subscribeWith(subscriber));
        return id;
    }

    public void cancelRequest(int id) {
        // Removing before dispose makes a second cancel, or a cancel after the request ended, a
        // no-op.
        Disposable disposable = requests.remove(id);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void cancelRequests(Collection<Integer> ids) {
        for (int id : ids) {
            cancelRequest(id);
        }
    }
}
