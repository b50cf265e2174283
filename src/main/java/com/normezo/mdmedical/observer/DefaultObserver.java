package com.normezo.mdmedical.observer;

import io.a.b.b_2;
import io.a.h_2;

/**
 * Every callback is empty except the error one, which prints the stack trace. Subclasses override
 * it and call super to keep that trace.
 */
public class DefaultObserver<T extends Object> implements h_2<T> {
    @Override
    public void a(b_2 disposable) {
    }

    @Override
    public void a(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void a_(T payload) {
    }

    @Override
    public void e_() {
    }

}
