/*
 * Message hub offering two separate channels for android.os.Message: an RxJava PublishRelay and a
 * private EventBus instance. Messages sent with post reach only relay subscribers, and messages
 * sent with postByEventBus reach only subscribers registered on this bus. The EVENT_ constants are
 * message codes, most of them paired as enter and exit codes. Each channel is created lazily on
 * first use.
 */
package com.cylerex.inner.overlay

import android.os.Message
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

@Keep
@StabilityInferred(parameters = 0)
object RxRelay {

    /**
     * A PublishRelay hands each message only to observers already subscribed, so messages posted
     * before any subscribe are dropped, and it never emits an error or completes.
     */
    private val relay: PublishRelay<Message> by lazy {
        PublishRelay.create()
    }
    /**
     * Built with builder().build(), so subscribers of EventBus.getDefault() never see these posts.
     */
    private val eventBus: EventBus by lazy {
        EventBus.builder().build()
    }


    const val EVENT_NODE_INFO_DOWN: Int = 10
    const val EVENT_NODE_INFO_MULTI = 20
    const val EVENT_PACKAGE_NAME_CHANGE = 30

    const val EVENT_IDLE_ENTER = 100
    const val EVENT_IDLE_EXIT = 101

    const val EVENT_LIGHT_ENTER = 110
    const val EVENT_LIGHT_EXIT = 111

    const val EVENT_DARK_ENTER = 120
    const val EVENT_DARK_EXIT = 121

    const val EVENT_DETECT_ENTER = 130
    const val EVENT_DETECT_EXIT = 131

    const val EVENT_FIND_LOCATION_ENTER = 140

    const val EVENT_MENU_ENTER = 150
    const val EVENT_MENU_EXIT = 151

    const val EVENT_HIGHLIGHT_ENTER = 160
    const val EVENT_HIGHLIGHT_EXIT = 161

    const val EVENT_INVISIBLE_ENTER = 170
    const val EVENT_COPY_ENTER = 180

    @JvmStatic
    fun post(message: Message) {
        relay.accept(message)
    }

    @JvmStatic
    fun postByEventBus(message: Message) {
        eventBus.post(message)
    }

    @JvmStatic
    fun registerByEventBus(subscriber: Any) {
        // The isRegistered check makes repeated registration a no-op, and any exception, such as
        // one for a subscriber without @Subscribe methods, is only printed.
        try {
            if (!eventBus.isRegistered(subscriber)) {
                eventBus.register(subscriber)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun unregisterByEventBus(subscriber: Any) {
        try {
            if (eventBus.isRegistered(subscriber)) {
                synchronized(eventBus) {
                    eventBus.unregister(subscriber)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * On a relay, subscribeOn moves only the subscribe call itself, so onNext still runs on
     * whichever thread calls post.
     */
    @JvmStatic
    fun subscribe(subscribeOn: Scheduler = AndroidSchedulers.mainThread(), observer: Observer<Message>) {
        relay.subscribeOn(subscribeOn).subscribe(observer)
    }


    /**
     * Delivery is moved to the main thread, and the caller must dispose the returned Disposable to
     * stop receiving messages.
     */
    @JvmStatic
    fun subscribe(onNext: (message: Message) -> Unit): Disposable {
        return relay
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onNext(it)
            }, {
                // Because the relay never errors, this runs only when onNext throws, which also
                // ends the subscription.
                it.printStackTrace()
            })
    }


}
