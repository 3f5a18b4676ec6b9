/*
 * Event bus: post feeds any object into one serialized subject, and register streams only later
 * events of the given class.
 */
package com.yy.mobile

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = bus.onNext(event)

    fun <T> register(eventType: Class<T>): Observable<T> = bus.ofType(eventType)

    companion object {
        private val default = RxBus()

        fun getDefault() = default
    }
}
