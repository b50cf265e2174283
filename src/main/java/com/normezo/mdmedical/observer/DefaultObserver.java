/*
 * Provides a no-op RxJava Observer that only prints the stack trace on error; subclasses override
 * just the callbacks they need.
 */
package com.normezo.mdmedical.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DefaultObserver<T extends Object> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(T payload) {
    }

    @Override
    public void onComplete() {
    }

}
