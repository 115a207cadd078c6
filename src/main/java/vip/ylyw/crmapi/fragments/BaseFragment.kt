/*
 * Tracks every API request a fragment starts through ApiManager.webApi so that they can all be
 * cancelled when the fragment is destroyed. Each request overload hands the flowable and a
 * subscriber to requestWithAllData and stores the returned id. One overload also keeps a view
 * unclickable while its request is outstanding.
 */
package vip.ylyw.crmapi.fragments

import android.support.v4.app.Fragment
import android.view.View

import com.ralbevex.webapi.core.ApiSubscriber
import com.ralbevex.webapi.response.ApiResult

import io.reactivex.Flowable

import vip.ylyw.crmapi.api.ApiManager

/**
 * The fragment's root view; throws when called before onCreateView or after onDestroyView.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

open class BaseFragment : Fragment() {
    // Ids from requestWithAllData, kept in call order; onDestroy cancels each one.
    var requests = ArrayList<Int>()

    override fun onDestroy() {
        for (request in requests) {
            ApiManager.webApi.cancelRequest(request)
        }
        super.onDestroy()
    }

    // Starts a tracked request and passes the caller's subscriber through unchanged.
    fun <T, R : ApiResult<T>> request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>) {
        requests.add(ApiManager.webApi.requestWithAllData(flowable, subscriber))
    }

    /**
     * The same tracked request, called on the flowable.
     */
    @JvmName("requestFlowable")
    fun <T, R : ApiResult<T>> Flowable<R>.request(subscriber: ApiSubscriber<R>) = request(this, subscriber)

    fun <T, R : ApiResult<T>> request(flowable: Flowable<R>, subscriber: ApiSubscriber<R>, targetView: View?) {
        // The target view stays unclickable until the request completes or fails
        targetView?.isClickable = false
        requests.add(ApiManager.webApi.requestWithAllData(flowable, object : ApiSubscriber<R>() {
            override fun onNext(result: R) {
                subscriber.onNext(result)
                targetView?.isClickable = true
            }

            // Runs the base ApiSubscriber error handling first, then the caller's handler, and
            // only then restores clicks.
            override fun onError(throwable: Throwable?) {
                super.onError(throwable)
                subscriber.onError(throwable)
                targetView?.isClickable = true
            }
        }))
    }
}
